/*
 * Drives the topic search screen: on view creation it requests five hot keywords and fills the hot
 * list, hiding that section when the result is empty or the request fails. A submitted query opens
 * TopicSearchPage2 with the text as its first page param. A tap reported with action 4 opens the
 * topic whose id the item carries. Recent searches and recently viewed topics come from AppConfig2
 * lists handed to the RecentSearchPage base together with their limits.
 */
package com.elmetia.social.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.adapter.SearchHotAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.RecentSearchPage;
import com.elmetia.model.ChatMessage;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.SearchCondition;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search page with hot keywords and recent searches
 * 
 */
@TargetApi(5)
public class TopicSearchPage extends RecentSearchPage implements ItemActionListener{
    
    public TextView            hotLabel;
	public ArrayList<ListItem> searchItems;
	public ListView            hotGridView;
    ListView        searchListView;
    ItemAdapter      searchAdapter;

	public TopicSearchPage(Context context, Intent params, HashMap<String, Object> args) {
		super(context, params, args);
		// The fields point at the shared AppConfig2 lists themselves, so every instance of this
		// page works on the same recent entries.
		recentSearches = AppConfig2.recentTopicSearches;
        recentViewed = AppConfig2.recentTopics;
        recentViewedLimit = 15;
        recentSearchLimit = 5;
        sourceType = 0;
	}
	
	@Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_search_layout;
        options.name = "topic_search";
    }
	
	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		this.hotLabel = (TextView) view.findViewById(R.id.lanvotec_search_hot);
		hotGridView = (ListView) view.findViewById(R.id.lanvotec_search_hot_gridview);
		
		searchListView = (ListView) this.getRootView().findViewById(R.id.lanvotec_topic_search_listview);
		// The adapter starts with no items but is attached now, so the list view has one before
		// any search.
		this.searchAdapter = new ItemAdapter(context, searchListView, null);
		searchListView.setAdapter(searchAdapter);
		
		// Loading stays up until loadHotTopics' callback, which hides it and shows the content on
		// both success and failure.
		showLoading();
		
		loadHotTopics();
	}

    @Override
    public void submitSearch(String input, Object source){
    	Intent intent = new Intent();
    	ArrayList<String> aList = new ArrayList<String>();
    	// The query becomes the first and only "page-params" entry, the key the other pages here
    	// read their first argument from.
    	aList.add(input);
    	intent.putExtra("page-params", aList);
        TopicSearchPage2 page = new TopicSearchPage2(AppContext.getContext(), intent, null);
        this.pushPage(AppContext.getContext(), page);
    }
    
    public void loadHotTopics(){
    	KTNetRequestAdapter requestCallback = new KTNetRequestAdapter() {
    		
			@Override
    		public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object errorCode) {
    			hideLoading();
    			showContent();
    			if (success) {
                    ListResponseSpec response = (ListResponseSpec)result;
                    ArrayList<JsonModel> list = response.getItems();
                    showSearchResults(list);
    			}
    			else {
    				showSearchResults((ArrayList<JsonModel>)null);
    			}
    		}
    	};
    	
    	// Asks for five keywords, and the returned tag is registered with this page.
    	int requesting = TopicApi.getHotKeywords(5, requestCallback);
    	addRequestTag(requesting);
    }
    
	@Override
	public void onDestroy(Context context) {
		searchItems = null;
		// The hot list's adapter is dropped and its reference cleared before the superclass
		// teardown; the null check covers destruction before onViewCreated.
		if (hotGridView != null) {
			hotGridView.setAdapter(null);
			hotGridView = null;
		}
		
		super.onDestroy(context);
	}
	
	@Override
	public void onItemAction(ListItem item, int action, Object data) {
	    // The superclass handles its own actions first; action 4 carries a ChatMessage whose id
	    // string is parsed to a topic id, throwing NumberFormatException if it is not numeric.
	    super.onItemAction(item, action, data);
	    switch (action) {
            case 4: {
                ChatMessage searchItem = (ChatMessage) data;
                HashMap<String, Object> args = new HashMap<String, Object>();
                Topic topic = new Topic();
                topic.topicId = Long.parseLong(searchItem.id);
                // TopicPage receives a Topic that holds only the id, under the "mode" key.
                args.put("mode", topic);
                TopicPage page = new TopicPage(this.getAppContext(), null, args);
                this.presentPage(page);
            }
                break;
            default:
                break;
        }
	}
	
	public void showSearchResults(ArrayList<JsonModel> items) {
		ArrayList<ListItem> aList = null;
		if (items != null && !items.isEmpty()) {
			int count = items == null ? 0 : items.size();
			if (count > 0) {
				String title;
				aList = new ArrayList<ListItem>();
				for (int i = 0; i < count; ++i) {
					// Every item must be a SearchCondition, and its keyword becomes a hot row
					// built with 1 as the third argument.
					SearchCondition condition = (SearchCondition) items.get(i);
					title = condition.keyword;

					SearchHotAdapter searchItem = new SearchHotAdapter(this, title, 1);
					aList.add(searchItem);
				}
			}
			else {
				aList = null;
			}

	        ItemAdapter adapter = new ItemAdapter(getAppContext(), hotGridView, aList);
	        hotGridView.setAdapter(adapter);
		} else {
			// A null or empty result, such as after a failed request, hides both the hot label and
			// its list.
			this.hotLabel.setVisibility(View.GONE);
			this.hotGridView.setVisibility(View.GONE);
		}
	}

}
