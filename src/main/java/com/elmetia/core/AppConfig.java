/*
 * Holds static feature switches that UI code reads. Only refresh writes the configuration-driven
 * ones (initialized, communityEnabled and chatEnabled), and it forwards the video switches to
 * ConfigManager and AppConfig2. Until refresh runs, those switches are false; every other switch
 * keeps its built-in default for the run.
 */
package com.elmetia.core;

import com.elmetia.core.config.ConfigManager;

/**
 * The SDK's feature switches, read where a feature decides whether to show or load itself. The
 * switches of the game's configuration stay off until refresh() passes them on; the others are
 * how this build of the SDK lays out its window.
 */
public class AppConfig {
	/** The game's configuration is loaded and the SDK is enabled for the game. */
	public static boolean initialized;
	/** The community (topics, replies, favorites) is on: the configuration is loaded. */
	public static boolean communityEnabled;
	/** The chat window and its new-message sound. */
	public static boolean chatEnabled;
	/** Taking photos, with the camera's shutter sound. */
	public static boolean cameraEnabled;
	/** Strong notices, shown over the window instead of only in the notice list. */
	public static boolean strongNoticeEnabled;
	/** List rows drawn as cards, with margins around each row. */
	public static boolean cardLayoutEnabled;

	/** The window's tab bar, with the hot, users and profile tabs below. */
	public static boolean tabsEnabled = true;
	/**
	 * These three default to true like tabsEnabled, and refresh never changes them.
	 */
	public static boolean hotTabEnabled = true;
	public static boolean usersEnabled = true;
	public static boolean accountEnabled = true;
	/** Tab bar drawn with the rich ui backgrounds (left and right end items). */
	public static boolean richUiEnabled;
	/** Pages drawn inside a frame: frame title bar and rounded content margins. */
	public static boolean framedStyle;
	/** The window background follows the tab indicator (portrait, landscape, full screen). */
	public static boolean customFrameBackground;
	/** The tablet layout opens the hot tab first; it goes with the hot tab, which the window has. */
	public static boolean tabletLayout = true;
	/** Phones open the users tab first instead of the message tab. */
	public static boolean defaultTabEnabled;
	/** The message box page shows over the window instead of as a plain page. */
	public static boolean overlayDisabled;

	/** The account security rows (email and phone binding) of the settings page. */
	public static boolean accountSecurityEnabled = true;
	/** The privacy rows of the settings page. */
	public static boolean privacySettingsEnabled = true;
	/** Asking the player to bind an email or phone number to the account. */
	public static boolean accountBindingEnabled = true;
	/** The friends leaderboards. */
	public static boolean friendsEnabled = true;

	/**
	 * Passes the game's configuration on to the switches, after GameConfig applied it: enabled is
	 * whether the SDK is on and the configuration was read through, chat the chat switch, video
	 * the video switch and signature the video signature switch. Chat and video stay off while
	 * the configuration is not loaded.
	 */
	public static void refresh(boolean enabled, boolean chat, boolean video, boolean signature) {
		// Every switch is ANDed with enabled, so a disabled SDK turns them all off. For example,
		// refresh(true, false, true, false) turns initialized and community on and chat off,
		// enables ConfigManager and turns the video signature off.
		initialized = enabled;
		communityEnabled = enabled;
		chatEnabled = enabled && chat;
		// Video has no field here; its switch lives only in ConfigManager.
		ConfigManager.setEnabled(enabled && video);
		AppConfig2.videoSignatureEnabled = enabled && video && signature;
	}
}
