/*
 * Shows the chat block list. On view creation it observes the block-list fetch notifications and
 * asks KTChat for the list. On success it reads the shared MessageHelper.blockList, resolves its
 * comma-separated ids into chat targets through MessageHelper.queryUsers and fills the ListView
 * with one BlockedUserAdapter row per target. An empty list or a failed fetch swaps the list for
 * the empty layout. Row actions open a user's topic page or, after a confirm dialog, unblock the
 * user, and a successful unblock reloads the list.
 */
package com.elmetia.chat.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.adapter.BlockedUserAdapter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.MessageHelper;
import com.elmetia.chat.model.BlockList;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 此类描述的是：被屏蔽用户列表页
 *
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class BlockedUsersPage extends BasePage implements ItemActionListener {

    /**
     * These views are found in onViewCreated. blockedUsersList and divider are nulled in
     * onDestroy; emptyLayout is not.
     */
    public ListView blockedUsersList;
    public ImageView divider;
    public LinearLayout emptyLayout;

    public BlockedUsersPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    /**
     * 配置页面基本属性
     *
     * @param config 配置管理类
     */
    @Override
    public void configurePage(PageOptions config) {
        super.configurePage(config);
        config.layoutId = R.layout.lanvotec_chat_blocked_users_layout;
        config.name = "black_list";
    }

    @Override
    public String[] getEventNames() {
        // The two unblock events are handled in handleNotification together with the two fetch
        // events added in onViewCreated.
        return new String[]{"kt.chat.user.unblock.success", "kt.chat.user.unblock.failed"};
    }

    /**
     * 初始化页面
     *
     * @param context 上下文环境
     * @param v       视图
     */
    @Override
    public void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        blockedUsersList = (ListView) getRootView().findViewById(R.id.lanvotec_chat_blocked_users_listview);
        PageUtils.attachScrollClearFocus(blockedUsersList);
        emptyLayout = (LinearLayout) getRootView().findViewById(R.id.lanvotec_chat_no_blocked_users_layout);
        divider = (ImageView) getRootView().findViewById(R.id.lanvotec_chat_blocked_users_line);

        // Registered before loadBlockList starts the fetch, so its result notification can reach
        // this page.
        NotificationCenter.addObserver(this, "kt.chat.blocklist.get.success");
        NotificationCenter.addObserver(this, "kt.chat.blocklist.get.failed");

        loadBlockList();
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.title = context.getString(R.string.kt_blocked_list);
        params.showBack = true;
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onDestroy(Context context) {
        blockedUsersList = null;
        divider = null;
        super.onDestroy(context);
    }

    public void loadBlockList() {
        // The result comes back as a kt.chat.blocklist.get success or failed notification, not as
        // a return value.
        KTChat.getBlackList(false);
    }

    /**
     * 将聊天对象转换为黑名单列表项
     *
     * @param user 被屏蔽的聊天对象
     * @return 列表项
     */
    public ArrayList<ListItem> toBlockedItems(List<KTChatTarget> user) {
        // One row per target, in the given order; an empty target list gives an empty adapter.
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (KTChatTarget object : user) {
            items.add(new BlockedUserAdapter(this, object));
        }
        return items;
    }

    public void showItems(ArrayList<ListItem> items) {
        // A new adapter replaces the previous one on each load, so a reload after an unblock
        // rebuilds every row.
        ItemAdapter adapter = new ItemAdapter(getAppContext(), blockedUsersList, items);
        blockedUsersList.setAdapter(adapter);
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.matchesName("kt.chat.blocklist.get.success")) {
            // The list itself is read from the shared MessageHelper.blockList; the notification
            // only signals that it is ready.
            BlockList blockList = MessageHelper.blockList;
            // A missing block list or an empty uids string shows the empty state instead of rows.
            if (blockedUsersList == null || blockList == null || TextUtils.isEmpty(blockList.uids)) {
                blockedUsersList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                showContent();
                return;
            }
            blockedUsersList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            // Ids are split on commas; for example, "12,34" becomes ["12", "34"], and these are
            // queried as chat targets.
            List<String> targetIds = Arrays.asList(blockList.uids.split(","));
            showLoading();
            // The query is registered through addSubscription, and its result arrives on the main
            // thread. what 50001 carries the target list; 50002 carries a KTError whose
            // description is shown as a toast.
            addSubscription(MessageHelper.queryUsers(false, targetIds, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    hideLoading();
                    switch (msg.what) {
                        case 50001:
                            @SuppressWarnings("unchecked")
                            List<KTChatTarget> targets = (List<KTChatTarget>) msg.obj;
                            showItems(toBlockedItems(targets));
                            showContent();
                            break;
                        case 50002:
                            ToastUtil.showToast(((KTError) msg.obj).description);
                            hideContent();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            })));
        } else if (notification.matchesName("kt.chat.blocklist.get.failed")) {
            // A failed fetch shows the same empty state as an empty list, but it hides the content
            // instead of showing it.
            blockedUsersList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            hideContent();
        } else if (notification.matchesName("kt.chat.user.unblock.success")) {
            // A successful unblock refetches the whole list, so the removed user disappears.
            loadBlockList();
        } else if (notification.matchesName("kt.chat.user.unblock.failed")) {
            ToastUtil.showToast(R.string.kt_update_failed);
        }
    }

    /**
     * Returns the ids of the adapter views that should use the default {@link ItemActionListener}.
     *
     * @return array of adapter view ids
     */
    @Override
    public int[] getAdapterViewIds() {
        return new int[]{R.id.lanvotec_friends_listview};
    }

    /**
     * Default action handler for {@link android.widget.AdapterView} items.
     *
     * @param fromItem the item that emits action
     * @param action   the action symbol
     * @param data     the action attached data
     */
    @Override
    public void onItemAction(ListItem fromItem, int action, final Object data) {
        // Action 2 opens the target's topic page through a User holding only its id. Action 1 asks
        // for confirmation and unblocks on confirm. Other actions are ignored.
        switch (action) {
            case 2:
                User user = new User();
                user.userId = ((KTChatTarget) data).getId();
                PageUtils.openTopicModel(this, user);
                break;
            case 1:
                // The warning text is formatted with the target's display name.
                String message = ToastUtil.format(AppContext.getContext().getString(R.string.kt_warning_unblock_chatuser), new Object[]{((KTChatTarget) data).displayName()});
                DialogHelper.showDialogByResId(getAppContext(), AppContext.getContext().getString(R.string.kt_unblock), message,
                        R.string.kt_confirm, R.string.kt_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KTChat.unBlockUser((User) data);
                    }
                }, true);
                break;

            default:
                break;
        }
    }
}
