/*
 * Reuses TopicListController's topic list, giving it its own page name, a title bar with a back
 * button, and the highlighted-topic request as its source.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import java.util.HashMap;

/**
 * All recommended (highlighted) topics, opened from the "more" link of the hot page's
 * recommended topics section, a page at a time.
 */
public class RecommendedTopicsPage extends TopicListController {

	public RecommendedTopicsPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.name = "recommended_topics";
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.title = context.getString(R.string.kt_recommended_topics);
		params.showBack = true;
		return PageBuilder.createTitleBar(context, this, params);
	}

	/**
	 * Replaces the source of every page the parent asks for: the category, start index, page size
	 * and options go unchanged to TopicApi.getHighlightTopics, and its return value is passed
	 * back.
	 */
	@Override
	public int requestTopics(int categoryId, int index, int size, RequestOptions options, KTNetRequestAdapter callback) {
		return TopicApi.getHighlightTopics(categoryId, index, size, options, callback);
	}
}
