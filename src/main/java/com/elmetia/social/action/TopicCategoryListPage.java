/*
 * Shows the topic list for one category, or all topics when categoryId is 0, fetching pages
 * through TopicApi.getTopicListByCategory. It takes its starting category from the first page
 * param. It switches category and refreshes when a "kt.selectedcategory" notification arrives. Its
 * page name follows the global display mode, and it builds its own title bar only when not
 * embedded.
 */
package com.elmetia.social.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.core.RuntimeSettings;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.model.GameConfig;
import com.elmetia.model.GameConfig.Category;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class TopicCategoryListPage extends TopicListController implements ItemActionListener {

    public TopicCategoryListPage(Context context, Intent params, HashMap<String, Object> args) {
        super(context, params, args);
        if (params != null) {
            ArrayList<String> idParams = params.getStringArrayListExtra("page-params");
            if (idParams != null && idParams.size() > 0) {
                if (!TextUtils.isEmpty(idParams.get(0))) {
                    // A non-numeric first param makes parseInt throw NumberFormatException, and an
                    // unknown id is reset to 0 just below.
                    this.categoryId = Integer.parseInt(idParams.get(0));
                }
            }
        }
        if (this.categoryId != 0) {
            Category category = GameConfig.findTopicCategory(this.categoryId);
            if (category == null) {
                this.categoryId = 0;
            }
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        // Mode 1 selects the "simple_topic_list" name, and any other mode uses "topics".
        options.name = RuntimeSettings.topicListDisplayMode == 1 ? "simple_topic_list" : "topics";
    }

    @Override
    public View createTitleBar(Context context) {
        // When the page is embedded, no title bar is built and null is returned.
        if (getPageConfig().embedded == false) {
            PageParams params = new PageParams();
            if (this.categoryId != 0) {
                Category category = GameConfig.findTopicCategory(this.categoryId);
                params.title = category.categoryName;
            }
            else {
                params.title = context.getString(R.string.kt_all_topics);
            }
            params.showBack = true;

            return PageBuilder.createTitleBar(context, this, params);
        }
        return null;
    }

    @Override
    public String[] getEventNames() {
        // Adds "kt.selectedcategory" to the superclass's event names, so handleNotification below
        // receives the category choice.
        String[] names = ToastUtil.mergeArrays(super.getEventNames(), new String[] { "kt.selectedcategory" });
        return names;
    }

    @Override
    public int requestTopics(int categoryId, int pageNo, int pageSize, RequestOptions options, KTNetRequestAdapter requestCallback) {
        // The category id, paging values, options and callback are passed through unchanged.
        return TopicApi.getTopicListByCategory(categoryId, pageNo, pageSize, options, requestCallback);
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if ("kt.selectedcategory".equals(notification.name)) {
            // arg1 holds the id chosen in CommunityTopicListPage's category menu, where 0 means
            // all categories.
            categoryId = notification.arg1;
            refresh(getAppContext());
        }
    }
}
