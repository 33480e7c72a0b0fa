/*
 * Shows the list of stranger chat messages: it asks KTChat for messages, receives them back
 * through notifications, looks up the senders' user records through MessageHelper, and only then
 * turns the messages into ChatStrangerAdapter rows in an ItemAdapter bound to listView2. Paging
 * uses the last row's message as the cursor for the next query, so rows must stay in the order the
 * queries return them. Incoming stranger messages are added one at a time through addItem. Row
 * actions arrive in onItemAction as numeric commands that open links, image previews, chats or
 * profiles, or show a report/delete menu. MessageHelper's stranger state is reset when the page is
 * built and again when it is destroyed.
 */
package com.elmetia.chat.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.elmetia.adapter.ChatStrangerAdapter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.MediaImage;
import com.elmetia.chat.MediaLink;
import com.elmetia.chat.MessageHelper;
import com.elmetia.chat.net.ChatConnection;
import com.elmetia.core.AppContext;
import com.elmetia.core.CallToActionHandler;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.CallToAction;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.profile.settings.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 陌生人消息列表界面，点击用户后打开聊天界面
 */
@TargetApi(8)
public class StrangerConversationPage extends PagedListPanel implements ItemActionListener {

    /**
     * Bound in onViewCreated; every list update checks it for null, so updates that arrive before
     * the view exists are dropped.
     */
    public ListView listView2;
    /**
     * Created by the first updateMessages or addItem call; null means no rows have arrived yet,
     * and several methods treat that as an empty list.
     */
    public ItemAdapter adapter;
    public StrangerConversationPage(Context c, Intent intent, HashMap<String, Object> args) {
        super(c, intent, args);
        // Cleared here and again in onDestroy, so each page instance starts with fresh stranger
        // state.
        MessageHelper.resetStrangerState();

    }

    /**
     * Index of the last acted-on row within its adapter's items, set at the top of onItemAction;
     * indexOf gives -1 when the row is not in that list.
     */
    public int selectedPosition;

