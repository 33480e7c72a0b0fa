/*
 * Dispatches a CallToAction by its type string; null actions, null types and unknown types do
 * nothing.
 */
package com.elmetia.core;

import com.elmetia.core.page.PanelController;
import com.elmetia.model.CallToAction;
import com.elmetia.social.action.TopicActions;
import com.elmetia.support.ToastUtil;
import com.lanvotec.util.KTLog;

/**
 * Opens what a link card points at (a chat message's link): type "topic" or "collection" with
 * the id as target opens it in the window, "url" opens the address in the browser, "deeplink"
 * closes the window and hands the link to the game.
 */
public class CallToActionHandler {

	public static void handle(CallToAction action) {
		if (action == null || action.type == null) {
			return;
		}
		// Only NumberFormatException is caught, from topic or collection targets that are not
		// longs (a null target included); exceptions from the url and deeplink branches pass to
		// the caller.
		try {
			if ("topic".equals(action.type)) {
				TopicActions.openTopicNotification(Long.parseLong(action.target), 2, true);
			} else if ("collection".equals(action.type)) {
				TopicActions.openCollectionNotification(Long.parseLong(action.target), 2, true);
			} else if ("url".equals(action.type)) {
				ToastUtil.openUrl(action.target);
			} else if ("deeplink".equals(action.type)) {
				// The window is dismissed before the game's activity is started.
				PanelController.postDismiss();
				CoreConfig.getInstance().openDeeplink(action.target);
			}
		} catch (NumberFormatException e) {
			KTLog.e("CallToActionHandler", "not an id: " + action.target, e);
		}
	}
}
