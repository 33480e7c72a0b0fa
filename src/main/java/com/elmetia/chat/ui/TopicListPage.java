/*
 * Lists topics for one tab of topic selection, chosen by listType: 0 builds rows from the locally
 * held AppConfig2.recentTopics, 1 pages the user's own topics from TopicApi, and 2 pages the
 * user's favorites from AccountApi. Both network types share createTopicListener, which hands
 * models to the paging base class, and the base class turns them into rows through createItem.
 * Choosing a row posts the topic inside a MediaLink chat message under kt.chat.select.topic.finish
 * and pops this page.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.RecentTopicItem;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.MediaLink;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.d.adapter.Draft;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.topic.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicListPage extends PagedListPanel implements ItemActionListener {
	public ArrayList<ListItem> items;
	public int listType;
	public TopicListPage(Context c, Intent intent, HashMap<String, Object> args, int listType) {
		super(c, intent, args);
		// Attached to the current container so onItemAction can pop the page from it.
		setContainer(PanelController.getCurrentContainer());
		this.listType = listType;
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_list;
		options.priority = 1;
		// Any other listType leaves the name unset.
		switch(this.listType){
		case 0:
			options.name = "chat_recent_topics";
			break;
		case 1:
			options.name = "chat_my_topics";
			break;
		case 2:
			options.name = "chat_favorited_topics";
			break;
		}
	}

	@Override
	public void onViewCreated(Context c, View view) {
		super.onViewCreated(c,view);
		// The list must be bound before onReload, which uses listView directly.
		listView = (ListView) view.findViewById(R.id.kt_list);
		bindListView( listView );
		onReload();
	}

	@Override
	public void onReload() {
		if (this.listType == 0) {
			List<ListItem> items = new ArrayList<ListItem>(AppConfig2.recentTopics.size());
			// With no recent topics, the footer is set to state 3 and an empty adapter is
			// installed.
			if(AppConfig2.recentTopics.isEmpty()){
				setFooterState(3);
				ItemAdapter adapter = new ItemAdapter(this.getAppContext(), listView, items);
				listView.setAdapter(adapter);
			}else{
				// Iterates from the end, so the last stored recent topic is shown first.
				for (int i = AppConfig2.recentTopics.size()-1 ; i >= 0 ; i--) {
					ListItem item = new RecentTopicItem(this, AppConfig2.recentTopics.get(i));
					items.add(item);
				}
				ItemAdapter adapter = new ItemAdapter(this.getAppContext(), listView, items);
				listView.setAdapter(adapter);
				listView.setOnScrollListener(new AbsListView.OnScrollListener(){

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// The footer switches to state 2 once the last visible position reaches
						// the count of recent topics, one past the last topic row; otherwise it is
						// 0.
						if(listView.getLastVisiblePosition() >= AppConfig2.recentTopics.size()){
							setFooterState(2);
						}else{
							setFooterState(0);
						}
					}					
				}
				);
			}
		} else if (this.listType == 2) {
			loadFavoriteTopics();
		}
		else if (this.listType == 1) {
			loadTopicsByPage();
		}
	}
	
	/***
	 * 载入话题列表 分页
	 */
	public void loadTopicsByPage() {
		// Page and row count come from the paging base class; a load timestamp is sent as well.
		int pageNumber = getRows();
		int page = getCurrentPage();
		showLoading();
		String userId = LoginManager.getLoginUser().userId;
		long timestamp = getLoadTimestamp();
		int request = TopicApi.getUserTopics( userId, page, pageNumber, timestamp, createTopicListener(page, pageNumber));
		this.addRequestTag(request);
	}

	public void loadFavoriteTopics() {
		int page = getCurrentPage();
		int pageNumber = getRows();
		showLoading();
		String userId = LoginManager.getLoginUser().userId;
		// Same listener as loadTopicsByPage; the cast holds because createTopicListener returns a
		// KTNetRequestAdapter.
		int request = AccountApi.listTopicFavorites(userId, page, pageNumber, (KTNetRequestAdapter) createTopicListener(page, pageNumber));
		addRequestTag(request);
	}

	public KTNetRequestListener createTopicListener(final int page, final int pageSize) {

		return new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean successful, Object object, Object data) {
				hideLoading();
				ListResponseSpec response = null;
				if (successful) {
					response = (ListResponseSpec) object;
					// On success the models go to updateItems along with the page they were
					// requested for.
					ArrayList<JsonModel> models = response.getItems();
					updateItems(models, page);
					showContent();
				} else {
					PageUtils.showErrorToast(data);
					hideContent();
				}
				// A failed request passes a null response and isReload true to onDataLoaded.
				onDataLoaded(response, !successful, pageSize);
			}
		};
	}
	

	@Override
	public ListItem createItem(JsonModel model) {
		ListItem item = null;
		// Type 1 wraps Topic models and type 2 wraps Draft models; other types produce no row.
		if (this.listType == 1) {
			item = new RecentTopicItem(this, (Topic) model);
		} else if (this.listType == 2){
			item = new RecentTopicItem(this, (Draft)model);
		}
		return item;
	}

	@Override
	public void onItemAction(ListItem item, int command, Object userData) {
		final Object obj = userData;
		switch (command) {
		case 1:
			// Own and favorite topics are checked first: null stops here, and a removed topic
			// shows a toast and stops; recent topics skip these checks.
			if(this.listType == 1 || this.listType == 2 ){
				Topic topic = (Topic) userData;
				if(topic == null){
					break;
				}
				if(topic.isRemoved()) {
					ToastUtil.showToast(R.string.kt_content_already_removed);
					break;
				}
			}
			
			KTChatMessage message = new KTChatMessage();
			message.media = new MediaLink();
			((MediaLink)message.media).setTopic(obj);
			KTChat.postNotification("kt.chat.select.topic.finish", 0, 0, message);
			// Pops this page from the container set in the constructor.
			this.getContainer().popPage(this.getAppContext(), null, null);
			break;
		case 2:
			User user = (User)userData;
			if (user != null) {
				// Opens only when the user's userId is non-empty.
				if (!TextUtils.isEmpty(user.userId)) {
					PageUtils.openTopicById(this, user.userId);
				}
			}
			break;
		default:
			break;
		}
	}

    @Override
    public void onBackPressed() {
        // Stops loading and resets paging without calling the base back handling.
        this.stopLoader();
        this.resetLoadState();
    }

    @Override
    public int[] getFooterCounts() {
	// Two string ids for the footers: no more topics, and no topics yet.
	int[] res = { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
	return res;
    }

    @Override
    public void onDestroy(Context c) {
	items = null;
	super.onDestroy(c);
    }

}
