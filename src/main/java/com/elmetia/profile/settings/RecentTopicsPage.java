/*
 * Lists recently viewed topics from AppConfig2.recentTopics in reverse stored order and opens a
 * topic when an item reports an action. The container comes from PanelController at construction.
 * onViewCreated finds the list view, fills it through onReload and shows the content.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.config.Identifiable;
import com.elmetia.adapter.RecentTopicItem;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 最近浏览过的话题界面
 *
 */
public class RecentTopicsPage extends PagedListPanel implements ItemActionListener {

	public RecentTopicsPage(Context context, Intent data,
			HashMap<String, Object> extras) {
		super(context, data, extras);
		setContainer(PanelController.getCurrentContainer());
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_list;
		options.name = "recent_viewed_topics";
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		listView = (ListView) view.findViewById(R.id.kt_list);
		onReload();
        showContent();
	}
	
	@Override
    public void onReload() {
		// With no entries it returns before creating an adapter, so any adapter already set on the
		// list is kept.
		if(AppConfig2.recentTopics.isEmpty())
			return;
		
		List<ListItem> list = new ArrayList<ListItem>(AppConfig2.recentTopics.size());
		// Walks from the last index down, so stored entries [A, B, C] appear as C, B, A.
		for(int i = AppConfig2.recentTopics.size() - 1; i >= 0; --i) {
			list.add(new RecentTopicItem(this, AppConfig2.recentTopics.get(i)));
		}
		ItemAdapter adapter = new ItemAdapter(this.getAppContext(), listView, list);
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object obj) {
		
		// Action 1 builds a Topic holding only the id and presents a TopicPage with it under
		// "mode". Action 2 hands obj to openTopicModel unchanged. All other codes are ignored.
		switch (action) {
		case 1:
			Topic topic = new Topic();
			// The cast requires obj to be Identifiable. Long.parseLong throws
			// NumberFormatException if the id is not a decimal long.
			topic.topicId = Long.parseLong(((Identifiable)obj).getId());
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("mode", topic);
			presentPage(new TopicPage(getAppContext(), null, params));
			break;

		case 2:
			PageUtils.openTopicModel(this, obj);
			break;
			
		default:
			break;
		}
		
	}
}
