/*
 * Shows the chat tab's conversation list: an inbox header row, an optional stranger-conversation
 * row or login prompt, and one row per conversation. onViewCreated wires up the header and starts
 * loadConversations, which resolves users asynchronously on the main looper before filling the
 * adapter. Notifications from the event names listed in getEventNames either update rows in place
 * or set needReload, and onPageActive turns needReload into a fresh load. Row actions from
 * ChatListAdapter arrive in onItemAction, which opens a chat or offers a confirmed delete. The
 * header, ListView and lazily inflated stub views are shared fields, so onViewCreated must run
 * before any other method touches them.
 */
package com.elmetia.chat.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.ChatListAdapter;
import com.elmetia.chat.ConversationRef;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.MediaLink;
import com.elmetia.chat.MessageHelper;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.MessageItem;
import com.elmetia.model.User;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressFeedbackTouchListener;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Conversations list page
 */
@TargetApi(8)
public class ConversationListPage extends BasePage implements ItemActionListener {
    /** the inbox layout */
    public RelativeLayout inboxLayout;
    /** the inbox title */
    public TextView inboxTitle;
    /** the inbox last message */
    public TextView inboxLastMsg;
    /** the inbox lastTime */
    public TextView inboxLastTime;
    /** the inbox no message */
    public TextView inboxNoMessage;
    /**
     * Tip row shown when MessageHelper reports no messages; it stays hidden when chat is disabled.
     */
    public TextView notMessageTip;
    public ListView conversationList;
    /**
     * Set by notifications that can't be applied in place; cleared and acted on in onPageActive,
     * so changes are deferred until the page becomes active.
     */
    public boolean needReload;
    /**
     * Inflated from its ViewStub on first showLoginPrompt and hidden again once the user is logged
     * in.
     */
    private View loginView;
    /**
     * Header inflated in onViewCreated; it holds the inbox row plus the stubs for the stranger row
     * and login prompt.
     */
    private View headView;

    @Override
    public void configurePage(PageOptions info) {
        super.configurePage(info);
        info.layoutId = R.layout.lanvotec_chat_list_layout;
        info.name = "chat_conversations";
        // The select-friend text is the registered clickable view, and onViewClicked handles
        // clicks without checking which view fired.
        info.clickableIds = new int[] { R.id.lanvotec_chat_splashscreen_selectfriend_text };
    }

    @Override
    public String[] getEventNames() {
        // The page receives only these names in handleNotification; a name handled there but
        // missing here would never arrive.
        return new String[] { "kt.chat.sessionlist.get.success", "kt.chat.sessionlist.get.failed",
                "kt.chat.message.receive_success", "kt.friend.delete",
                "kt.chat.session.content.changed", "kt.chat.messages.get.success",
                "kt.chat.groupinfo.request.success", "kt.newmsgstatus.changed",
                "kt.chat.recevier.stranger.message", "kt.chat.offlinemessages.queried",
                "kt.chat.messages.delete.success", "kt.conv.updated", "kt.login" };
    }

