/*
 * Shows a paged list of users who liked content of a given user, with each row a LikerAdapter.
 * Unlike the follow lists, it builds and places its rows itself: loadLikes requests a page from
 * AccountApi.listLikers, createItems wraps each model, and showItems either replaces the adapter
 * for the first page or appends to it. For the own profile, the server time from each successful
 * reply is stored in preferences under a per-user key, and that stored value is passed to every
 * row built afterwards. Row actions open a topic model, a topic list or a reply page, depending on
 * the action code and the liked content's type.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTPreferences;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.LikerAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.social.action.SubReplyPage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of likes a user has received.
 * 
 */
public class TopicsPage extends PagedListPanel implements ItemActionListener {
    public User                  user;
    public boolean               myProfile;
    /**
     * Static, so every TopicsPage instance shares it; each constructor resets it, and its value is
     * passed unchanged to listLikers.
     */
    public static String         lastId;
    /**
     * Replaced on every first-page reply; later pages append to this same instance.
     */
    public ItemAdapter           adapter;
    public ArrayList<ListItem>   items;

    public TopicsPage(Context context, Intent intent, HashMap<String, Object> options) {
        super(context, intent, options);
        this.user = (User) options.get("mode");
        this.myProfile = intent.getBooleanExtra("is_myprofile", false);
        if (user == null) {
            if (myProfile) {
                user = LoginManager.getLoginUser();
            } else {
                // Without a "mode" user or the own-profile flag, the first "page-params" entry is
                // used as the user id of a bare User.
                String userId = intent.getStringArrayListExtra("page-params").get(0);
                this.user = new User();
                user.userId = userId;
            }
        }
        // Resetting the shared field here affects any other live instance as well.
        lastId = "";
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_liker_layout;
        options.priority = 1;
        // The page name depends on whether this is the own profile.
        options.name = myProfile ? "my_received_likes"
                : "user_receied_likes";
    }

    @Override
    public void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        listView = (ListView) rootView.findViewById(R.id.lanvotec_topic_listview);
        bindListView(listView);

        // Placeholder with no items; showItems swaps in a new adapter when the first page arrives.
        ItemAdapter listAdapter = new ItemAdapter(this.getAppContext(), listView, null);

        listView.setAdapter(listAdapter);

