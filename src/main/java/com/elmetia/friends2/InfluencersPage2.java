/*
 * Search page for players built on RecentSearchPage, which supplies the recent lists and
 * suggestions and calls submitSearch with the keyword. One search request fills the results list
 * with rows that can follow or open a player. Follow and unfollow events refresh those rows in
 * place.
 */
package com.elmetia.friends2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.FollowingAdapter;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.RecentSearchPage;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The players tab of the search page (SearchTabPage, tab 1): the players viewed lately, names
 * suggested while typing, and the players whose name matches the keyword searched. A player
 * found can be followed or opened; a picked suggestion opens that player at once.
 */
public class InfluencersPage2 extends RecentSearchPage {

	/**
	 * One search brings at most this many players, starting from offset 0; no further pages are
	 * asked for.
	 */
	public static final int RESULT_COUNT = 20;

	public ListView resultListView;

	public InfluencersPage2(Context context, Intent intent, HashMap<String, Object> extra) {
		super(context, intent, extra);
		// Recent players come from AppConfig2.recentUsers, capped at 15, with at most 5 recent
		// keywords kept.
		recentViewed = AppConfig2.recentUsers;
		recentViewedLimit = 15;
		recentSearchLimit = 5;
		sourceType = 1;
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_player_search_layout;
		options.name = "player_search";
	}

	@Override
	public String[] getEventNames() {
		return new String[] { "kt.followedtopic", "kt.unfollowedtopic" };
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		resultListView = (ListView) view.findViewById(R.id.kt_player_search_results);
		showContent();
	}

	@Override
	public void submitSearch(String query, Object extInfo) {
		// A picked suggestion carries its User as extInfo, so the player opens without a search
		// request.
		if (extInfo instanceof User) {
			PageUtils.openTopicModel(this, extInfo);
			return;
		}
		showLoading();
		addRequestTag(FriendApi.searchUsers(query, 0, RESULT_COUNT, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				if (success) {
					// Each search replaces the previous results instead of adding to them.
					showResults(((ListResponseSpec) result).getItems());
				} else {
					PageUtils.showErrorToast(error);
				}
			}
		}));
	}

	public void showResults(ArrayList<JsonModel> users) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (JsonModel user : users) {
			items.add(new FollowingAdapter((User) user, this, true, true));
		}
		// After the toast, an empty answer still sets an empty adapter, which clears the old
		// results.
		if (items.isEmpty()) {
			ToastUtil.showToast(R.string.kt_no_results);
		}
		resultListView.setAdapter(new ItemAdapter(getAppContext(), resultListView, items));
		resultListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object extra) {
		// The base class handles its own recent-list actions first.
		super.onItemAction(item, action, extra);
		switch (action) {
		case 5: // a player viewed lately
		case 4002:
			PageUtils.openTopicModel(this, extra);
			break;
		// 4001 toggles following for the row's player.
		case 4001:
			PageUtils.toggleFollow((User) extra, this);
			break;
		default:
			break;
		}
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// A follow changed: the rows show the user's new state.
		if (resultListView != null && ItemAdapter.from(resultListView) != null) {
			ItemAdapter.from(resultListView).refresh();
		}
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.kt_player_search_results };
	}
}
