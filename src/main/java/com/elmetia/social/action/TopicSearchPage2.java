/*
 * Shows topic search results on top of TopicListPage. The query comes from the first "page-params"
 * extra, is saved to the recent topic searches, and is sent to TopicApi.searchTopics on each load.
 * The title bar's search field updates query as the user types and asks PageUtils.searchRequest
 * for suggestions. Picking a suggestion or pressing the search key restarts the load with
 * releaseViews, showLoading, stopLoader and onReload. A header row above the list shows the result
 * total from each successful, non-empty response.
 */
package com.elmetia.social.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.SearchSuggestion;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.HashMap;
import java.util.List;

/**
 * 话题搜索列表界面
 */
@TargetApi(5)
public class TopicSearchPage2 extends TopicListPage implements ItemActionListener {
    public static int               searchCount = 0;

    public String                   query;

    public TextView                 countView;

    /**
     * Set while a picked suggestion is written into the field. s.replace re-enters
     * afterTextChanged, which sees true, skips a new suggestion request and clears the flag.
     */
    public boolean                  suppressSearch;

    /**
     * The intent must carry a string list extra "page-params" with at least one element; element 0
     * becomes the query and is saved as a recent search, passing 5.
     */
    public TopicSearchPage2(Context androidContext, Intent intent, HashMap<String, Object> params) {
        super(androidContext, intent, params);

        List<String> data = intent.getStringArrayListExtra("page-params");
        this.query = data.get(0);

        SearchSuggestion item = new SearchSuggestion();
        item.keyword = this.query;
        ToastUtil.addRecentItem(item, AppConfig2.recentTopicSearches, 5);
    }

    @Override
    public void configurePage(BasePage.PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_topic_layout;
        options.priority = 0;
        options.name = "topic_search_result";
    }

    @Override
    public View createView(Context androidContext) {
        // Casts the app context, so the page has to run inside an Activity.
        Activity activity = (Activity) getAppContext();
        View layout = super.createView(androidContext);
        listView = (ListView) layout.findViewById(R.id.lanvotec_topic_listview);

        // 搜索结果数量显示在列表首部
        LayoutInflater inflater = activity.getLayoutInflater();
        // The count view sits in a list header, so it scrolls with the results and takes up list
        // row positions.
        View headerView = inflater.inflate(R.layout.kt_search_count, null);
        countView = (TextView) headerView.findViewById(R.id.kt_count);
        listView.addHeaderView(headerView);
        PageUtils.attachScrollClearFocus(listView);
        return layout;
    }

    @Override
    public View createTitleBar(Context androidContext) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.searchText = query;
        params.leftHidden = true;
        params.searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // query keeps the trimmed text, or "" when the field is empty, while the
                // suggestion request below gets the raw text.
                String society = s.toString();
                if (!TextUtils.isEmpty(society)) {
                    query = society.trim();
                } else {
                    query = "";
                }

                if(!suppressSearch)
                PageUtils.searchRequest(society, TopicSearchPage2.this, 0, getTitleBar(), new MenuPopupWindow.MenuItemListener() {
                    @Override
                    public void onItemClick(MenuPopupWindow menu, MenuItem item) {
                        suppressSearch = true;
                        String label = (String) item.getTitle();
                        // Swaps the first query.length() characters of the field for the chosen
                        // label before query takes the label.
                        s.replace(0, query.length(), label);
                        query = label;
                        // Uses the same reload sequence as the search key, so picking a suggestion
                        // runs a fresh search at once.
                        if (!TextUtils.isEmpty(query)) {
                            releaseViews();
                            showLoading();
                            SearchSuggestion suggestion = new SearchSuggestion();
                            suggestion.keyword = query;
                            ToastUtil.addRecentItem(suggestion, AppConfig2.recentTopicSearches, 5);
                            stopLoader();
                            onReload();
                        }
                    }
                    
                    @Override
                    public void onCancel(MenuPopupWindow menu) {
                        
                    }
                });

                suppressSearch = false;
            }
        };
        params.searchClickListener = new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                
            }
            
        };
        params.searchActionListener = new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                // Only the IME search action starts a reload. Returning false lets the editor go
                // on with its default handling.
                case EditorInfo.IME_ACTION_SEARCH:
                    if (!TextUtils.isEmpty(query)) {
                        releaseViews();
                        showLoading();
                        SearchSuggestion item = new SearchSuggestion();
                        item.keyword = query;
                        ToastUtil.addRecentItem(item, AppConfig2.recentTopicSearches, 5);
                        // stopLoader runs before onReload so a load still under way for the old
                        // query is stopped first.
                        stopLoader();
                        onReload();
                    }
                    break;
                }
                return false;
            }
        };
        return PageBuilder.createTitleBar(androidContext, this, params);
    }

    @Override
    public int requestTopics(int pageType, int offSet, int limit, RequestOptions ro, KTNetRequestAdapter adapter) {
        int requestId;
        if (TextUtils.isEmpty(query)) {
            getRefreshView().onRefreshComplete();
            requestId = 0;
        } else {
            // Paging offset and limit pass straight through, along with the page's load timestamp.
            requestId = TopicApi.searchTopics(pageType, query, offSet, limit, getLoadTimestamp(), adapter);
        }
        return requestId;
    }

    @Override
    public void onRequestComplete(KTNetRequest req, boolean succeeded, Object result, Object userData) {

        if (succeeded) {
            ListResponseSpec resp = (ListResponseSpec) result;
            if (resp != null) {
                // The header shows resp.total, formatted into kt_topic_count, only when the
                // response has items; an empty or failed response hides it, and a null result
                // leaves it unchanged.
                if (!resp.getItems().isEmpty()) {
                    countView.setVisibility(View.VISIBLE);
                    String countString = getAppContext().getString(R.string.kt_topic_count);
                    countView.setText(ToastUtil.format(countString, new Object[] { resp.total }));
                } else {
                    countView.setVisibility(View.GONE);
                }
            }
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isTransparent() {
        return false;
    }
}
