/*
 * Shows the community topic list as a tab: each onStart puts the given source into an Intent under
 * "pageSource" and shows a new CommunityTopicListPage with no extras.
 */
package com.elmetia.social.action;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageLifecycle;
import com.elmetia.widget.PageContainer;

public class TopicTab extends PageLifecycle {

	public TopicTab(PageContainer parent) {
		super(parent);
	}

	@Override
	public void onStart(String source) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", source);
		CommunityTopicListPage page = new CommunityTopicListPage(AppContext.getContext(), intent, null);
		show(page, null, null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
