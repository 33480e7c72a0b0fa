package com.elmetia.core;

/**
 * The SDK's feature switches, read where a feature decides whether to show or load itself. They
 * stay off until the game's configuration turns them on.
 */
public class AppConfig {
	/** The chat window and its new-message sound. */
	public static boolean chatEnabled;
	/** Taking photos, with the camera's shutter sound. */
	public static boolean cameraEnabled;
	/** Strong notices, shown over the window instead of only in the notice list. */
	public static boolean strongNoticeEnabled;
	/** List rows drawn as cards, with margins around each row. */
	public static boolean cardLayoutEnabled;
}
