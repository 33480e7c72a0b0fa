/*
 * Shows the five most popular players and a paged grid of all players, each loaded by its own
 * request whose tag is kept with addRequestTag. onViewCreated sets up both views and starts both
 * loads. The paging base class calls onReload for each page, and onDataLoaded tells it how the
 * page ended. Taps from both lists reach onItemAction, which opens the player.
 */
package com.elmetia.friends2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.TopFiveUserItem;
import com.elmetia.adapter.UserGridItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every player of the game, opened from the friends welcome page by a logged-in player: the five
 * most popular players in a strip on top, then all players as a grid of avatars, a page at a time
 * as the grid is scrolled. Tapping a player opens the player's profile.
 */
public class AllPlayersPage extends PagedListPanel implements ItemActionListener {

	public AdapterView topFiveView;
	public GridView gridView;
	/**
	 * Holds the grid's rows across all pages loaded so far; after each load the grid's adapter is
	 * given this list again.
	 */
	public ArrayList<ListItem> userItems = new ArrayList<ListItem>();

	public AllPlayersPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_all_players_layout;
		options.name = "all_players";
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.title = context.getString(R.string.kt_players);
		params.showBack = true;
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		topFiveView = (AdapterView) rootView.findViewById(R.id.lanvotec_hot_player_top5);
		gridView = (GridView) rootView.findViewById(R.id.lanvotec_users_grieview_id);
		// As many columns as UserGridItem sizes its cells for.
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Example: a device held sideways gets 7 columns, upright 5.
		gridView.setNumColumns(landscape ? 7 : 5);
		// The grid is registered with the paging base class before the first page is asked for.
		bindListView(gridView);
		gridView.setAdapter(new ItemAdapter(getAppContext(), gridView, userItems));
		showLoading();
		loadTopFive();
		// The loading state lasts until the first grid page answers; the strip's request never
		// hides it.
		onReload();
	}

	public void loadTopFive() {
		addRequestTag(TopicApi.getPopularUsers(null, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// A failed strip stays empty and shows no error; only the grid reports errors.
				if (isDestroyed() || !success) {
					return;
				}
				ArrayList<JsonModel> users = ((ListResponseSpec) result).getItems();
				ArrayList<ListItem> items = new ArrayList<ListItem>();
				// Takes at most five players even when the server sends more; i is the rank given
				// to each row, 0 for the most popular.
				for (int i = 0; i < users.size() && i < 5; i++) {
					items.add(new TopFiveUserItem(AllPlayersPage.this, (User) users.get(i), i));
				}
				topFiveView.setAdapter(new ItemAdapter(getAppContext(), topFiveView, items));
			}
		}));
	}

	@Override
	public void onReload() {
		// The page is captured now, so the answer is judged by the page it asked for even if the
		// current page has moved on by then.
		final int page = getCurrentPage();
		addRequestTag(TopicApi.getUsersPage(null, page, getRows(), getLoadTimestamp(), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				ListResponseSpec spec = null;
				if (success) {
					spec = (ListResponseSpec) result;
					// The first page replaces all rows, so a reload starts over; later pages are
					// appended.
					if (isFirstPage(page)) {
						userItems.clear();
					}
					for (JsonModel user : spec.getItems()) {
						userItems.add(new UserGridItem(AllPlayersPage.this, (User) user));
					}
					ItemAdapter adapter = ItemAdapter.from(gridView);
					adapter.setItems(userItems);
					adapter.refresh();
					showContent();
				} else {
					PageUtils.showErrorToast(error);
					hideContent();
				}
				// Also called on failure, with a null spec, so the base class learns that the page
				// ended either way.
				onDataLoaded(spec, !success, getRows());
			}
		}));
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		// 0: a player of the grid, 1: one of the five most popular.
		if (action == 0 || action == 1) {
			// data is the player handed over by the tapped row.
			PageUtils.openTopicModel(this, data);
		}
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.lanvotec_users_grieview_id, R.id.lanvotec_hot_player_top5 };
	}
}
