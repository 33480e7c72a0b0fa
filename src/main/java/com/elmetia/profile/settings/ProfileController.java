/*
 * Shows the logged-in user's own profile: a header card bound from the User and a list of menu
 * entries carrying count badges and new-item flags. initProfileList builds the header and the
 * list, then starts loadProfile, which fetches the user from AccountApi, replaces the login user,
 * writes counts into the badges and rebinds the header. Notifications requested in getEventNames
 * rebind parts of the header, refetch the profile, adjust counts locally, or, on a login change,
 * post message 1 so that handleMessage rebuilds the whole page. Item clicks arrive in
 * onItemAction, keyed by numeric ids.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.lanvotec.net.HttpCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppConfig;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ListItemData;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.userprofile.item.ProfileListItem;
import com.elmetia.publish.DraftHelper;
import com.elmetia.publish.DraftTopic;
import com.elmetia.social.action.DraftListController;
import com.elmetia.social.action.FollowingUsersController;
import com.elmetia.social.action.ReplyPage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

public class ProfileController extends PagedListPanel implements ItemActionListener, Observer {

    /**
     * Cleared each time loadProfile sends a request, and set on back press just before the reload
     * it triggers.
     */
    public boolean reloadPending;
    /**
     * Kept so that a rebuild can remove the old header before inflating a new one, and so that
     * notifications can rebind the card later.
     */
    public View headerView;

    public ProfileController(Context ctx, Intent intent, HashMap<String, Object> params) {
        super(ctx, intent, params);
    }

    @Override
    public void configurePage(PageOptions po) {
        super.configurePage(po);
        po.layoutId = R.layout.lanvotec_user_profile_layout;
        po.name = "my_profile";
    }

    @Override
    public String[] getEventNames() {
        List<String> eventNames = new ArrayList<String>();
        if (TextUtils.isEmpty(getProfile().email)) {
            eventNames.add("kt.email.bind.success");
        }
        if (TextUtils.isEmpty(getProfile().phoneNumber)) {
            eventNames.add("kt.phone.bind.success");
        }
        eventNames.add("kt.loginstatus.changed");
        eventNames.add("kt.newmsgstatus.changed");
        eventNames.add("kt.nickname.changed");
        eventNames.add("kt.bio.changed");
        eventNames.add("kt.username.changed");
        eventNames.add("kt.gender.changed");
        eventNames.add("kt.avatar.changed");
        eventNames.add("kt.banner.changed");
        if (AppConfig.communityEnabled) {
            eventNames.add("kt.deletedtopic");
            eventNames.add("kt.deletedreply");
            eventNames.add("kt.favoritedtopic");
            eventNames.add("kt.unfavoritedtopic");
        }
        // Array sized to the list: 8 names when email and phone are both set and community is off,
        // up to 14 when both are empty and community is on.
        String[] a = new String[eventNames.size()];
        eventNames.toArray(a);
        return a;
    }

    @Override
    public void onViewCreated(Context ctx, View view) {
        super.onViewCreated(ctx, view);
        // With no view there is nothing to fill, so neither the loading state nor the list setup
        // runs.
        if (view != null) {
            showLoading();
            initProfileList();
        }
    }

    @Override
    public View createTitleBar(Context ctx) {
        PageParams params = new PageParams();
        return PageBuilder.createTitleBar(getAppContext(), this, params);
    }

    /**
     * Runs on first creation, on reload and on every login-state rebuild, so it has to be
     * repeatable: it swaps the header, recreates the adapter from buildMenuItems, starts a profile
     * load and reapplies the status flags.
     */
    public void initProfileList() {
        View view = getRootView();
        //Init header.
        LayoutInflater inflater = LayoutInflater.from(getAppContext());
        // Without this removal each rebuild would add one more header to the same ListView.
        if (headerView != null && this.listView != null) {
            this.listView.removeHeaderView(headerView);
        }
        headerView = inflater.inflate(R.layout.kt_myprofile_header, null, false);
        this.listView = (ListView) view.findViewById(R.id.kt_list);
        PageUtils.addListHeader(this.listView, headerView);
        this.listView.setFocusable(false);
        // Init list content.
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        List<ListItemData> listItemsData = buildMenuItems();
        for (ListItemData itemData : listItemsData) {
            ProfileListItem item = new ProfileListItem(this, itemData);
            items.add(item);
            boolean showBadges = false;
            // Only the drafts entry (id 9) gets a count here; the topic, reply, favorite and
            // in-review entries get theirs from updateBadges once the profile arrives.
            switch (itemData.id) {
                // drafts entry
                case 9:
                    showBadges = true;
                    break;
            }
            if (showBadges) {
                // Counts every stored draft, whereas onResume recounts only the drafts with status
                // 0.
                int count = DraftHelper.getDrafts().size();
                item.handleEvent(2, count, null);
            }
        }

        ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
        listView.setAdapter(adapter);

        // The load starts after setAdapter, because its callback finds the adapter through
        // ItemAdapter.from(listView) to set the badges.
        loadProfile(false);
        FrameLayout line2 = (FrameLayout) view.findViewById(R.id.kt_influence_points_container);
        line2.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View view) {
                // Opens the influence-points page for the current login user, with is_myprofile
                // set on the intent.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mode", LoginManager.getLoginUser());
                Intent intent = new Intent();
                intent.putExtra("is_myprofile", true);
                InfluencePointsController page = new InfluencePointsController(getAppContext(), intent, params);
                pushPage(getAppContext(), page);
            }
        });
        // Sets the new-item flags on the entries of the adapter just created.
        updateStatusFlags();
    }

    @Override
    public void onResume(Context ctx) {
        super.onResume(ctx);
        DraftHelper.updatePendingStatus(true);
        if (AppConfig.communityEnabled) {
            //Update draft count
            List<DraftTopic> items = DraftHelper.getDrafts();
            int count = 0;
            for (DraftTopic item : items) {
                // Only drafts with status 0 count toward the badge; for example, three drafts with
                // statuses 0, 0 and 1 give a count of 2.
                if (item.status == 0) {
                    count++;
                }
            }
            ItemAdapter adapter = ItemAdapter.from(listView);
            if (adapter != null) {
                // buildMenuItems always creates id 9, so once an adapter exists this lookup finds
                // the drafts entry.
                ListItem draftItem = adapter.findItem(String.valueOf(9));
                draftItem.handleEvent(2, count, null);
                adapter.refresh();
            }
        }
    }

    @Override
    public void onReload() {
        // A reload rebuilds the header and the list, not just the profile data.
        initProfileList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // loadProfile resets this flag to false again as soon as it sends its request.
        reloadPending = true;
        loadProfile(false);
    }

    /**
     * The ids are the keys used by findItem and handleItemAction. The in-review entry (8) exists
     * only when videos are on (ConfigManager), and every lookup of 8 checks the same flag.
     */
    public List<ListItemData> buildMenuItems() {
        ArrayList<ListItemData> list = new ArrayList<ListItemData>();

        ListItemData item = new ListItemData();
        item.id = 1;
        item.extra1 = R.drawable.lanvotec_icon_newstatus;
        item.extra2 = R.string.kt_reply_notify;
        list.add(item);

        item = new ListItemData();
        item.id = 2;
        item.extra1 = R.drawable.lanvotec_icon_topic;
        item.extra2 = R.string.kt_topics;
        list.add(item);

        item = new ListItemData();
        item.id = 3;
        item.extra1 = R.drawable.lanvotec_icon_reply_large;
        item.extra2 = R.string.kt_profile_reply;
        list.add(item);

        item = new ListItemData();
        item.id = 6;
        item.extra1 = R.drawable.lanvotec_icon_favorite_large_selected;
        item.extra2 = R.string.kt_favorite;
        list.add(item);

        item = new ListItemData();
        item.id = 11;
        item.extra1 = R.drawable.lanvotec_icon_recent;
        item.extra2 = R.string.kt_recent_viewed;
        list.add(item);

        if (ConfigManager.isEnabled()) {
            item = new ListItemData();
            item.id = 8;
            item.extra1 = R.drawable.lanvotec_icon_inreview;
            item.extra2 = R.string.kt_in_review;
            list.add(item);
        }

        item = new ListItemData();
        item.id = 9;
        item.extra1 = R.drawable.lanvotec_icon_draft;
        item.extra2 = R.string.kt_drafts;
        list.add(item);

        item = new ListItemData();
        item.id = 10;
        item.extra1 = R.drawable.lanvotec_setting_btn_icon;
        item.extra2 = R.string.kt_setting;
        list.add(item);

        return list;
    }

    /**
     * Writes the server counts onto the topics (2), replies (3) and favorites (6) entries, and
     * onto in-review (8) when videos are on, then refreshes the adapter. With community off it
     * only refreshes. Without an adapter it does nothing.
     */
    public void updateBadges(boolean clearStatus) {
        ItemAdapter adapter = ItemAdapter.from(listView);
        if (adapter != null) {
            if (AppConfig.communityEnabled) {
                ListItem topicItem = adapter.findItem(String.valueOf(2));
                topicItem.handleEvent(2, getProfile().topicCount, null);
                ListItem replyItem = adapter.findItem(String.valueOf(3));
                replyItem.handleEvent(2, getProfile().replyCount, null);
                ListItem favItem = adapter.findItem(String.valueOf(6));
                favItem.handleEvent(2, getProfile().favoriteCount, null);

                if (ConfigManager.isEnabled()) {
                    ListItem inReviewItem = adapter.findItem(String.valueOf(8));
                    inReviewItem.handleEvent(2, getProfile().videoWaitingCount, null);
                }
            }

            adapter.refresh();
        }
    }

    public void loadProfile(final boolean loadBadgeCount) {
        User loginUser = getProfile();
        if (loginUser != null) {
            RequestOptions requestOptions = RequestOptions.obtain();
            requestOptions.retryEnabled = true;
            // Cleared only when a request actually goes out; with no login user nothing is sent
            // and the flag keeps its value.
            reloadPending = false;
            addRequestTag(AccountApi.getUserProfile(requestOptions, getProfile().userId, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean isSucc, Object userObj, Object errObj) {
                    // The reply is applied only while the page is not destroyed, because it
                    // reaches into the root view and the header.
                    if (!isDestroyed()) {
                        hideLoading();
                        PullRefreshView refreshView = (PullRefreshView) getRootView()
                                .findViewById(R.id.lanvotec_pull_refresh_viewgroup);
                        // The pull-to-refresh spinner is stopped on success and on failure alike.
                        refreshView.onRefreshComplete();
                        if (isSucc) {

                            User serverUser = (User) userObj;
                            if (serverUser != null) {
                                // The server's User replaces the login user, so the token of the
                                // current login user is copied onto it first.
                                serverUser.userToken = getProfile().userToken;
                                LoginManager.setLoginUser(serverUser);
                                updateBadges(loadBadgeCount);
                            }
                            // Runs even when serverUser is null, binding whatever login user is
                            // current at that point.
                            PageUtils.bindUserCard(getAppContext(), LoginManager.getLoginUser(), headerView, true,
                                    0xFFFFFF, ProfileController.this);
                            showContent();
                        } else {
                            PageUtils.showErrorToast(errObj);
                            // On failure the content is hidden after the error toast.
                            hideContent();
                        }
                    }
                }
            }));
        }
    }

    @Override
    public void onDestroy(Context ctx) {
        super.onDestroy(ctx);
    }

    @Override
    public void onViewClicked(View v) {
        v.getId();
    }

    public User getProfile() {
        return LoginManager.getLoginUser();
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if ("kt.loginstatus.changed".equals(notification.name)) {
            // Handed to the handler rather than rebuilt here, so the rebuild runs later as its own
            // message in handleMessage.
            getHandler().sendEmptyMessage(1);
        } else if ("kt.email.bind.success".equals(notification.name)
                || "kt.phone.bind.success".equals(notification.name)) {
            // A new email or phone only changes the title bar, so only that is redrawn.
            refreshTitleBar();
        } else if (notification.matchesName("kt.newmsgstatus.changed")) {
            updateStatusFlags();
        } else if (notification.matchesName("kt.nickname.changed")) {
            // The cached profile response is invalidated before the card is rebound from the local
            // User, so a later profile request is not answered from that cache entry.
            if (LoginManager.getLoginUser() != null) {
                HttpCache.invalidate(AccountApi.getProfileUrl());
            }
            PageUtils.bindUserCard(getAppContext(), LoginManager.getLoginUser(), headerView, true,
                    4, this);
        } else if (notification.matchesName("kt.bio.changed")) {
            if (LoginManager.getLoginUser() != null) {
                HttpCache.invalidate(AccountApi.getProfileUrl());
            }
            PageUtils.bindUserCard(getAppContext(), LoginManager.getLoginUser(), headerView, true,
                    16, this);
        } else if (notification.matchesName("kt.username.changed")) {
            // Unlike the other field changes, a username change also refetches the whole profile,
            // and only when someone is logged in.
            if (LoginManager.getLoginUser() != null) {
                HttpCache.invalidate(AccountApi.getProfileUrl());
                loadProfile(false);
                PageUtils.bindUserCard(getAppContext(), LoginManager.getLoginUser(), headerView, true,
                        8, this);
            }
        } else if (notification.matchesName("kt.gender.changed")) {
            // Gender, avatar and banner changes invalidate the cache without the login check used
            // for the name, bio and username changes.
            HttpCache.invalidate(AccountApi.getProfileUrl());
            PageUtils.bindUserCard(getAppContext(), LoginManager.getLoginUser(), headerView, true,
                    2, this);
        } else if (notification.matchesName("kt.avatar.changed")) {
            HttpCache.invalidate(AccountApi.getProfileUrl());
            PageUtils.bindUserCard(getAppContext(), LoginManager.getLoginUser(), headerView, true,
                    1, this);
        } else if (notification.matchesName("kt.banner.changed")) {
            HttpCache.invalidate(AccountApi.getProfileUrl());
            PageUtils.bindUserCard(getAppContext(), LoginManager.getLoginUser(), headerView, true,
                    32, this);
        } else if (notification.matchesName("kt.deletedtopic")) {
            // Deleted topics and replies lead to a refetch from the server instead of a local
            // count change.
            loadProfile(false);
        } else if (notification.matchesName("kt.deletedreply")) {
            loadProfile(false);
        } else if (notification.matchesName("kt.favoritedtopic")) {
            // Favorites are counted locally, one up or down per notice, and the badges are redrawn
            // without a request; for example, 5 becomes 6 after one favorite.
            LoginManager.getLoginUser().favoriteCount++;
            updateBadges(true);
        } else if (notification.matchesName("kt.unfavoritedtopic")) {
            LoginManager.getLoginUser().favoriteCount--;
            updateBadges(true);
        }
    }

    /**
     * Sets the new-item flag (event 1, value 1 or 0) on the list entries 1 and 9, and on 8 when
     * videos are on. It also sets the flag on items 4 and 22 of the kt_numbers grid when that grid
     * and its adapter exist. Each item is redrawn in place with refreshView instead of a full
     * adapter refresh, and nothing happens with community off or before an adapter is set.
     */
    public void updateStatusFlags() {
        if (AppConfig.communityEnabled) {
            if (AppConfig.communityEnabled) {
                ItemAdapter adapter = ItemAdapter.from(listView);
                if (adapter != null) {
                    ListItem notificationItem = adapter.findItem(String.valueOf(1));
                    boolean hasNew = Badges.hasBadge(8);
                    notificationItem.handleEvent(1, hasNew ? 1 : 0, null);
                    notificationItem.refreshView(listView);

                    GridView numbersContainer = (GridView) getRootView().findViewById(R.id.kt_numbers);
                    if (numbersContainer != null) {
                        ItemAdapter numAdapter = ItemAdapter.from(numbersContainer);
                        if (numAdapter != null) {
                            ListItem followersItem = numAdapter.findItem(String.valueOf(4));
                            hasNew = Badges.hasBadge(16);
                            followersItem.handleEvent(1, hasNew ? 1 : 0, null);
                            followersItem.refreshView(numbersContainer);

                            ListItem favoritedItem = numAdapter.findItem(String.valueOf(22));
                            hasNew = Badges.hasBadge(4096);
                            favoritedItem.handleEvent(1, hasNew ? 1 : 0, null);
                            favoritedItem.refreshView(numbersContainer);
                        }
                    }

                    ListItem draftItem = adapter.findItem(String.valueOf(9));
                    hasNew = Badges.hasBadge(512);
                    draftItem.handleEvent(1, hasNew ? 1 : 0, null);
                    draftItem.refreshView(listView);

                    if (ConfigManager.isEnabled()) {
                        ListItem reviewItem = adapter.findItem(String.valueOf(8));
                        hasNew = Badges.hasBadge(1024);
                        reviewItem.handleEvent(1, hasNew ? 1 : 0, null);
                        reviewItem.refreshView(listView);
                    }
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // login state changed: rebuild the page
            case 1: {
                if (LoginManager.isLoggedIn()) {
                    createTitleBar(AppContext.getContext());
                }
                // Rerunning onViewCreated shows the loading state and, through initProfileList,
                // rebuilds the header and list for the new login state.
                onViewCreated(AppContext.getContext(), getRootView());
                break;
            }
        }
        // Every message, message 1 included, is still passed on to super.
        return super.handleMessage(msg);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    /**
     * sectionType selects what ReplyPage shows: entry 1 passes 3, entry 2 passes 1, entry 3 passes
     * 2, and entry 8 passes 4.
     */
    public void openProfileSection(int sectionType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mode", getProfile());
        Intent intent = new Intent();
        intent.putExtra("is_myprofile", true);
        intent.putExtra("type", sectionType);
        ReplyPage page = new ReplyPage(getAppContext(), intent, params);
        pushPage(getAppContext(), page);
    }

    @Override
    public void onItemAction(ListItem item, int actionId, Object data) {
        switch (actionId) {
            // item clicked
            case 0:
                // Keys are the numeric ids as strings, so the drafts entry's key "9" parses to 9;
                // a non-numeric key would throw NumberFormatException.
                int itemId = Integer.parseInt(item.getKey());
                switch (itemId) {
                    case 1:
                        openProfileSection(3);
                        break;
                    case 2:
                        openProfileSection(1);
                        break;
                    case 3:
                        openProfileSection(2);
                        break;
                    // Ids 22, 21 and 4 are not produced by buildMenuItems; 4 and 22 are the keys
                    // that updateStatusFlags looks up in the kt_numbers grid.
                    case 22: {
                        Intent intent = new Intent();
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        intent.putExtra("is_myprofile", true);
                        map.put("mode", getProfile());
                        FansPage fansPage = new FansPage(AppContext.getContext(), intent, map);
                        pushPage(AppContext.getContext(), fansPage);
                        break;
                    }
                    case 6: {
                        Intent intent = new Intent();
                        intent.putExtra("is_myprofile", true);
                        // FavoritesController takes the user id directly instead of a params map.
                        FavoritesController page = new FavoritesController(AppContext.getContext(), intent, getProfile().userId);
                        pushPage(AppContext.getContext(), page);
                        break;
                    }
                    case 8: {
                        openProfileSection(4);
                        break;
                    }
                    case 9: {
                        DraftListController page = new DraftListController(getAppContext(), null, null);
                        pushPage(getAppContext(), page);
                        break;
                    }
                    case 10: {
                        ProfileSettingsPage page = new ProfileSettingsPage(getAppContext(), null, null);
                        pushPage(getAppContext(), page);
                        break;
                    }
                    case 11: {
                        RecentViewedPage page = new RecentViewedPage(getAppContext(), null, null);
                        pushPage(getAppContext(), page);
                        break;
                    }
                    case 21: {
                        Intent involvedIntent = new Intent();
                        HashMap<String, Object> involvedMap = new HashMap<String, Object>();
                        involvedIntent.putExtra("is_myprofile", true);
                        // The following list opens with both is_myprofile and is_fromfollowing
                        // set, and with the current login user under "mode".
                        involvedIntent.putExtra("is_fromfollowing", true);
                        involvedMap.put("mode", LoginManager.getLoginUser());
                        FollowingUsersController involvedPage = new FollowingUsersController(AppContext.getContext(),
                                involvedIntent, involvedMap);
                        pushPage(AppContext.getContext(), involvedPage);
                        break;
                    }
                    case 4: {
                        Intent intent = new Intent();
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        intent.putExtra("is_myprofile", true);
                        params.put("mode", getProfile());
                        TopicsPage page = new TopicsPage(AppContext.getContext(), intent, params);
                        pushPage(AppContext.getContext(), page);
                        break;
                    }
                }
                break;
        }
    }
}
