/*
 * Reuses TopicListController's listing for video topics, changing only the page name, the title
 * bar and the request used to fetch a page. configurePage picks the name from
 * RuntimeSettings.topicListDisplayMode. createTitleBar builds a titled bar with a back button only
 * when the page is not embedded and returns null otherwise. requestTopics fetches each page
 * through TopicApi.getVideoTopics.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.RuntimeSettings;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import java.util.HashMap;

public class VideoListController extends TopicListController implements ItemActionListener {

	public VideoListController(Context context, Intent params, HashMap<String, Object> extra) {
		super(context, params, extra);
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		// The page id depends on RuntimeSettings.topicListDisplayMode: "simple_video_list" when it is 1,
		// "topics_video" otherwise.
		pageOptions.name = (RuntimeSettings.topicListDisplayMode == 1) ? "simple_video_list" : "topics_video";
	}

	@Override
	public View createTitleBar(Context context) {
		View view = null;
		// An embedded page gets no title bar, so this method returns null.
		boolean stackable = getPageConfig().embedded;
		if (!stackable) {
			PageParams param = new PageParams();
			param.title = context.getString(R.string.kt_video);
			param.showBack = true;
			view = PageBuilder.createTitleBar(context, this, param);
		}
		return view;
	}

	@Override
	public int requestTopics(int pageType, int tid, int page, RequestOptions loadType, KTNetRequestAdapter listener) {
		// pageType is not passed on, and the listener reaches TopicApi cast to
		// KTNetRequestListener.
		return TopicApi.getVideoTopics(loadType, tid, page, 0, (KTNetRequestListener) listener);
	}

}
