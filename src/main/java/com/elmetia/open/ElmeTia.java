package com.elmetia.open;

import com.elmetia.core.page.PanelController;
import com.elmetia.model.GameConfig;

import java.util.ArrayList;

/**
 * The SDK's entry point for the game: shows and dismisses the community window (the panel of
 * tabs that PanelController builds in a PopupDialog) and tells whether it is showing.
 */
public class ElmeTia {

	/**
	 * A claimed reward handed to the game: the message it came with, the player it is for and its
	 * items.
	 */
	public static class Reward {
		public String messageId;
		public String ktUserId;
		public String gameUserId;
		public ArrayList<KTRewardItem> items;
	}

	/**
	 * Opens the community window on its default tab, on the main thread, when the SDK is enabled,
	 * the network is up and the game's configuration is loaded.
	 */
	public static void show() {
		PanelController.showEmpty();
	}

	/**
	 * Closes the community window, on the main thread.
	 */
	public static void dismiss() {
		PanelController.postDismiss();
	}

	public static boolean isShowing() {
		return PanelController.activePanel != null;
	}

	/**
	 * Whether the SDK's service is switched on for this game: the portal's configuration is loaded
	 * and enables it.
	 */
	public static boolean isEnabled() {
		return GameConfig.isEnabled();
	}
}
