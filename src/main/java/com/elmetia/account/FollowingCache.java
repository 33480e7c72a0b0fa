/*
 * Keeps an in-memory set of followed user ids in step with the login state. The static block runs
 * once, on the class's first use: it registers one observer for four notifications and starts the
 * first load. Login triggers a fresh load and logout clears the set. Follow and unfollow notices
 * edit the set in place, but only once a load has filled it.
 */
package com.elmetia.account;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ids of the users the logged-in user follows (AccountApi.listFollowIds), loaded when the
 * class is first used and at each login, dropped at logout; null until they have arrived. A
 * follow or unfollow that the server took (kt.followedtopic, kt.unfollowedtopic) changes them.
 */
public class FollowingCache {
	/**
	 * Null means not loaded yet or logged out, so readers must check for null first; an empty set
	 * means the load finished with no follows.
	 */
	public static Set<String> followings;

	static {
		Observer observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Notification notification = (Notification) data;
				if (notification.matchesName("kt.logout")) {
					followings = null;
				} else if (notification.matchesName("kt.followedtopic") || notification.matchesName("kt.unfollowedtopic")) {
					// a follow or unfollow of the user (the notice's obj) that the server took
					if (followings != null) {
						String id = ((User) notification.obj).userId;
						if (notification.matchesName("kt.followedtopic")) {
							followings.add(id);
						} else {
							followings.remove(id);
						}
					}
				} else {
					// Only kt.login reaches this branch, because the observer is registered for
					// just four names.
					load();
				}
			}
		};
		NotificationCenter.addObserver(observer, "kt.login");
		NotificationCenter.addObserver(observer, "kt.logout");
		NotificationCenter.addObserver(observer, "kt.followedtopic");
		NotificationCenter.addObserver(observer, "kt.unfollowedtopic");
		load();
	}

	static void load() {
		if (!LoginManager.isLoggedIn()) {
			return;
		}
		AccountApi.listFollowIds(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// Login is checked again because a logout may arrive while the request is out;
				// without this check a late answer would refill the set after logout cleared it.
				if (success && LoginManager.isLoggedIn()) {
					JSONArray ids = ((JSONObject) result).optJSONArray("ids");
					Set<String> set = new HashSet<String>();
					for (int i = 0; ids != null && i < ids.length(); i++) {
						set.add(ids.optString(i));
					}
					// The new set replaces the old one whole, so any edits made from notices
					// during the request are overwritten by the server's list.
					followings = set;
				}
			}
		});
	}
}
