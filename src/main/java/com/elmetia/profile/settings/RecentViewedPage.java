/*
 * Two-tab page for recently viewed topics and players. The constructor registers tab ids 0 and 1.
 * createPage turns those ids into RecentTopicsPage and RecentUsersPage, and onViewCreated selects
 * tab 0 before showing the content.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageTabs;
import com.elmetia.core.page.TabPage;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 最近浏览内容界面
 * 
 */
public class RecentViewedPage extends TabPage {

	public RecentViewedPage(Context context, Intent data,
			HashMap<String, Object> extras) {
		super(context, data, extras);
		// The first TabItem argument is the id that createPage switches on, so the ids here must
		// match its cases.
		PageTabs.TabItem topicTab = new PageTabs.TabItem(0, context.getString(R.string.kt_topics), 0);
		tabItems = new ArrayList<PageTabs.TabItem>(2);
		tabItems.add(topicTab);
		
		PageTabs.TabItem userTab = new PageTabs.TabItem(1, context.getString(R.string.kt_players), 0);
		tabItems.add(userTab);
	}
	
	@Override
    public void onViewCreated(Context context, View view) {
    	super.onViewCreated(context, view);
    	// Selecting index 0 opens the topics tab first.
    	tabView.setSelection(0);
        showContent();
    }

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.hideButtons = false;
		params.title = context.getString(R.string.kt_recent_viewed);
		return PageBuilder.createTitleBar(context, this, params);
	}
	@Override
	public BasePage createPage(PageTabs.TabItem item) {
		PagedListPanel panel = null;
		switch (item.id) {
		case 0:
			panel = new RecentTopicsPage(getAppContext(), null, null);
			break;
		case 1:
			panel = new RecentUsersPage(getAppContext(), null, null);
			break;
		// Any other id leaves panel null, so no page is returned for it.
		default:
			break;
		}
		return panel;
	}
}
