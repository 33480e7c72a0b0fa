/*
 * Shows a paged list of the users who follow a given user, on top of PagedListPanel. The
 * constructor works out which user to show. onViewCreated binds the list with an empty ItemAdapter
 * and starts the first load through onReload, and loadFollowers asks AccountApi for one page at a
 * time using the panel's current page and row count. Each returned model becomes a
 * FollowingAdapter row in createItem, and row taps come back through onItemAction to toggle
 * following or to open that user's profile. Follow and unfollow events redraw the existing rows in
 * place.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.FollowingAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This page shows a user's followers.
 *
 */
public class FansPage extends PagedListPanel implements ItemActionListener {

    /**
     * User whose followers are listed; set once in the constructor and cleared in onDestroy.
     */
    public User                   user;
    public ArrayList<ListItem>    items;
    /**
     * Read from the intent's "is_myprofile" flag; it picks the page name, the second footer string
     * and the mode handed to each row.
     */
    public boolean                myProfile;
    public PullRefreshView        refreshView;

    public FansPage(Context context, Intent intent, HashMap<String, Object> options) {
        super(context, intent, options);
        // The user may arrive directly in the options under the "mode" key; only when it is absent
        // is it resolved below.
        this.user = (User) options.get("mode");
        this.myProfile = intent.getBooleanExtra("is_myprofile", false);
        if (this.user == null) {
            if (this.myProfile) {
                this.user = LoginManager.getLoginUser();
            } else {
                // For another user's profile, the first entry of the "page-params" string list is
                // used as the user id and wrapped in a bare User that carries only that id, so the
                // intent must carry that list with at least one entry.
                String userId = intent.getStringArrayListExtra("page-params").get(0);
                this.user = new User();
                user.userId = userId;
            }
        }
        // Attaches the page to the container PanelController reports as current at construction
        // time.
        this.setContainer(PanelController.getCurrentContainer());
        // Clears badge 4096 as soon as the page is built, before any data has loaded.
        Badges.setBadge(4096, false);
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_following_layout;
        options.priority = 1;
        // The page name tells the own-profile list apart from another user's list.
        if (this.myProfile) {
            options.name = "my_followers";
        } else {
            options.name = "user_followers";
        }
    }

    @Override
    public String[] getEventNames() {
        // Subscribing to both follow-state events lets handleNotification redraw rows when a
        // follow changes elsewhere.
        return new String[] { "kt.unfollowedtopic", "kt.followedtopic" };
    }

    @Override
    public void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        listView = (ListView) rootView.findViewById(R.id.lanvotec_following_listview);
        refreshView = (PullRefreshView) rootView
                .findViewById(R.id.lanvotec_pull_refresh_viewgroup);
        // bindListView registers the list with the paged panel before the adapter is set and the
        // first load starts.
        bindListView(listView);
        // Starts with no items (null list); rows arrive later through updateItems once a reply
        // comes in.
        ItemAdapter adapter = new ItemAdapter(this.getAppContext(), listView, null);
        listView.setAdapter(adapter);
        // The first page is requested as soon as the views exist.
        onReload();
    }

    @Override
    public View createTitleBar(Context context) {
        PageParams params = new PageParams();
        params.showBack = true;
        params.title = AppContext.getContext().getString(R.string.kt_followers);
        return PageBuilder.createTitleBar(this.getAppContext(), this, params);

    }

    @Override
    public void onReload() {
        // Both the first load and later reloads go through loadFollowers.
        loadFollowers();
    }

    public void loadFollowers() {
        // Page and size are captured as finals so the callback files the reply under the page that
        // was requested, even if the panel's paging state moves while the request is in flight.
        final int page = getCurrentPage();
        final int pageSize = getRows();
        showLoading();
        int req = AccountApi.listFollowers(user.userId, page, pageSize,
                new KTNetRequestAdapter() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean isOk,
                            Object successObject, Object errorObject) {
                        // A reply that lands after the page is destroyed is dropped, because by
                        // then user and the item list have been cleared.
                        if (isDestroyed()) {
                            return;
                        }
                        hideLoading();
                        // The pull-to-refresh spinner is stopped on success and failure alike.
                        getRefreshView().onRefreshComplete();
                        ListResponseSpec entity = null;
                        if (isOk) {
                            entity = (ListResponseSpec) successObject;
                            ArrayList<JsonModel> users = entity.getItems();
                            // updateItems receives the raw models together with the page they were
                            // requested for.
                            updateItems(users, page);
                            showContent();
                        } else {

                            PageUtils.showErrorToast(errorObject);
                            hideContent();
                        }
                        // Reached on both paths; on failure entity is still null and the error
                        // flag is true.
                        onDataLoaded(entity, !isOk, pageSize);
                    }

                });
        // The request id is registered with the panel so the request is tied to this page.
        addRequestTag(req);
    }

    @Override
    public ListItem createItem(JsonModel model) {
        // Rows are FollowingAdapter instances with the last flag false, where FollowingPage passes
        // true.
        return new FollowingAdapter((User) model, this, this.myProfile, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Load state is reset after the base class has handled back.
        resetLoadState();
    }

    @Override
    public void onItemAction(ListItem item, int actionType, Object param) {
        // Action codes come from the rows: 4001 toggles following the given user and 4002 opens
        // that user's profile; any other code is ignored.
        switch (actionType) {
            case 4001: {
                User userInfo = (User) param;
                if (userInfo != null) {
                    // A null user in params does nothing.
                    PageUtils.toggleFollow(userInfo, this);
                }
            }
                break;
            case 4002: {
                User follower = (User) param;
                if (follower != null && follower instanceof User) {
                    User topicUser = follower;
                    Context context = AppContext.getContext();
                    HashMap<String, Object> modes = new HashMap<String, Object>();
                    modes.put("mode", topicUser);
                    Intent intent = new Intent();
                    // The tapped user is handed to the profile page under the "mode" key, with an
                    // empty intent.
                    UserProfilePage profile = new UserProfilePage(context, intent, modes);
                    this.pushPage(context, profile);
                }
            }
                break;
        }
    }

    @Override
    public void handleNotification(Notification notification) {
        if (notification.matchesName("kt.followedtopic")
                || notification.matchesName("kt.unfollowedtopic")) {
            // A null adapter, meaning none is attached to the list, skips the redraw.
            ItemAdapter adapter = ItemAdapter.from(listView);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // Only the existing rows are redrawn with the changed follow state; no new request
                // is made.
                adapter.refresh();
            }
        }

    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] { R.id.lanvotec_following_listview };
    }

    @Override
    public int[] getFooterCounts() {
        // The first string is shared by both modes, and the second differs between the own profile
        // and another user's.
        return myProfile ? (new int[] { R.string.kt_no_more_follower, R.string.kt_increase_influence })
                : (new int[] { R.string.kt_no_more_follower, R.string.kt_no_follower });
    }

    @Override
    public void onDestroy(Context context) {
        // References are dropped before the base teardown; a callback still pending returns early
        // on isDestroyed.
        user = null;
        items = null;
        super.onDestroy(context);
    }
}