    public ConversationListPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        updateInboxHeader(context);
    }

    /**
     * Fills the inbox row from the first entry of AppConfig2.recentMessages, or shows the
     * no-messages text if the list is null, empty, or the first item has an empty title.
     */
    public void updateInboxHeader(Context context) {
        // 初始化最新消息
        MessageItem item = null;
        if (AppConfig2.recentMessages != null && !AppConfig2.recentMessages.isEmpty()) {
            item = AppConfig2.recentMessages.get(0);
        }
        if (item != null && !TextUtils.isEmpty(item.title)) {
            inboxNoMessage.setVisibility(View.GONE);
            inboxTitle.setVisibility(View.VISIBLE);
            inboxLastMsg.setVisibility(View.VISIBLE);
            inboxLastTime.setVisibility(View.VISIBLE);
            inboxTitle.setText(item.title);
            inboxLastMsg.setText(item.content);
            // createTime is multiplied by 1000 before formatting, so it is held in seconds; for
            // example 1700000000 becomes 1700000000000 ms. Zero or negative values show an empty
            // time.
            inboxLastTime.setText(item.createTime <= 0L ? "" : DateUtils.formatTime(AppContext.getContext(), item.createTime * 1000L, false));
        } else {
            inboxTitle.setVisibility(View.GONE);
            inboxLastMsg.setVisibility(View.GONE);
            inboxLastTime.setVisibility(View.GONE);
            inboxNoMessage.setVisibility(View.VISIBLE);
            inboxNoMessage.setText(context.getString(R.string.kt_no_messages));
        }
        // The new-message dot follows badge 1, independent of whether a recent message exists.
        contentView.findViewById(R.id.kt_newmsg).setVisibility(Badges.hasBadge(1) ? View.VISIBLE : View.GONE);
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams info = new PageBuilder.PageParams();
        info.title = context.getString(R.string.kt_chat);
        View titleBar = PageBuilder.createTitleBar(context, this, info);
        return titleBar;
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // The header is added before any adapter is set, which older ListView versions require;
        // setting the adapter first would make addHeaderView fail there.
        conversationList = (ListView) getRootView().findViewById(R.id.lanvotec_chat_list_listview);
        headView = LayoutInflater.from(context).inflate(R.layout.lanvotec_chat_list_headview, null);
        conversationList.addHeaderView(headView);
        inboxLayout = (RelativeLayout) headView.findViewById(R.id.lanvotec_chat_inbox_layout);
        inboxTitle = (TextView) headView.findViewById(R.id.lanvotec_chat_inbox_title);
        inboxLastMsg = (TextView) headView.findViewById(R.id.lanvotec_chat_inbox_last_msg);
        inboxLastTime = (TextView) headView.findViewById(R.id.lanvotec_chat_inbox_last_time);
        inboxNoMessage = (TextView) headView.findViewById(R.id.lanvotec_chat_inbox_nomessage);
        notMessageTip = (TextView) headView.findViewById(R.id.lanvotec_chat_not_msg);
        if (!AppConfig.chatEnabled) {
            notMessageTip.setVisibility(View.GONE);
        }
        bindInboxClick(context);
        if (AppConfig.chatEnabled) {
            // With chat disabled no load happens, so the list stays as the empty adapter set just
            // below.
            loadConversations();
        }
        // An empty adapter is installed right away so the header shows; loadConversations replaces
        // it asynchronously once users are resolved.
        showConversations(null);
        showContent();
    }

    @Override
    public void onViewClicked(View v) {
        // choosing a friend to chat with starts from the friends (users) tab
        PanelController.dispatchActionSimple(1002, getPageConfig().name);
    }

    /**
     * Opening the inbox replaces this page with the message-box list rather than pushing over it.
     */
    public void bindInboxClick(final Context context) {
        inboxLayout.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                MsgBoxListPage page = new MsgBoxListPage(context, null, null);
                replacePage(context, page);
            }
        });
    }

    /**
     * A new adapter is built on every call, so earlier rows and their state are dropped; null
     * gives an empty list.
     */
    public void showConversations(ArrayList<ListItem> items) {
        ItemAdapter itemAdapter = new ItemAdapter(getAppContext(), conversationList, items);
        conversationList.setAdapter(itemAdapter);
    }

    /**
     * Each ConversationRef becomes a ChatListAdapter row with this page as its action listener,
     * which is how row taps reach onItemAction.
     */
    public ArrayList<ListItem> buildItems(List<ConversationRef> conversations) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (ConversationRef conv : conversations) {
            ChatListAdapter item = new ChatListAdapter(this, conv);
            items.add(item);
        }
        return items;
    }

    /**
     * Logged-in path: hide the login prompt, resolve users for stored conversations, refresh the
     * stranger row and the no-message tip. Logged-out path only shows the login prompt and leaves
     * existing rows as they are.
     */
    public void loadConversations() {
        if (LoginManager.isLoggedIn()) {
            if (loginView != null) {
                loginView.setVisibility(View.GONE);
            }
            List<ConversationRef> conversations = MessageHelper.getConversations();
            if (conversations != null && conversations.size() > 0) {
                // Conversation ids are deduplicated with contains, so [a, b, a] queries [a, b];
                // the lookup is linear per item, fine for short lists.
                ArrayList<String> userIds = new ArrayList<String>(conversations.size());
                for (ConversationRef conv : conversations) {
                    if (!userIds.contains(conv.conversationId)) {
                        userIds.add(conv.conversationId);
                    }
                }
                // Loading shows only when there is something to resolve; with no conversations the
                // current adapter stays unchanged.
                showLoading();
                final List<ConversationRef> fconversations = conversations;
                // The Handler uses the main looper so the callback may touch views; the
                // subscription is registered with the page, and the captured conversation list is
                // what gets rendered, not a fresh read.
                addSubscription(MessageHelper.queryUsers(false, userIds, new Handler(Looper.getMainLooper(),
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                hideLoading();
                                switch (msg.what) {
                                // Code 50001 renders rows from the captured list and shows
                                // content.
                                case 50001:
                                    showConversations(buildItems(fconversations));
                                    showContent();
                                    break;
                                // Code 50002 toasts msg.obj and hides content; other codes only
                                // hide the loading indicator.
                                case 50002:
                                    PageUtils.showErrorToast(msg.obj);
                                    hideContent();
                                    break;
                                default:
                                    break;
                                }
                                return false;
                            }
                        })));
            }
            // The stranger row is driven solely by MessageHelper.latestStranger; null hides any
            // previously inflated row.
            ConversationRef latestStranger = MessageHelper.latestStranger;
            if (latestStranger == null) {
                if (strangerView != null) {
                    strangerView.setVisibility(View.GONE);
                }
            } else {
                int unreadCount = latestStranger.unreadCount;
                if (strangerView == null) {
                    // The ViewStub can be inflated only once, so the inflated view is cached in
                    // strangerView and reused on later loads.
                    strangerView = ((ViewStub) (headView.findViewById(R.id.lanvotec_chat_stranger_layout))).inflate();
                }
                strangerView.setVisibility(View.VISIBLE);
                KTEmojiText lastMsg = (KTEmojiText) headView.findViewById(R.id.lanvotec_chat_stranger_lastmsg);
                TextView unreadCountView = (TextView) headView.findViewById(R.id.lanvotec_chat_stranger_unread_count);
                // The click listener is replaced on every load; opening stranger conversations
                // first checks network availability.
                strangerView.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (SysUtils.isNetworkAvailable(AppContext.getContext())) {
                            StrangerConversationPage sPage = new StrangerConversationPage(AppContext.getContext(), null,
                                    null);
                            replacePage(AppContext.getContext(), sPage);
                        } else {
                            ToastUtil.showToast(R.string.kt_network_unavailable);
                        }
                    }
                });
                if (unreadCount > 0) {
                    unreadCountView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = unreadCountView.getLayoutParams();
                    // Counts 1 to 99 use a 16dp badge with the number; larger counts use a 24dp
                    // badge showing 99+, so 150 displays as 99+.
                    if (unreadCount <= 99) {
                        layoutParams.width = SysUtils.dip2px(AppContext.getContext(), 16.0F);
                        unreadCountView.setLayoutParams(layoutParams);
                        unreadCountView.setBackgroundResource(R.drawable.lanvotec_new_msg);
                        unreadCountView.setText(String.valueOf(unreadCount));
                    } else {
                        unreadCountView.setBackgroundResource(R.drawable.lanvotec_chat_unread_more_bg);
                        layoutParams.width = SysUtils.dip2px(AppContext.getContext(), 24.0F);
                        unreadCountView.setLayoutParams(layoutParams);
                        unreadCountView.setText("99+");
                    }
                } else {
                    unreadCountView.setVisibility(View.GONE);
                }
                // Type 1 shows the message text with emoji, type 2 a bracketed image label, type
                // 10 the media link title or else its content; other types leave the previous
                // text.
                switch (latestStranger.lastMessageType) {
                case 1:
                    lastMsg.setImageText(latestStranger.lastMessageText);
                    break;
                case 2:
                    lastMsg.setText("[" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]");
                    break;
                case 10:
                    MediaLink mediaLinkInfo = (MediaLink) latestStranger.lastMessageMedia;
                    if (mediaLinkInfo != null) {
                        if (!TextUtils.isEmpty(mediaLinkInfo.title)) {
                            lastMsg.setImageText(mediaLinkInfo.title);
                        } else {
                            lastMsg.setImageText(TextUtils.isEmpty(mediaLinkInfo.content) ? "" : mediaLinkInfo.content);
                        }
                    } else {
                        // A type-10 entry with no media object returns at once, so the no-message
                        // tip below keeps its earlier visibility on this path.
                        return;
                    }
                    break;
                default:
                    break;
                }
            }
            // The tip reflects whether any messages exist at all, not just whether rows are shown.
            notMessageTip.setVisibility(MessageHelper.hasMessages() ? View.GONE : View.VISIBLE);
        } else {
            showLoginPrompt();
        }
    }

    /**
     * Cached inflated stranger row; null until a stranger conversation first appears.
     */
    private View strangerView;

    @Override
    public void handleNotification(Notification notification) {
        if (AppConfig.chatEnabled) {
            if (notification.matchesName("kt.chat.message.receive_success")) {
                KTChatMessage msg = (KTChatMessage) notification.obj;
                handleNewMessage(msg);
                // Each received message also logs a chat analytics event.
                Analytics.logEvent(AppContext.getContext(), "chat", null);
            } else if (notification.matchesName("kt.chat.session.content.changed")) {
                final KTChatTarget sessionTarget = (KTChatTarget) notification.obj;
                refreshSessionContent(sessionTarget);
            } else if (notification.matchesName("kt.chat.offlinemessages.queried")) {
                if (LoginManager.isLoggedIn()) {
                    KTChat.init();
                }
            } else if (notification.matchesName("kt.chat.messages.delete.success")) {
                needReload = true;
            } else if (notification.matchesName("kt.conv.updated")) {
                needReload = true;
            } else if (LoginManager.isLoginEvent(notification)) {
                KTChat.init();
            }
        }
        if (notification.matchesName("kt.newmsgstatus.changed")) {
            updateInboxHeader(getAppContext());
        }
    }

    /**
     * Looks up the row whose id matches the target and asks it to redraw via event 2 with its
     * current view. If there is no such row, the list is marked for reload; an empty id or missing
     * adapter does nothing.
     */
    public void refreshSessionContent(KTChatTarget sessionTarget) {
        String targetId = sessionTarget.getId();
        if (!TextUtils.isEmpty(targetId)) {
            if (conversationList != null && ItemAdapter.from(conversationList) != null) {
                ListItem listItem = ItemAdapter.from(conversationList).findItem(targetId);
                if (listItem != null) {
                    listItem.handleEvent(2, 0,
                        PageUtils.findViewForItem(conversationList, listItem));
                } else {
                    needReload = true;
                }
            }
        }
    }

    /**
     * The sender id is wrapped in a bare User so the shared lookup in refreshSessionContent can
     * find the row by that id.
     */
    public void handleNewMessage(KTChatMessage msg) {
        User targetUser = new User();
        targetUser.userId = String.valueOf(msg.mSenderId);
        if (targetUser != null) {
            refreshSessionContent(targetUser);
        }
    }

    @Override
    public void onItemAction(ListItem listItem, int action, final Object data) {
        switch (action) {
        case 2: {
            if (SysUtils.isNetworkAvailable(AppContext.getContext())) {
                HashMap<String, Object> param = new HashMap<String, Object>();
                ConversationRef conversationRef = (ConversationRef) data;
                // The user comes from MessageHelper.userCache, which loadConversations fills
                // through queryUsers before rows are built.
                User targetUser = (User) MessageHelper.userCache.get(conversationRef.conversationId);
                param.put("target", targetUser);
                param.put("chatType", 1);
                ChatController page = new ChatController(getAppContext(), null, param);
                presentPage(page);
            } else {
                ToastUtil.showToast(R.string.kt_network_unavailable);
            }
            break;
        }
        case 3: {
            PopupMenuHelper.PopupMenuParams param = new PopupMenuHelper.PopupMenuParams();
            param.callback = new MenuPopupWindow.MenuItemListener() {
                @Override
                public void onItemClick(MenuPopupWindow menu, MenuItem item) {
                    if (item.getItemId() == R.id.lanvotec_menuitem_chatsessions_delete) {
                        AlertDialogBuilder alert = new AlertDialogBuilder(AppContext.getContext(),
                                R.layout.lanvotec_dialog);
                        alert.setTitle(R.string.kt_delete_conversation);
                        alert.setMessage(R.string.kt_sure_delete_conversation);
                        alert.setPositiveButton(R.string.kt_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // data is the ConversationRef captured from the long-pressed row,
                                // so the dialog deletes exactly that conversation.
                                deleteConversation((ConversationRef) data);
                            }
                        });
                        alert.setNegativeButton(R.string.kt_cancel, null);
                        alert.show();
                    }
                }

                @Override
                public void onCancel(MenuPopupWindow menu) {
                }
            };
            param.menuResId = R.menu.lanvotec_menu_chatsessions;
            // Lets the page adjust the popup parameters before the menu is anchored to the row.
            preparePopupParams(param);
            PopupMenuHelper.showListItemMenu(getAppContext(), conversationList, listItem, param);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Deletes through KTChat, then removes the row by conversation id and refreshes the adapter so
     * the list updates without a full reload.
     */
    public void deleteConversation(ConversationRef conv) {
        KTChat.deleteConversation(conv);
        if (conversationList != null) {
            ItemAdapter adapter = ItemAdapter.from(conversationList);
            adapter.removeItem(conv.conversationId);
            adapter.refresh();
        }
    }

    @Override
    public void onPageActive(boolean doShow) {
        // The flag is cleared before loading so a notification arriving during the load can set it
        // again for the next activation.
        if (needReload) {
            needReload = false;
            loadConversations();
        }
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    /**
     * Inflates the login stub once and re-binds its button listeners on each call. Login runs with
     * loginPending set and passes this page's name as the page source.
     */
    public void showLoginPrompt() {
        if (loginView == null) {
            loginView = ((ViewStub) (headView.findViewById(R.id.lanvotec_chat_login_layout))).inflate();
        }
        View loginBtn = loginView.findViewById(R.id.lanvotec_chatlist_login);
        loginBtn.setOnTouchListener(new PressFeedbackTouchListener());
        loginBtn.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent i = new Intent();
                i.putExtra("pageSource", getPageConfig().name);
                LoginSettings settings = new LoginSettings();
                settings.loginPending = true;
                PageUtils.startLoginFlowWith(ConversationListPage.this, settings, i);
            }
        });
    }
}
