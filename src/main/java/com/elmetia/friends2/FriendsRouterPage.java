/*
 * Chooses the first friends page when the section starts. Logged-in users get NotificationManager2
 * disabled and a friends fetch, whose result picks FriendsPage (with the response under
 * "pagination") or FriendsWelcomePage, and a failed fetch still opens FriendsPage without it.
 * Logged-out users get FriendsLoginPage with style 0. The router observes "elmetia.window.closed"
 * and pauses when it arrives.
 */
package com.elmetia.friends2;

import android.content.Intent;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.page.PageLifecycle;
import com.elmetia.friends.NotificationManager2;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.page.BasePage;
import com.elmetia.widget.PageContainer;

import java.util.HashMap;

public class FriendsRouterPage extends PageLifecycle {

	public FriendsRouterPage(PageContainer primaryContainer, PageContainer secondaryContainer) {
		super(primaryContainer, secondaryContainer);
		// Observes from construction, so a window close pauses the router at any point afterwards.
		NotificationCenter.addObserver(this, "elmetia.window.closed");
	}

	@Override
	public void onStart(final String pageSource) {
		if (LoginManager.isLoggedIn()) {
			NotificationManager2.setEnabled(false);

			addRequestTag(FriendApi.listFriends(new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest arg0, boolean success, Object result, Object error) {
					BasePage nextPage = null;
					Intent intent = new Intent();
					intent.putExtra("pageSource", pageSource);

					if (success) {
						ListResponseSpec response = (ListResponseSpec) result;
						boolean hasFriends = response.total > 0 ? true : false;
						// Without friends, the friends list is only opened when the badge is set
						boolean shouldOpenFriendsPage = !hasFriends ? Badges.hasBadge(4) : hasFriends;

						// For example, total 0 with badge 4 unset opens the welcome page, while
						// total 3 opens FriendsPage whatever the badge.
						if (shouldOpenFriendsPage) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("pagination", response);
							nextPage = new FriendsPage(AppContext.getContext(), intent, params);
						} else {
							nextPage = new FriendsWelcomePage(AppContext.getContext(), new Intent(), null);
						}
					} else {
						// A failed fetch still opens FriendsPage, with pageSource in the intent
						// but no pagination entry.
						nextPage = new FriendsPage(AppContext.getContext(), intent, null);
					}

					show(nextPage, null, null, 0);
				}
			}));

		} else {
			// Style 0 selects the play-with-friends slogan in FriendsLoginPage.
			final int style = 0;
			Intent intent = new Intent();
			intent.putExtra("pageSource", pageSource);
			intent.putExtra("style", style);
			BasePage nextPage = new FriendsLoginPage(AppContext.getContext(), intent, null);
			show(nextPage, null, null, 0);
		}

	}

	@Override
	public void onEvent(Notification notification) {
		if (notification.matchesName("elmetia.window.closed")) {
			pause();
		}
	}
}
