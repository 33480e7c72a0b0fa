/*
 * Shows a paged feed of friends' activity, 30 items per page, and sends taps on rows to topic,
 * detail and image preview screens. onViewCreated binds listView, attaches an empty adapter with
 * blank header and footer views, and calls onReload, which runs loadTopics. Each response is
 * turned into FriendsActionAdapter rows, and appendItems either builds a new adapter on the first
 * page or appends to the shared items list. The page subscribes to "kt.loginstatus.changed", but
 * update does nothing with it. onDestroy clears badge 4 and drops items.
 */
package com.elmetia.friends2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.FriendsActionAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.model.ActivityItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.pagination.FriendsActionPagination;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicActions;
import com.elmetia.social.action.TopicPage;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class FriendUpdatesPage extends PagedListPanel implements ItemActionListener {

	protected FriendUpdatesPage() {
		// Built with the application context and with a null intent and params.
		super(AppContext.getContext(), null, null);
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);

		options.layoutId = R.layout.lanvotec_friends_action_layout;
		options.name = "friend_updates";
	}

	@Override
	public String[] getEventNames() {
		return new String[] { "kt.loginstatus.changed" };
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		listView = (ListView) rootView.findViewById(R.id.lanvotec_topic_listview);
		// setupListView works on listView, so it must come after the assignment above.
		setupListView(rootView);
		bindListView(listView);
		showLoading();
		onReload();
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.lanvotec_topic_listview, };
	}

	@Override
	public View createTitleBar(final Context context) {
		Activity activity = (Activity) context;
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.title = context.getString(R.string.kt_friend_updates);
		params.showBack = true;
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void onDestroy(Context context) {
		Badges.setBadge(4, false);
		items = null;
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	public void setupListView(View v) {
		final Activity activity = (Activity) getAppContext();
		final ItemAdapter adapter = new ItemAdapter(activity, listView, null);

		View header = new View(AppContext.getContext());
		View footer = new View(AppContext.getContext());
		listView.addHeaderView(header);
		listView.setAdapter(adapter);

		listView.removeFooterView(footer);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);
	}

	@Override
	public int[] getFooterCounts() {
		return new int[] { R.string.kt_no_more_update_yet, R.string.kt_no_update_yet };
	}

	/**
	 * Cleared in appendItems and read in onBackPressed; nothing in this class sets it to true.
	 */
	public boolean loading;

	@Override
	public void onReload() {
		loadTopics();
	}

	public void loadTopics() {
		final Activity activity = (Activity) getAppContext();
		final int page = getCurrentPage();
		// The "more" analytics event is logged only for pages after the first, and only while rows
		// are already held.
		if (page > 0 && items != null && !items.isEmpty()) {
			Analytics.logEvent(activity, "elmetia_community_topic_more", null);
		}

		// The offset is page times 30, so page 2 asks for 30 items starting at 60; the same 30
		// goes to onDataLoaded.
		int tag = FriendApi.listActions(page * 30, 30, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				// Both spinners are stopped before success is checked, so the success and failure
				// paths each leave them off.
				getRefreshView().onRefreshComplete();
				hideLoading();
				FriendsActionPagination response = null;
				if (success) {
					response = (FriendsActionPagination) result;

					// A successful but null response still shows the content and passes null to
					// onDataLoaded.
					if (response != null) {
						ArrayList<JsonModel> items = response.getItems();
						ArrayList<ListItem> convertItems = convertItems(items);
						appendItems(convertItems, page);
					}
					showContent();
				} else {
					KTError ktError = (KTError) error;
					ToastUtil.showToast(ktError.description);
					hideContent();
				}

				onDataLoaded(response, !success, 30);
			}
		});
		addRequestTag(tag);

	}

	public ArrayList<ListItem> convertItems(ArrayList<JsonModel> dataItems) {
		int max = dataItems == null ? 0 : dataItems.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < max; i++) {
			ActivityItem item = (ActivityItem) dataItems.get(i);
			FriendsActionAdapter adapter = new FriendsActionAdapter(this, item);
			items.add(adapter);
		}
		return items;
	}

	public void appendItems(ArrayList<ListItem> items, int page) {
		// loading is reset before the view check, so it is cleared even when the page's view is
		// gone.
		loading = false;
		if (listView == null) {
			return;
		}

		// On the first page the new rows become this.items and the adapter is built over them.
		// Later pages point each row at the existing adapter, add it to this.items and refresh.
		if (isFirstPage(page)) {
			this.items = items;
			ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, this.items);
			listView.setAdapter(adapter);
		} else {
			ItemAdapter adapter = ItemAdapter.from(listView);
			int max = items == null ? 0 : items.size();
			for (int i = 0; i < max; i++) {
				ListItem listItem = items.get(i);
				listItem.setAdapter(adapter);
				this.items.add(listItem);
			}
			adapter.refresh();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// With no load in progress the load state is reset; otherwise only the refresh animation
		// is ended.
		if (!loading) {
			resetLoadState();
		} else {
			getRefreshView().onRefreshComplete();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data == null || !(data instanceof Notification)) {
			return;
		}

		Notification notification = (Notification) data;
		if ("kt.loginstatus.changed".equals(notification.name)) {
		}
	}

	public ArrayList<ListItem> items;

	@Override
	public void onItemAction(ListItem item, int action, Object buddy) {
		// 0 opens the item through openTopicModel, 1 pushes a TopicPage with the Topic under
		// "mode", and 50 treats the object as a String for image preview; other codes are ignored.
		switch (action) {
		case 0:
			PageUtils.openTopicModel(this, buddy);
			break;
		case 1:
			// Casting null yields null, so the null check after the cast still skips an empty
			// action.
			Topic topic = (Topic) buddy;
			if (buddy != null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("mode", topic);
				TopicPage topicPage = new TopicPage(AppContext.getContext(), null, params);
				pushPage(getAppContext(), topicPage);
			}
			break;
		case 50:
			TopicActions.openImagePreview((String) buddy, listView, this, true);
			break;
		}

	}
}
