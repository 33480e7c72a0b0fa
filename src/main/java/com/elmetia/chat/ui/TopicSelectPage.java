/*
 * Topic picker page with three tabs (recent, my topics, favorites) whose ids 0, 1 and 2 are passed
 * to TopicListPage as its listType; createPage builds the page for a tab and returns null for any
 * other id.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageTabs.TabItem;
import com.elmetia.core.page.TabPage;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择话题页面
 */
public class TopicSelectPage extends TabPage {

    public TopicSelectPage(Context c, Intent intent,
	    HashMap<String, Object> args) {
	super(c, intent, args);

	TabItem itemRecent = new TabItem(0, c
		.getResources().getString(R.string.kt_recent_viewed), 0);
	tabItems = new ArrayList<TabItem>(3);
	tabItems.add(itemRecent);
	TabItem itemMyTopics = new TabItem(1, c
		.getResources().getString(R.string.kt_my_topics), 0);
	tabItems.add(itemMyTopics);
	TabItem itemCollection = new TabItem(2, c
		.getResources().getString(R.string.kt_favorite), 0);
	tabItems.add(itemCollection);
    }

    @Override
    public void onViewCreated(Context c, View view) {
	super.onViewCreated(c, view);
	// Opens on the recent tab, id 0.
	tabView.setSelection(0);
	showContent();
    }

    @Override
    public View createTitleBar(Context c) {
	PageParams titleParams = new PageParams();
	titleParams.showBack = true;
	titleParams.title = c.getResources().getString(
		R.string.kt_selecet_a_topic);

	View view = PageBuilder.createTitleBar(c, this, titleParams);
	return view;
    }

    @Override
    public BasePage createPage(TabItem tabItem) {
	BasePage page = null;
	switch (tabItem.id) {
	case 0:
	    page = new TopicListPage(this.getAppContext(), null, null,tabItem.id);
	    break;
	case 1:
	    page = new TopicListPage(this.getAppContext(), null, null,tabItem.id);
	    break;
	case 2:
	    page = new TopicListPage(this.getAppContext(), null, null,tabItem.id);
	    break;
	}

	return page;
    }
}
