/*
 * Holds one answer of ConfigManager.getEntry, where a supported entry always comes with a null
 * reason.
 */
package com.elmetia.core.config;

/**
 * Whether videos can be played and posted here, and if not why: reason "osVersion" when the
 * system is too old for the player, "plugin" when the game's configuration has video off.
 */
public class ConfigEntry {
	public boolean supported;
	public String reason;

	public ConfigEntry(boolean supported, String reason) {
		this.supported = supported;
		this.reason = reason;
	}
}
