/*
 * Holds a single static timestamp shared for the whole session.
 */
package com.elmetia.core;

/**
 * State of the logged-in player's session: when the player's data was last updated from the
 * server; logging out sets it back to 0.
 */
public class SessionState {
	public static long lastUpdateTime;
}
