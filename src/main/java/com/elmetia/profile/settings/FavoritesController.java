/*
 * Shows a paged list of the topics favorited by the user with userId. loadFavorites fetches the
 * current page through AccountApi.listTopicFavorites and turns each entry into a TopicItemAdapter
 * row. The first page replaces the list and later pages are appended to it. Row actions open a
 * topic or, for the logged-in owner, show a menu to unfavorite it. A "kt.unfavoritedtopic"
 * notification removes the matching topic from the adapter.
 */
package com.elmetia.profile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.adapter.TopicItemAdapter;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Topic;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicActions;
import com.elmetia.social.action.TopicPage;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesController extends PagedListPanel implements ItemActionListener {

    /**
     * Rows currently held for the list; set by the first page and extended by later pages in
     * updateItems.
     */
    public ArrayList<ListItem> items;
    public String userId;
    /**
     * True only when the intent carries "is_myprofile" as true; a null intent or a missing extra
     * gives false. It selects the page name in configurePage.
     */
    public boolean isMyProfile;
    public FavoritesController(Context context, Intent params, String userId) {
        super(context, params, null);
        this.userId = userId;
        isMyProfile = (params != null && params.getBooleanExtra("is_myprofile", false));
    }

    @Override
    public void configurePage(BasePage.PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_liker_layout;
        options.priority = 1;
        options.name = isMyProfile ? "my_favorited_topics" : "user_favorated_topics";
    }

    @Override
    public String[] getEventNames() {
        return new String[]{
                "kt.unfavoritedtopic",
        };
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        listView = (ListView) view.findViewById(R.id.lanvotec_topic_listview);
        Activity activity = (Activity) getAppContext();
        // An adapter with no items is attached before binding and the first load, so the list view
        // already has an ItemAdapter when results arrive.
        ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, null);
        listView.setAdapter(adapter);
        bindListView(listView);
        onReload();
        showFooter();
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.title = AppContext.getContext().getString(R.string.kt_favorite);
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onDestroy(Context context) {
        items = null;
        super.onDestroy(context);
    }

    @Override
    public void onReload() {
        loadFavorites();
    }

    public void loadFavorites() {
        Context context = getAppContext();
        final int page = getCurrentPage();
        final int pageSize = getRows();
        int token = AccountApi.listTopicFavorites(userId, page, pageSize, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                // A response arriving after the page is destroyed is dropped, so no views are
                // touched once the page is gone.
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                getRefreshView().onRefreshComplete();
                // Stays null on failure, and onDataLoaded receives it that way together with the
                // error flag.
                ListResponseSpec favorites = null;
                if (success) {
                    favorites = (ListResponseSpec) successObj;
                    // This local list hides the field of the same name; the field only changes in
                    // updateItems.
                    ArrayList<JsonModel> items = favorites.getItems();
                    ArrayList<ListItem> listItems = buildItems(items);
                    updateItems(listItems, page);
                    if (isFirstPage(page)) {
                    }
                    showContent();
                } else {
                    // On failure the error is shown and the content hidden, while the rows already
                    // loaded stay in items.
                    PageUtils.showErrorToast(failureObj);
                    hideContent();
                }
                // Receives the page size so it can judge, from the number of returned items,
                // whether more pages may follow.
                onDataLoaded(favorites, !success, pageSize);
            }
        });
        addRequestTag(token);
    }

    public ArrayList<ListItem> buildItems(ArrayList<JsonModel> favorites) {
        // A null list yields an empty result, so a page with no favorites still updates the
        // adapter with zero rows.
        int count = favorites == null ? 0 : favorites.size();
        ArrayList<ListItem> listItems = new ArrayList<ListItem>();
        for (int i=0; i < count; i++) {
            // Each entry is cast to Topic; an entry of any other type would throw
            // ClassCastException.
            TopicItemAdapter model = new TopicItemAdapter(this, (Topic) favorites.get(i));
            listItems.add(model);
        }
        return listItems;
    }

    public void updateItems(ArrayList<ListItem> items, int page) {
        ListView listView = (ListView) getRootView().findViewById(R.id.lanvotec_topic_listview);
        // The first page replaces the held items and installs a new adapter. Later pages are
        // appended to the held items, which are passed to the existing adapter.
        if (isFirstPage(page)) {
            this.items = items;
            listView.setAdapter(new ItemAdapter(getAppContext(), listView, this.items));
        } else {
            ItemAdapter adapter = ItemAdapter.from(listView);
            // Requires items to be non-null, which holds only after a first-page load has run.
            this.items.addAll(items);
            adapter.setItems(this.items);
            adapter.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Load state is reset after the back navigation, so the next reload starts from its
        // initial paging state.
        resetLoadState();
    }

    @Override
    public void onItemAction(ListItem item, int actionId, final Object data) {
        switch (actionId) {
            // Action 1 opens the topic in a new TopicPage, or shows a toast instead when the topic
            // has been removed.
            case 1: {
                Topic topic = (Topic)data;
                if (topic != null) {
                    if (topic.isRemoved()) {
                        ToastUtil.showToast(R.string.kt_content_already_removed);
                        break;
                    }
                    HashMap<String, Object> base = new HashMap<String, Object>();
                    base.put("mode", topic);
                    TopicPage page = new TopicPage(AppContext.getContext(), null, base);
                    pushPage(getAppContext(), page);
                }
                break;
            }
            // Action 2 passes the raw data to PageUtils.openTopicModel without a type check.
            case 2: {
                PageUtils.openTopicModel(this, data);
                break;
            }
            case 3: {
                // The unfavorite menu is offered only when the viewer is logged in and owns the
                // list being shown; otherwise action 3 does nothing.
                if (LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(userId)) {
                    PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
                    params.menuResId = R.menu.lanvotec_menu_favorited;
                    params.callback = new MenuPopupWindow.MenuItemListener() {

                        @Override
                        public void onItemClick(MenuPopupWindow menu, MenuItem item) {
                            // Any menu item unfavorites the topic captured from the action's data,
                            // with this page as the listener.
                            TopicActions.unfavoriteTopic(getAppContext(), (Topic)data, FavoritesController.this);
                        }

                        @Override
                        public void onCancel(MenuPopupWindow menu) {
                        }
                    };
                    ListView listView = (ListView) getRootView().findViewById(R.id.lanvotec_topic_listview);
                    preparePopupParams(params);
                    PopupMenuHelper.showListItemMenu(getAppContext(), listView, item, params);
                }
                break;
            }
        }
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{R.id.lanvotec_topic_listview};
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.matchesName("kt.unfavoritedtopic")) {
            // The notification object is cast to Topic and removed from the list view's adapter,
            // so the row disappears without reloading the list.
            Topic topic = (Topic) notification.obj;
            ListView lv = (ListView) getRootView().findViewById(R.id.lanvotec_topic_listview);
            ItemAdapter adapter = ItemAdapter.from(lv);
            adapter.removeItem(topic);
            adapter.refresh();
        }
    }

    @Override
    public int[] getFooterCounts() {
        return new int[]{R.string.kt_no_more_topic, R.string.kt_no_topic_yet};
    }
}
