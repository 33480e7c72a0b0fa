/*
 * A user profile screen built on a topic list. The constructor works out which user to show, from
 * the page extras or from the intent's params. onViewCreated builds a header with a follow button,
 * reply and favorite rows and an influence-points tap area, then calls loadProfile, which fetches
 * the full user over the network and fills that header in. The topic list below it loads that
 * user's topics, the title bar offers a report menu, and header rows open related pages. Follow
 * and login notifications rebind or reload the header, and the chat quick action checks login,
 * chat permissions and network before opening a chat.
 */
package com.elmetia.profile.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.SysUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.ui.ChatController;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import android.view.View.OnClickListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.ListItemData;
import com.elmetia.model.User;
import com.elmetia.model.UserRecord;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.userprofile.item.ProfileListItem;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.social.action.FollowingUsersController;
import com.elmetia.social.action.ReplyPage;
import com.elmetia.social.action.TopicActions;
import com.elmetia.social.action.TopicListController;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(3)
public class UserProfilePage extends TopicListController {

    /**
     * Starts either as the user passed in under "mode" or as a stub holding only userId;
     * loadProfile replaces it with the server's full user on success.
     */
    public User profile;
    public TextView followButton;

    public View headerView;

    /**
     * The "mode" extra takes priority. The intent's "page-params" list is used only when that
     * extra gave no user. If neither source yields one, profile stays null, which the follow
     * click, createTitleBar and requestTopics check for.
     */
    public UserProfilePage(Context context, Intent data, HashMap<String, Object> extData) {
        super(context, data, extData);

        if (extData != null) {
            profile = (User) extData.get("mode");
        }

        // The first param is taken as the user id, and the stub User carries nothing else until
        // loadProfile fills it in.
        if (data != null && profile == null) {
            ArrayList<String> params = data.getStringArrayListExtra("page-params");
            if (params != null) {
                String userId = params.get(0);
                User usr = new User();
                usr.userId = userId;

                profile = usr;
            }
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);

        options.name = "user_profile";
        // The ternary sits below the ORs, so the icon is 0 (no chat action) if a chat is already
        // started, if the profile is the viewer's own, or if chat is disabled in config.
        options.quickActionRes = KTChat.isChattingStarted() || profile.isSelf() || !AppConfig.chatEnabled ? 0 : R.drawable.lanvotec_chat_button_bg;

        options.clickableIds = new int[]{R.id.kt_follow};
    }

