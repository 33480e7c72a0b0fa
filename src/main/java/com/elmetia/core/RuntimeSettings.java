/*
 * Holds one global, mutable display setting that list code reads and writes directly.
 */
package com.elmetia.core;

/**
 * Settings the player changes while the game runs. topicListDisplayMode is how topic and video
 * lists are drawn: 1 the simple list, 2 the full rows; 0 until the player or the game's
 * configuration sets it.
 */
public class RuntimeSettings {
	public static int topicListDisplayMode;
}
