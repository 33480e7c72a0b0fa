/*
 * Followed-topics list built on TopicListController; requestTopics answers its fetches with
 * TopicApi.getFollowedTopics. It also reloads on "kt.followtopics.refresh", which
 * FollowTabController posts instead of pushing a second copy of this page.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.core.RuntimeSettings;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.network.request.RequestManager;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;

import java.util.HashMap;

public class FollowingTopicsController extends TopicListController implements
		ItemActionListener {

	public FollowingTopicsController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		// The name follows the display mode when the page is configured: mode 1 gives
		// "simple_following_list", any other value "topics_following".
		options.name = RuntimeSettings.topicListDisplayMode == 1 ? "simple_following_list"
				: "topics_following";
	}

	@Override
	public View createTitleBar(Context context) {
		PageOptions config = this.getPageConfig();
		View view = null;
		// When embedded the page gets no title bar and null is returned.
		if (!config.embedded) {
			PageParams params = new PageParams();
			params.title = context.getString(R.string.kt_follow);
			params.showBack = true;
			view = PageBuilder.createTitleBar(context, this, params);
		}
		return view;
	}

	@Override
	public int requestTopics(int offset, int from, int size,
			RequestManager.RequestOptions options, KTNetRequestAdapter adapter) {
		// offset and options are ignored; only from and size reach the API.
		return TopicApi.getFollowedTopics(from, size, adapter);
	}

	@Override
	public String[] getEventNames() {
		return ToastUtil.mergeArrays(
				new String[] { "kt.followtopics.refresh" },
				super.getEventNames());
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);

		if (notification
				.matchesName("kt.followtopics.refresh")) {
			onReload();
		}
	}

}