    @Override
    public String[] getEventNames() {
        // Adds the follow, unfollow and login-finish events to the parent's list so
        // handleNotification receives them.
        return ToastUtil.mergeArrays(super.getEventNames(), new String[]{
                "kt.unfollowedtopic", "kt.followedtopic", "kt.loginregister.finish"
        });
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        // Inflated with attachToRoot false, because the header is added to the topic list below as
        // a list header, not to contentView.
        headerView = ((Activity) context).getLayoutInflater().inflate(R.layout.kt_userprofile_header, (ViewGroup) contentView, false);
        followButton = (TextView) headerView.findViewById(R.id.kt_follow);
        followButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profile != null) {
                    // The page is passed along so the toggle can report back to it; the button
                    // label itself is set in loadProfile.
                    PageUtils.toggleFollow(profile, UserProfilePage.this);
                }
            }
        });

        // Two rows keyed by id: 3 for replies and 6 for favorites. loadProfile looks them up by
        // these keys to set counts, and onItemAction switches on them to open pages.
        ArrayList<ListItem> items = new ArrayList<ListItem>(2);

        ListItemData uInfo = new ListItemData();
        uInfo.id = 3;
        uInfo.extra1 = R.drawable.lanvotec_icon_reply_large;
        uInfo.extra2 = R.string.kt_profile_reply;
        items.add(new ProfileListItem(this, uInfo));

        uInfo = new ListItemData();
        uInfo.id = 6;
        uInfo.extra1 = R.drawable.lanvotec_icon_favorite_large_selected;
        uInfo.extra2 = R.string.kt_favorite;
        items.add(new ProfileListItem(this, uInfo));

        ListView listView = (ListView) headerView.findViewById(R.id.kt_list);
        listView.setAdapter(new ItemAdapter(context, listView, items));

        // this.listView is the inherited topic list, not the inner kt_list whose adapter was just
        // set above.
        PageUtils.addListHeader(this.listView, headerView);
        this.listView.setFocusable(false);
        ((FrameLayout) contentView.findViewById(R.id.kt_influence_points_container))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The influence-points page gets the same user under "mode", flagged as
                        // someone else's profile.
                        HashMap<String, Object> extra = new HashMap<String, Object>();
                        extra.put("mode", profile);

                        Intent intent = new Intent();
                        intent.putExtra("is_myprofile", false);
                        InfluencePointsController page = new InfluencePointsController(getAppContext(), intent, extra);
                        pushPage(getAppContext(), page);
                    }
                });

        // Called last because its callback writes to headerView, followButton and the inner list,
        // which must exist by then.
        loadProfile();
    }

    public void loadProfile() {
        // The request tag is recorded on the page. On failure the callback does nothing, so the
        // header keeps whatever it showed before.
        addRequestTag(AccountApi.getUserProfile(null, profile.userId, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object result, Object error) {
                if (succeeded) {
                    profile = (User) result;

                    // Records the user among recent users; the 50 passed here is the cap handed to
                    // addRecentItem.
                    ToastUtil.addRecentItem(new UserRecord(profile), AppConfig2.recentUsers, 50);

                    PageUtils.bindUserCard(getAppContext(), profile, headerView, false, 16777215, UserProfilePage.this);

                    // The adapter is recovered from the inner list. Rows are found by the string
                    // form of their ids, each gets event 2 with its count, and refresh redraws
                    // them.
                    ItemAdapter itemAdapter = ItemAdapter.from((ListView) headerView.findViewById(R.id.kt_list));
                    if (itemAdapter != null) {
                        ListItem viewHolder = itemAdapter.findItem(String.valueOf(3));
                        viewHolder.handleEvent(2, profile.replyCount, null);

                        viewHolder = itemAdapter.findItem(String.valueOf(6));
                        viewHolder.handleEvent(2, profile.favoriteCount, null);
                        itemAdapter.refresh();
                    }

                    // The label follows the server's following flag, so it reflects each reload.
                    followButton.setText(profile.following ? R.string.kt_following : R.string.kt_follow);
                }
            }
        }));
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        // The "more" button is added only when a user is known, since the report action needs
        // profile.
        if (profile != null) {
            params.addButton(R.drawable.lanvotec_more, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
                    params.anchor = v;
                    params.gravity = Gravity.RIGHT | Gravity.TOP;

                    params.menu = new MenuBuilder(getAppContext());
                    ((Activity) getAppContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_user, params.menu);

                    params.callback = new MenuPopupWindow.MenuItemListener() {

                        @Override
                        public void onItemClick(MenuPopupWindow popupWindow, MenuItem menuItem) {
                            // Only the report item is handled, and cancelling the popup does
                            // nothing.
                            if (menuItem.getItemId() == R.id.kt_menu_report) {
                                TopicActions.reportUser(getAppContext(), profile, UserProfilePage.this);
                            }
                        }

                        @Override
                        public void onCancel(MenuPopupWindow popupWindow) {

                        }
                    };

                    showPopupMenu(params);
                }
            });
        }

        return PageBuilder.createTitleBar(getAppContext(), this, params);
    }

    @Override
    public int requestTopics(int type, int offset, int limit, RequestOptions options, KTNetRequestAdapter adapter) {
        // Returns -1 without any request when there is no user. Otherwise offset and limit pass
        // straight through, while type and options are unused.
        return profile != null ? TopicApi.getUserTopics(profile.userId, offset, limit, 0L, adapter) : -1;
    }

    @Override
    public void onBackPressed() {
        // Refreshes the profile before the parent handles the back press.
        loadProfile();

        super.onBackPressed();
    }

    @Override
    public void onItemAction(ListItem sender, int msgId, Object data) {
        super.onItemAction(sender, msgId, data);
        // msgId 0 is treated as a tap. The sender's key is parsed as an int, so keys must be
        // numeric, and keys with no case here are ignored.
        switch (msgId) {
            case 0:
                switch (Integer.parseInt(sender.getKey())) {
                    case 3: {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("mode", profile);

                        Intent intent = new Intent();
                        // The reply page gets type 2 and the viewed user under "mode".
                        intent.putExtra("type", 2);

                        ReplyPage page = new ReplyPage(getAppContext(), intent, params);
                        pushPage(getAppContext(), page);
                    }
                    break;

                    case 4: {
                        Intent intent = new Intent();
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("mode", profile);

                        TopicsPage page = new TopicsPage(AppContext.getContext(), intent, params);
                        pushPage(AppContext.getContext(), page);
                    }
                    break;

                    case 6: {
                        Intent intent = new Intent();

                        // Unlike the other targets, the favorites page takes only the user id.
                        FavoritesController page = new FavoritesController(AppContext.getContext(), intent, profile.userId);
                        pushPage(AppContext.getContext(), page);
                    }

                    break;

                    case 21: {
                        Intent intent = new Intent();
                        HashMap<String, Object> params = new HashMap<String, Object>();

                        // Opens the following list for someone else's profile, marked as coming
                        // from following.
                        intent.putExtra("is_myprofile", false);
                        intent.putExtra("is_fromfollowing", true);

                        params.put("mode", profile);
                        FollowingUsersController page = new FollowingUsersController(AppContext.getContext(), intent, params);
                        pushPage(AppContext.getContext(), page);
                    }
                    break;

                    case 22: {
                        Intent intent = new Intent();
                        HashMap<String, Object> params = new HashMap<String, Object>();

                        intent.putExtra("is_myprofile", false);

                        params.put("mode", profile);
                        // Same flags as following minus is_fromfollowing, opening the fans list.
                        FansPage page = new FansPage(AppContext.getContext(), intent, params);
                        pushPage(AppContext.getContext(), page);
                    }
                    break;
                }

                break;
        }
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.matchesName("kt.followedtopic")
                || notification.matchesName("kt.unfollowedtopic")) {
            // On follow or unfollow only the card is rebound, here with 64 instead of the value
            // used after loading; no new request is made.
            PageUtils.bindUserCard(getAppContext(), profile, headerView, false, 64, UserProfilePage.this);
        } else if (notification.matchesName("kt.loginregister.finish")) {
            // loadProfile is asynchronous, so the isSelf check below runs against the profile held
            // before the reload finishes.
            loadProfile();
            // Viewing one's own profile: no chat quick action
            if (profile.isSelf()) {
                // Clearing the icon in the live page config and calling updateQuickAction hides
                // the chat button at once after logging in as this user.
                getPageConfig().quickActionRes = 0;
                updateQuickAction();
            }
        }
    }

    @Override
    public void onQuickActionClick() {
        Intent intent = new Intent();
        // The page name and source code 200 travel in the intent handed to requireLogin, and the
        // same intent is later passed to ChatController. The chat branch runs only when
        // requireLogin returns true.
        intent.putExtra("pageSource", getPageConfig().name);
        intent.putExtra("pageFrom", 200);
        if (PageUtils.requireLogin(this, intent)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // With chatPermissions 1, messaging needs a mutual follow. For example, following true
            // with follower false shows the toast, and only both true reaches the network check.
            if (profile.chatPermissions == 1 && (!profile.following || !profile.follower)) {
                ToastUtil.showToast(R.string.kt_cannot_message_unless);
            } else if (SysUtils.isNetworkAvailable(AppContext.getContext())) {
                params.put("target", profile);
                params.put("chatType", 1);

                presentPage(new ChatController(getAppContext(), intent, params));
            } else {
                ToastUtil.showToast(R.string.kt_network_unavailable);
            }
        }

    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public void onDestroy(Context context) {
        // Deactivates the profile banner promotion position, if one is registered, before the
        // parent tears the page down.
        KTPromotePosition position = KTPromoteManager.positionById("ad_view_profile_banner");
        if (position != null) {
            position.onDeactivated();
        }

        super.onDestroy(context);
    }
}
