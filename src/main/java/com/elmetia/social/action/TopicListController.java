package com.elmetia.social.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import com.lanvotec.notification.Notification;
import com.elmetia.adapter.PromotedListItem;
import com.elmetia.core.DisplaySettings;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.FeedItem;
import com.elmetia.model.JsonModel;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base for topic list pages. It attaches itself to the current panel container and rebuilds its
 * rows when the display mode changes.
 */
@TargetApi(5)
public abstract class TopicListController extends TopicListPage {

	public TopicListController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		setParentContainer(PanelController.getCurrentContainer());
		if (intent != null) {
			// The return value is discarded, so the category id has no effect here.
			intent.getIntExtra("category_id", 0);
		}
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);

	}

	@Override
	public String[] getEventNames() {
		return ToastUtil.mergeArrays(new String[] {
				"kt.loginregister.finish",

				"kt.deletedtopic",

				"kt.topiclistdisplaymodechange", }, super.getEventNames());
	}

	@Override
	public void handleNotification(Notification notification) {

		super.handleNotification(notification);

		/* 切换显示模式 */
		if (notification
				.matchesName("kt.topiclistdisplaymodechange")) {
			if (topicItems == null || listView == null) {
				return;
			}
			// The scroll position is captured before the rows are rebuilt, so the user keeps their
			// place after the mode switch.
			int fp = listView.getFirstVisiblePosition();
			ArrayList<JsonModel> topics = new ArrayList<JsonModel>();
			for (ListItem item : topicItems) {
				// Promoted rows are dropped; only real topics are wrapped again as FeedItem and
				// rebuilt in the new display mode.
				if (item instanceof PromotedListItem) {
					continue;
				}
				FeedItem feedItem = new FeedItem();
				JsonModel model = item.getData();
				feedItem.item = model;
				topics.add(feedItem);
			}
			topicItems.clear();
			List<ListItem> items = buildItems(topics);
			topicItems.addAll(items);
			appendItems(topicItems, 0);

			if (!topicItems.isEmpty()) {
				// setSelection is skipped on an empty list, since there is no position to restore.
				listView.setSelection(fp);
			}
			reportPageView();
			// The page id follows the new mode (1 means the simple list), so the page view is
			// recorded under the right id.
			getPageConfig().pageId = DisplaySettings.topicListMode == 1 ? "simple_topic_list"
					: "topics";
			recordPageVisit();
		}
	}

}
