/*
 * Lists recently viewed users from AppConfig2.recentUsers in reverse stored order and opens the
 * chosen user. It uses the current container from PanelController. onViewCreated finds the list
 * view, fills it through onReload and then shows the content.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elmetia.adapter.RecentUserItem;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.User;
import com.elmetia.model.UserRecord;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 最近浏览过的用户界面
 *
 */
public class RecentUsersPage extends PagedListPanel implements ItemActionListener {

	public RecentUsersPage(Context context, Intent data,
			HashMap<String, Object> extras) {
		super(context, data, extras);
		setContainer(PanelController.getCurrentContainer());
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_list;
		options.name = "recent_viewed_users";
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
		// With no entries it returns before creating an adapter, so any adapter already on the
		// list stays in place.
		if(AppConfig2.recentUsers.isEmpty())
			return;
		
		List<ListItem> list = new ArrayList<ListItem>(AppConfig2.recentUsers.size());
		// Walks from the last index down, so stored entries [A, B, C] appear as C, B, A.
		for(int i = AppConfig2.recentUsers.size() - 1; i >= 0; --i) {
			list.add(new RecentUserItem(this, AppConfig2.recentUsers.get(i)));
		}
		ItemAdapter adapter = new ItemAdapter(this.getAppContext(), listView, list);
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object obj) {
		
		// Only action 1 is handled. obj must be a UserRecord, or the cast throws
		// ClassCastException. A new User carrying only that userId is passed to openTopicModel.
		switch (action) {
		case 1:
			User user = new User();
			user.userId = ((UserRecord)obj).userId;
			PageUtils.openTopicModel(this, user);
			break;

		default:
			break;
		}
		
	}
}