    @Override
    public void onReload() {
        // Reload only pages further while at most 500 rows are shown; with no adapter yet nothing
        // is requested, because onViewCreated already issued the first query.
        if(adapter != null && adapter.getCount() <= 500) {
            loadStrangerMessages();
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_chat_stranger_conversation_layout;
        options.priority = 1;
        options.name = "chat_stranger_messages";
    }

    @Override
    public String[] getEventNames() {
        // Only the messages-success and received-message names are acted on in handleNotification.
        return new String[] { "kt.chat.stranger.messages.success", "kt.chat.stranger.conversation.success", "kt.chat.stranger.message.refresh_success", "kt.chat.recevier.stranger.message" };
    }

    @Override
    public View createTitleBar(Context c) {
        PageParams titleParams = new PageParams();
        titleParams.showBack = true;
        titleParams.title = AppContext.getContext().getString(R.string.kt_say_hello);

        View view = PageBuilder.createTitleBar(c, this, titleParams);
        return view;
    }

    @Override
    public void onViewCreated(Context c, View view) {
        listView2 = (ListView) getRootView().findViewById(R.id.lanvotec_chat_stranger_listview);
        // listView2 is assigned before the first query, because results that arrive while it is
        // null are dropped by updateMessages.
        bindListView(listView2);
        loadStrangerMessages();
        super.onViewCreated(c, view);
    }

    private void loadStrangerMessages() {
        KTChatMessage message = null;
        // The data of the current last row is the cursor for the next page; with no rows the
        // cursor passed on is null.
        if (adapter != null && adapter.getCount() > 0) {
            message = (KTChatMessage) (((ListItem) adapter.getItem(adapter.getCount() - 1)).data);
        }
        // Results come back asynchronously as the kt.chat.stranger.messages.success notification,
        // not as a return value.
        KTChat.queryStrangerMessages(message);
        return;
    }

    private void showStrangerMessages(final ArrayList<KTChatMessage> messages, final boolean isReload) {

        // Distinct sender ids, so each user is requested once even when they sent several
        // messages; senders 7, 7, 9 give ["7", "9"].
        ArrayList<String> ids = new ArrayList<String>();
        for (KTChatMessage message : messages) {
            String id = String.valueOf(message.mSenderId);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        // The callback runs on the main looper because it touches the ListView.
        MessageHelper.queryUsers( false, ids, new Handler( Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Rows are shown only after the user lookup reports 50001; any other result
                    // adds nothing from this batch.
                    case 50001:
                        ListResponseSpec response = new ListResponseSpec("strangerlist", StrangerConversationPage.class);
                        // Fewer than 20 messages counts as a short page and sets endedFlag to 1;
                        // 20 or more sets it to 10.
                        configureRequest(response, messages.size() < 20 ? 1 : 10);
                        ArrayList<ListItem> items = StrangerConversationPage.this.toListItems(messages);
                        // false appends the new page after the existing rows, which matches the
                        // cursor taken from the last row in loadStrangerMessages.
                        StrangerConversationPage.this.updateMessages(items, false);
                        StrangerConversationPage.this.showContent();
                        // The response only carries paging values; the rows themselves were
                        // already added above.
                        StrangerConversationPage.this.onDataLoaded(response, isReload, 20);
                        return false;

                    default:
                        break;
                }

                return false;
            }
        } ) );
    }

    /**
     * 初始化 requestSpec
     *
     * @param response
     * @param loadFinish
     */
    private void configureRequest(final ListResponseSpec response, int loadFinish) {

        // Page size fixed at 20, the same value passed to onDataLoaded.
        response.total = 20;

        ArrayList<JsonModel> items = new ArrayList<JsonModel>();
        // A single placeholder User fills items so the response lists one model; the real rows
        // come from the messages, not from this list.
        items.add(new User());
        response.items = items;
        response.endedFlag = loadFinish;
    }

    @Override
    public void handleNotification(Notification notification) {

        if (notification.matchesName("kt.chat.stranger.messages.success")) {

            ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) notification.obj;
            // A null or empty batch is ignored, so no rows are added and onDataLoaded is not
            // called.
            if (messages != null && !messages.isEmpty()) {
                showStrangerMessages(messages, false);
            }

        } else if (notification.matchesName("kt.chat.recevier.stranger.message")) {

            final KTChatMessage message = (KTChatMessage) notification.obj;
            if (message != null) {
                // Received messages are marked with status 2 before they are shown.
                message.status = 2;
                String id = String.valueOf(message.mSenderId);
                // Known senders are shown at once; otherwise the message waits until the lookup
                // for that single id reports 50001.
                if ( MessageHelper.hasUser( id ) ) {
                    addIncomingMessage(message);

                } else {
                    ArrayList<String> ids = new ArrayList<String>();
                    ids.add(id);
                    MessageHelper.queryUsers( false, ids, new Handler( Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            switch (msg.what) {
                                case 50001:
                                    addIncomingMessage(message);
                                    return false;
                            }

                            return false;
                        }
                    } ) );
                }
            }

        } else if (notification.matchesName("kt.chat.stranger.messages.failed")) {

        }
    }

    private void addIncomingMessage(KTChatMessage message) {
        // Incoming messages always take the prepend path of addItem.
        ListItem item = toListItem(message);
        addItem(item, true);
    }

    /**
     * messages -> listitems
     *
     * @param messages
     * @return
     */
    public ArrayList<ListItem> toListItems(final List<KTChatMessage> messages) {
        // A null list is treated as empty and yields an empty result.
        int messageCount = (messages == null) ? 0 : messages.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        for (int i = 0; i < messageCount; i++) {

            KTChatMessage message = messages.get(i);
            boolean markDate = false;

            // The first message in a batch always starts with a time marker.
            if (i == 0) {
                markDate = true;
            }

            if (!markDate) {
                KTChatMessage lastMsg = messages.get(i - 1);
                // Gaps are taken as previous minus current, so the batch runs newest first; a gap
                // over 5 minutes (300000 ms) adds a marker. Previous 1,000,000 and current 600,000
                // give 400,000, so markDate is true.
                if (lastMsg.time - message.time > 5 * 60 * 1000) {
                    markDate = true;
                }
            }

            ListItem item = new ChatStrangerAdapter(this, message, markDate);

            items.add(item);
        }

        // When rows already exist, the first new row's marker is recomputed against the current
        // last row instead of always shown; last row at 900,000 and new first at 700,000 give
        // 200,000, so showTime becomes false.
        if (adapter != null && adapter.getCount() > 0) {

            ChatStrangerAdapter listItem = (ChatStrangerAdapter) (adapter.getItem(adapter.getCount() - 1));
            KTChatMessage message = (KTChatMessage) listItem.getData();
            if (messages != null && !messages.isEmpty()) {
                ChatStrangerAdapter msgItem = (ChatStrangerAdapter) items.get(0);
                msgItem.showTime = message.time - messages.get(0).time > 5 * 60 * 1000;
            }

        }

        return items;
    }

    public ListItem toListItem(KTChatMessage chatMessage) {
        boolean markDate = false;
        // The first row of an empty list always gets a time marker.
        if (adapter == null || adapter.getCount() == 0) {
            markDate = true;
        }
        // Once rows exist, a message without a positive time never gets a marker.
        if (!markDate && chatMessage.time > 0) {
            // Compared with row 0, which is the row addItem's prepend path selects; a gap over
            // 300000 ms marks the new row, so 1,000,000 against 650,000 gives 350,000 and a
            // marker.
            KTChatMessage lastMsg = (KTChatMessage) ((ListItem) adapter.getItem(0)).getData();
            if (lastMsg != null) {
                long during = chatMessage.time - lastMsg.time;
                if (during > 5 * 60 * 1000) {
                    markDate = true;
                }
            }
        }
        // This local shadows the adapter field; the field was only read above.
        ChatStrangerAdapter adapter = new ChatStrangerAdapter(this, chatMessage, markDate);
        return adapter;
    }

    /**
     * listView 更新聊天消息列表
     *
     * @param items
     * @param scrollToBottom
     */
    public void updateMessages(final ArrayList<ListItem> items, boolean scrollToBottom) {
        if (listView2 != null) {
            int lastPosition = (adapter == null) ? 0 : adapter.getCount() - 1;
            if (listView2.getLastVisiblePosition() == lastPosition) {
            }

            // The first batch creates the adapter around the given list.
            if (adapter == null) {
                adapter = new ItemAdapter(getAppContext(), listView2, items);
                listView2.setAdapter(adapter);
                adapter.refresh();
            } else {
                // scrollToBottom inserts the batch at index 0; otherwise it goes after the
                // existing rows.
                if (scrollToBottom) {
                    adapter.insertItems(items, 0);
                } else {
                    adapter.addItems(items);
                }
                adapter.refresh();
            }
        }
    }

    public void addItem(ListItem item, boolean isPrepend) {
        if (listView2 != null) {
            // Stack-from-bottom is set on every add, so the list stays anchored to its bottom edge
            // after any incoming message.
            listView2.setStackFromBottom(true);
            if (adapter == null) {
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                items.add(item);
                adapter = new ItemAdapter(getAppContext(), listView2, items);
                listView2.setAdapter(adapter);
                adapter.refresh();
            } else {
                // The prepend path uses insertItem and then jumps the list to row 0.
                if (isPrepend) {
                    adapter.insertItem(item);
                    adapter.refresh();
                    listView2.setSelection(0);
                } else {
                    adapter.addItem(item);
                    adapter.refresh();
                }
            }
        }
    }

    @Override
    public void onItemAction(ListItem item, int command, Object userData) {
        selectedPosition = item.getAdapter().getItems().indexOf(item);
        switch (command) {
            // 509 is a link message; its media is cast to MediaLink, and the link's type, target
            // and params are handed to CallToActionHandler.
            case 509:

                KTChatMessage message = (KTChatMessage) userData;
                if( message == null || message.media == null ) {
                    return;
                }
                CallToAction callToAction = new CallToAction();
                MediaLink link = (MediaLink) message.media;
                callToAction.type = link.linkType;
                callToAction.target = link.linkTarget;
                callToAction.params = link.linkParams;
                CallToActionHandler.handle(callToAction);
                break;
            // 500 is an image row; all type 2 messages currently in the adapter form the gallery,
            // and the tapped one sets the start index.
            case 500:
                KTChatMessage imageMessage = (KTChatMessage) userData;
                if (imageMessage != null) {
                    final int recordId = imageMessage.recordId;
                    List<KTChatMessage> imageMessages = new ArrayList<KTChatMessage>();
                    if (adapter != null) {
                        List<ListItem> items = adapter.getItems();
                        for (int i = 0; i < items.size(); i++) {
                            ChatStrangerAdapter chatItem = (ChatStrangerAdapter) items.get(i);
                            KTChatMessage msg = (KTChatMessage) chatItem.data;
                            if (msg != null && msg.type == 2) {
                                imageMessages.add(msg);
                            }
                        }
                    }
                    Intent intent = new Intent();
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", true);
                    List<ImageItemModel> imageItems = new ArrayList<ImageItemModel>();
                    int currentPostion = 0;
                    for (KTChatMessage imgMsg : imageMessages) {
                        ImageItemModel imageItemModel = new ImageItemModel();
                        // Messages without media fall back to mExtraPath for the image.
                        if (imgMsg.media != null) {
                            imageItemModel.url = ((MediaImage) imgMsg.media).url;
                        } else {
                            imageItemModel.url = imgMsg.mExtraPath;
                        }
                        imageItems.add(imageItemModel);
                        // Matched by recordId; if several match, the last wins, and with no match
                        // the preview starts at 0.
                        if (recordId == imgMsg.recordId) {
                            currentPostion = imageMessages.indexOf(imgMsg);
                        }
                    }
                    intent.putExtra("image_postion", currentPostion);
                    args.put("image_urls", imageItems);
                    PageUtils.showImagePreview(intent, args, this);
                }
                break;
            // 505 opens a ChatController with the user as target and chatType 1, passing pageFrom
            // 201 in the intent.
            case 505:
                Intent intent = new Intent();
                intent.putExtra( "pageFrom", 201 );
                HashMap<String, Object> _args = new HashMap<String, Object>();
                User user = (User) userData;

                // Nothing opens unless userData is a User.
                if (userData instanceof User) {
                    _args.put( "target", user);
                    _args.put( "chatType", 1);
                    pushPage( getAppContext(), new ChatController(getAppContext(), intent, _args) );
                }

                break;
            // 506 opens UserProfilePage with the user under the mode key.
            case 506:
                Context c = AppContext.getContext();
                User input = (User) userData;
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("mode", input);
                Intent i = new Intent();
                pushPage(c, new UserProfilePage(c, i, args));
                break;

            // 508 shows a popup menu over the row with report and delete; copy is removed from the
            // inflated menu.
            case 508: {

                final KTChatMessage chatMessage = (KTChatMessage) userData;
                // The app context must be an Activity here to supply a MenuInflater.
                Activity activity = (Activity) AppContext.getContext();
                MenuInflater menuInflater = activity.getMenuInflater();
                Menu menu = new MenuBuilder(activity);
                menuInflater.inflate(R.menu.lanvotec_menu_chatitems, menu);
                menu.removeItem(R.id.lanvotec_menuitem_chatitems_copy);

                PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
                params.menu = menu;
                final View anchor = PageUtils.findViewForItem(listView2, item);
                params.anchor = anchor;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                // Offsets are half the row's width and minus half its height, measured from the
                // row's view.
                params.offsetX = anchor.getWidth() / 2;
                params.offsetY = -anchor.getHeight() / 2;
                params.callback = new MenuPopupWindow.MenuItemListener() {
                    @Override
                    public void onItemClick(MenuPopupWindow popupWindow, MenuItem menuItem) {
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.lanvotec_menuitem_chatitems_report) {
                            // Report passes the sender id as a string.
                            ChatConnection.openReportPage(chatMessage, String.valueOf(chatMessage.mSenderId), StrangerConversationPage.this);
                        } else if (itemId == R.id.lanvotec_menuitem_chatitems_delete) {
                            // Delete removes the message through KTChat first, then drops the row
                            // locally and refreshes.
                            KTChat.deleteMessage(chatMessage, false);
                            adapter.removeItem( item );
                            if (listView2 != null) {
                                adapter.refresh();
                            }
                        }
                    }

                    @Override
                    public void onCancel(MenuPopupWindow popupWindow) {
                    }
                };
                showPopupMenu(params);
                break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Paging state is cleared after the base back handling.
        this.resetLoadState();

    }

    @Override
    public void onResume(Context c) {
        super.onResume(c);
        // KTChat's play-sound flag stays off while this page is resumed; onDestroy turns it back
        // on.
        KTChat.setPlaySound(false);
    }

    @Override
    public void onDestroy(Context c) {
        super.onDestroy(c);
        KTChat.setPlaySound(true);
        MessageHelper.resetStrangerState();
    }
}