        // The loading indicator is shown after the request has been started; hideLoading runs in
        // the callback.
        onReload();
        this.showLoading();

    }

    @Override
    public View createTitleBar(Context context) {
        PageParams params = new PageParams();
        params.showBack = true;
        if (myProfile) {
            params.title = AppContext.getContext().getString(R.string.kt_likes);
        } else {
            params.title = AppContext.getContext().getString(R.string.kt_likes);
        }
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onDestroy(Context context) {
        // Only the own profile clears badge 16, and it does so when the page is destroyed rather
        // than when it is built.
        if (myProfile) {
            Badges.setBadge(16, false);
        }
        user = null;
        items = null;
        super.onDestroy(context);
    }

    @Override
    public void onReload() {
        loadLikes();
    }

    public void loadLikes() {
        getAppContext();
        final int page = getCurrentPage();
        final int pageSize = getRows();
        // The request carries the shared lastId along with page and size.
        int req = AccountApi.listLikers(user.userId, lastId, page, pageSize,
                new KTNetRequestAdapter() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean isOk,
                            Object successObject, Object errorObject) {
                        // Replies that arrive after destruction are dropped, because user is null
                        // by then.
                        if (isDestroyed()) {
                            return;
                        }
                        hideLoading();
                        getRefreshView().onRefreshComplete();
                        ListResponseSpec entity = null;

                        if (isOk) {
                            entity = (ListResponseSpec) successObject;
                            ArrayList<JsonModel> users = entity.getItems();
                            // Rows are built here in one pass, so the stored timestamp is read
                            // once per reply.
                            ArrayList<ListItem> items = createItems(users);
                            showItems(items, page);
                            if (myProfile) {
                                // The time is stored after createItems has run, so this reply's
                                // rows were built with the value stored by the previous reply. For
                                // example, a first visit builds rows with 0 and then stores this
                                // reply's time for the next load.
                                SharedPreferences.Editor pref = KTPreferences
                                        .getEditor(getAppContext());
                                pref.putLong("kt_query_user_likes" + user.userId,
                                        entity.time);
                                // The edit is committed through KTPreferences once the key is set.
                                KTPreferences.commit(pref);
                            }
                            showContent();
                        } else {
                            PageUtils.showErrorToast(errorObject);
                            hideContent();
                        }
                        // Reached on both paths; on failure entity is null and the error flag is
                        // true.
                        onDataLoaded(entity, !isOk, pageSize);
                    }

                });
        addRequestTag(req);
    }

    public ArrayList<ListItem> createItems(ArrayList<JsonModel> users) {
        // A null list gives an empty result rather than an error.
        int count = users == null ? 0 : users.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        long spfValue = 0;
        if (myProfile) {
            // Reads 0 when nothing has been stored yet; for another user's profile every row gets
            // 0.
            spfValue = KTPreferences.getPreferences(this.getAppContext()).getLong(
                    "kt_query_user_likes" + LoginManager.getLoginUser().userId, 0);
        }
        for (int index = 0; index < count; index++) {
            // Each model is cast to User, so the list must hold only User instances.
            ListItem item = new LikerAdapter((User) users.get(index), this, spfValue, myProfile);
            items.add(item);
        }
        return items;
    }

    public void showItems(ArrayList<ListItem> items, int page) {
        // The list is looked up from the root view on each call rather than taken from the
        // listView field.
        ListView view = (ListView) getRootView().findViewById(R.id.lanvotec_topic_listview);

        // The first page replaces both the item list and the adapter, dropping earlier rows; later
        // pages are appended to the existing adapter, which is then refreshed.
        if (isFirstPage(page)) {
            this.items = items;
            adapter = new ItemAdapter(getAppContext(), view, this.items);
            view.setAdapter(adapter);
        } else {
            adapter.addItems(items);
            adapter.refresh();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        resetLoadState();
    }

    @Override
    public void onItemAction(ListItem item, int actionType, Object params) {
        // Code 1 passes params to PageUtils.openTopicModel without checks, and code 2 expects the
        // liker User and routes by its likeContent.type; other codes do nothing.
        switch (actionType) {
            case 1: {
                PageUtils.openTopicModel(this, params);
            }
                break;
            case 2: {
                User topicUser = (User) params;
                if (topicUser != null && topicUser.likeContent != null
                        && !TextUtils.isEmpty(topicUser.likeContent.type)) {
                    // Type "topic" opens the topic list for the liked topic; "reply" opens a
                    // SubReplyPage only when the reply exists and isNormal; any other type is
                    // ignored.
                    boolean flag = topicUser.likeContent.type.equals("topic");
                    if (flag) {
                        Context context = this.getAppContext();
                        PageUtils.openTopicList(context, this, topicUser.likeContent.topic);
                        return;
                    } else {
                        if (topicUser.likeContent.type.equals("reply")) {
                            if (topicUser.likeContent.reply != null
                                    && topicUser.likeContent.reply.isNormal()) {
                                // The map is sized for its single "mode" entry, and SubReplyPage
                                // is built with a null intent.
                                HashMap<String, Object> options = new HashMap<String, Object>(1);
                                options.put("mode", topicUser.likeContent.reply);
                                SubReplyPage replyList = new SubReplyPage(getAppContext(), null,
                                        options);
                                this.pushPage(getAppContext(), replyList);
                            }
                        }
                    }

                }

            }
                break;
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] { R.id.lanvotec_topic_listview };
    }

    @Override
    public int[] getFooterCounts() {
        // The same pair of footer strings is used for every user.
        return new int[] { R.string.kt_no_more_like, R.string.kt_no_like_yet };
    }

}
