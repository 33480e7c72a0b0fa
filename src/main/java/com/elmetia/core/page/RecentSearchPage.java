/*
 * Page that lists recent searches and recently viewed entries in two sections, rebuilt on every
 * resume. Each section is hidden when its list is null or empty; otherwise it shows the newest
 * entries, up to a limit, as SearchHotAdapter rows. Row actions 1 to 3 call submitSearch with the
 * row's extra, and submitSearch has an empty body here. showSuggestions hands the query to
 * PageUtils.searchRequest.
 */
package com.elmetia.core.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.SearchHotAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.SearchSuggestion;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class RecentSearchPage extends BasePage implements
		ItemActionListener {
	/**
	 * The limit is checked after each add, so a limit of 0 or less still shows one entry.
	 */
	public int recentSearchLimit;
	public int recentViewedLimit;

	public int sourceType;

	public List<SearchSuggestion> recentSearches;

	public List recentViewed;

	public RecentSearchPage(Context context, Intent intent,
			HashMap<String, Object> extra) {
		super(context, intent, extra);
		// The page is attached to whichever container is current when it is constructed.
		setContainer(PanelController.getCurrentContainer());
	}

	public void submitSearch(String query, Object extInfo) {

	}

	@Override
	public void onResume(Context activityContext) {
		super.onResume(activityContext);
		// Both lists are rebuilt on each resume, so changes made to recentSearches or recentViewed
		// while paused show up here.
		showRecentSearches();
		showRecentViewed();
	}

	public void showRecentSearches() {
		final View container = getRootView().findViewById(
				R.id.kt_recent_search_container);
		List<SearchSuggestion> searches = recentSearches;
		if (searches == null || searches.isEmpty()) {
			container.setVisibility(View.GONE);
			return;
		}
		container.setVisibility(View.VISIBLE);
		ListView listView = (ListView) getRootView().findViewById(
				R.id.lanvotec_topic_search_listview);
		int count = searches.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>(count);
		// The row action type is 2, or 3 when sourceType is 1; the viewed section below uses 4 and
		// 5.
		int atype = 2;
		if (sourceType == 1) {
			atype = 3;
		}
		// Walks from the end, so the last element is shown first: with 5 searches and a limit of
		// 3, the rows show elements 4, 3 and 2.
		for (int i = count - 1; i >= 0; i--) {
			SearchSuggestion item = searches.get(i);
			SearchHotAdapter adapter = new SearchHotAdapter(this, item.keyword,
					atype);
			items.add(adapter);
			if (items.size() >= recentSearchLimit) {
				break;
			}
		}
		// A new adapter is created on each call and replaces the old one on the list view.
		ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
		listView.setAdapter(adapter);
		adapter.refresh();
	}

	public void showRecentViewed() {
		final View container = getRootView().findViewById(
				R.id.kt_recent_viewed_container);
		List unpacked = recentViewed;
		if (unpacked == null || unpacked.isEmpty()) {
			container.setVisibility(View.GONE);
			return;
		}
		container.setVisibility(View.VISIBLE);
		ListView listView = (ListView) getRootView().findViewById(
				R.id.kt_recent_viewed);
		int count = unpacked.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>(count);
		int atype = 4;
		if (sourceType == 1) {
			atype = 5;
		}
		for (int i = count - 1; i >= 0; i--) {
			Object item = unpacked.get(i);
			// Entries are passed as plain objects, with no cast, unlike the keyword used for
			// searches.
			SearchHotAdapter adapter = new SearchHotAdapter(this, item, atype);
			items.add(adapter);
			if (items.size() >= recentViewedLimit) {
				break;
			}
		}
		ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
		listView.setAdapter(adapter);
		adapter.refresh();
	}

	@Override
	public void onItemAction(ListItem item, int action, Object extra) {
		// Actions 1, 2 and 3 all submit extra.toString(), so extra must be non-null for them;
		// other actions are ignored.
		switch (action) {
		case 1:
		case 2:
		case 3: {
			submitSearch(extra.toString(), null);
			break;
		}
		}
	}

	public void showSuggestions(String query, View targetView,
			MenuPopupWindow.MenuItemListener listener) {
		PageUtils.searchRequest(query, this, sourceType, targetView,
				listener);
	}
}
