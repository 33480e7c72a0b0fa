/*
 * Keeps one lazily created FriendsRouterPage in a static field, and reports whether the launch
 * intent's add-friends action is still unhandled.
 */
package com.elmetia.friends;

import android.annotation.TargetApi;
import android.content.Intent;

import com.elmetia.core.page.PanelController;
import com.elmetia.friends2.FriendsRouterPage;
import com.elmetia.widget.PageContainer;

@TargetApi(5)
public class NotificationManager2 {

	public static FriendsRouterPage panel = null;

	public static boolean enabled = true;

	public static void setEnabled(boolean enabled1) {
		enabled = enabled1;
	}

	public static boolean hasPendingIntent() {
		Intent intent = PanelController.getLaunchIntent();
		return intent != null
				&& "ui-action-addfriends".equals(intent
						.getStringExtra("action"))
				&& !PanelController
						.isActionHandled("ui-action-addfriends");
	}

	public static void markHandled() {
		PanelController
				.markActionHandled("ui-action-addfriends");
	}

	public static FriendsRouterPage getPanel(PageContainer container) {
		// The container is used only when the page is first created. Later calls return the
		// existing page whatever container is passed.
		if (panel == null) {
			panel = new FriendsRouterPage(container, null);
		}
		return panel;
	}

	public static void release() {
		if (panel != null) {
			// The page is cancelled before it is dropped, so the next getPanel builds a new one.
			panel.cancel();
			panel = null;
		}
	}

}
