/*
 * Runs the logged-in player's chat through static state shared by all callers. init opens the
 * per-user database and logs in. getChatServerAddress fetches a socket address and connects;
 * socketListener then logs in when the socket opens and hands each text frame to handleMessage.
 * Outgoing messages wait in sending, by record id, until the server's answer or the socket's close
 * marks them sent or failed. Incoming ones are acknowledged, checked for duplicates and stored,
 * and every outcome reaches the pages as a notification built by postNotification.
 */
package com.elmetia.chat;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.chat.db.ChatDatabase;
import com.elmetia.chat.model.BlockList;
import com.elmetia.chat.model.ChatConfig;
import com.elmetia.chat.net.ChatConnection;
import com.elmetia.chat.websocket.ConnectionException;
import com.elmetia.chat.websocket.ConnectionListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.support.DbHelper;
import com.elmetia.support.SoundManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The chat of the logged-in player: its database, its session on the chat socket (login, sending,
 * receiving and acknowledging messages), the block list, and the notifications the chat pages
 * listen to ("kt.chat.message.receive_success", "kt.chat.message.send.success", ...).
 */
public class KTChat {
    private static final String TAG = "KTChat";
    /**
     * Most messages one page query returns; a shorter page means the history has run out.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The chat database of the logged-in player, opened by init.
     */
    public static ChatDatabase database;
    /**
     * The user whose database is open, so init can tell a user switch from a repeated call.
     */
    private static String databaseUserId;
    private static ChatConfig config;
    /**
     * Stops getChatServerAddress from starting a second address request while one is running;
     * cleared when the socket opens or closes, or when connecting fails.
     */
    private static boolean connecting;
    /**
     * Id of the user whose chat page is open; messages from that user are stored as read.
     */
    private static String chattingId;
    private static boolean playSound = true;
    /**
     * Messages sent and not answered yet, by record id (sent as "r").
     */
    private static final HashMap<Integer, KTChatMessage> sending = new HashMap<Integer, KTChatMessage>();

    /**
     * Callbacks of the chat socket: they send the login, route incoming frames and fail the sends
     * still waiting for an answer.
     */
    private static final ConnectionListener socketListener = new ConnectionListener() {
        @Override
        public void onOpen() {
            connecting = false;
            User user = LoginManager.getLoginUser();
            if (user != null) {
                // The login goes out as soon as the socket opens; its answer comes back as
                // RESPONSE_LOGIN in handleMessage.
                ChatConnection.login(user.userId, user.userToken);
            }
        }

        @Override
        public void onMessage(String text) {
            try {
                handleMessage(new JSONObject(text));
            } catch (JSONException e) {
                KTLog.e(TAG, "bad chat message: " + text, e);
            }
        }

        @Override
        public void onClose(String reason) {
            connecting = false;
            ChatConnection.loggedIn = false;
            // A copy is iterated because sendFailed removes entries from sending; every send still
            // waiting when the socket closes fails with code 0.
            for (KTChatMessage message : new ArrayList<KTChatMessage>(sending.values())) {
                sendFailed(message, 0);
            }
        }
    };

    public static String url(String path) {
        return ApiUrls.buildUrl(path);
    }

    /**
     * Opens the logged-in player's chat: the database, then the session on the chat socket.
     */
    public static void init() {
        User user = LoginManager.getLoginUser();
        if (user == null) {
            return;
        }
        // The database is reopened only on the first call or for a different user, so repeated
        // init calls just log in again.
        if (database == null || !user.userId.equals(databaseUserId)) {
            if (database != null) {
                database.close();
            }
            database = new ChatDatabase(AppContext.getContext(), user.userId);
            databaseUserId = user.userId;
            // what was still being sent when the last session ended has failed
            database.markTimedOutMessages();
            database.trimOldMessages();
            List<BlockList> rows = new ArrayList<BlockList>();
            // The cached block list is the first row of kt_blacklist; an empty table leaves it
            // null, so getBlackList(true) will fetch it from the server.
            DbHelper.loadRows(database.getReadableDatabase(), "kt_blacklist", rows, BlockList.class);
            MessageHelper.blockList = rows.isEmpty() ? null : rows.get(0);
        }
        // The login is sent on every call, even when the database was already open.
        ChatConnection.login(user.userId, user.userToken);
    }

    /**
     * Asks the server for the chat socket's address and connects to it.
     */
    public static void getChatServerAddress() {
        // A request already running makes this return without any notice.
        if (connecting) {
            return;
        }
        connecting = true;
        ChatConnection.requestWebSocketAddress(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (success) {
                    // The config is kept for later: after a successful login, handleMessage reads
                    // its pingInterval and closeWait.
                    config = new ChatConfig();
                    config.fromJSON((JSONObject) result, null);
                    try {
                        ChatConnection.connectAndSend(config.server, socketListener);
                        // Returning here leaves connecting true until the socket's onOpen or
                        // onClose clears it.
                        return;
                    } catch (ConnectionException e) {
                        KTLog.e(TAG, "cannot connect the chat", e);
                    }
                }
                // Reached when the address request failed or the connection threw; both are
                // reported as a failed login.
                connecting = false;
                postNotification("kt.chat.user.login.failed", 0, 0, null);
            }
        });
    }

    /**
     * Ends the session on the chat socket; notify posts "kt.chat.user.logout.success".
     */
    public static void logout(boolean notify) {
        ChatConnection.logout();
        ChatConnection.disconnect();
        if (notify) {
            postNotification("kt.chat.user.logout.success", 0, 0, null);
        }
    }

    private static void handleMessage(JSONObject json) {
        // Frames are routed by their command; any command not handled below is ignored.
        String cmd = json.optString(KTChatConfig.KEY_CMD);
        if (KTChatConfig.RESPONSE_LOGIN.equals(cmd)) {
            // Code 0 means success. Only then are the ping interval and close timer started and
            // the block list loaded (from the cache if one is held).
            if (json.optInt(KTChatConfig.KEY_CODE) == 0) {
                ChatConnection.loggedIn = true;
                ChatConnection.setPingInterval(config.pingInterval);
                ChatConnection.startTimeoutTimer(config.closeWait, false);
                getBlackList(true);
                postNotification("kt.chat.user.login.success", 0, 0, null);
            } else {
                ChatConnection.disconnect();
                postNotification("kt.chat.user.login.failed", 0, 0, null);
            }
        } else if (KTChatConfig.RESPONSE_SEND_MESSAGE.equals(cmd)) {
            // The answer is matched to its message by the record id, which was sent as the random
            // number. An answer with no waiting message, such as one that comes after a close has
            // already failed it, is dropped.
            KTChatMessage message = sending.remove(json.optInt(KTChatConfig.KEY_RANDOMNUM));
            if (message == null) {
                return;
            }
            if (json.optInt(KTChatConfig.KEY_CODE) == 0) {
                message.messageId = json.optString(KTChatConfig.KEY_MESSAGE_ID);
                // The server's time replaces the local one when the answer has it; otherwise the
                // send time stays.
                message.time = json.optLong(KTChatConfig.KEY_TIME, message.time);
                // 4 means sent; only msg_id, date and status are written back to the row.
                message.status = 4;
                database.updateMessage(message, Arrays.asList("msg_id", "date", "status"), null);
                // The conversation row of the message's other user is refreshed to show the sent
                // message.
                MessageHelper.updateConversation(database.getWritableDatabase(), messageUserId(message), false);
                postNotification("kt.chat.message.send.success", 0, 0, message);
            } else {
                // A refused send reports the server's failure code as both arg1 and arg2.
                sendFailed(message, json.optInt(KTChatConfig.KEY_SEND_FAILURE_CODE));
            }
        } else if (KTChatConfig.RESPONSE_RECEIVED_MESSAGE.equals(cmd)) {
            receive(json);
        }
    }

    private static void receive(JSONObject json) {
        KTChatMessage message = new KTChatMessage();
        message.messageId = json.optString(KTChatConfig.KEY_MESSAGE_ID);
        message.mSenderId = json.optInt(KTChatConfig.KEY_MESSAGE_SENDERID);
        message.mReceiverId = json.optInt(KTChatConfig.KEY_RECEIVE_MESSAGE_RECEVICERID);
        message.type = json.optInt(KTChatConfig.KEY_TYPE);
        message.time = json.optLong(KTChatConfig.KEY_TIME);
        message.mTargetType = 1;
        String content = json.optString(KTChatConfig.KEY_MESSAGE_CONTENT);
        // Type 1 content is the text itself; other types carry media as JSON text, which readMedia
        // parses for 2 and 10 only.
        if (message.type == 1) {
            message.mText = content;
        } else {
            message.readMedia(content);
        }
        // acknowledged, so the server does not deliver it again
        JSONObject ack = new JSONObject();
        try {
            ack.put(KTChatConfig.KEY_CMD, KTChatConfig.CMD_RECEIVED_MESSAGE_ACK);
            ack.put(KTChatConfig.KEY_MESSAGE_ID, message.messageId);
        } catch (JSONException e) {
        }
        // The ack is sent before the duplicate check, so a message already stored is still
        // acknowledged and stops being delivered again.
        ChatConnection.sendRaw(ack.toString());
        if (database.hasMessage(message)) {
            return;
        }
        String senderId = String.valueOf(message.mSenderId);
        // A sender with no conversation yet makes this a stranger message, which is posted under
        // its own notice name.
        message.isStranger = !MessageHelper.hasConversation(senderId);
        // Stored as read (2) when the sender's chat is open, else unread (1). For example, with
        // chattingId "42", a message from sender 42 is stored as read and plays no sound.
        message.status = senderId.equals(chattingId) ? 2 : 1;
        database.insertMessage(message);
        if (playSound && message.status == 1) {
            SoundManager.playSound(SoundManager.A_KT_NEW_MESSAGE);
        }
        postNotification(message.isStranger ? "kt.chat.recevier.stranger.message" : "kt.chat.message.receive_success",
                0, 0, message);
    }

    /**
     * Keeps a message the player is about to send (a new one, or a failed one sent again).
     */
    public static void onNewInstantMessage(String targetId, KTChatMessage message) {
        if (database == null) {
            return;
        }
        // A positive record id means the message already has a row (a resend), so that row is
        // updated rather than a second one inserted.
        if (message.recordId > 0) {
            database.updateMessage(message, null, null);
            MessageHelper.updateConversation(database.getWritableDatabase(), targetId, false);
        } else {
            database.insertMessage(message);
        }
    }

    /**
     * Sends the message over the chat socket; an image is uploaded first. The answer posts
     * "kt.chat.message.send.success" or "kt.chat.message.send.failed" (arg1 and arg2: the server's code).
     */
    public static void sendMessage(final KTChatMessage message) {
        // Only an image message with a local file is uploaded first; a path starting with http
        // counts as already uploaded, and the message is sent at once.
        if (message.type == 2 && message.media instanceof MediaImage) {
            final MediaImage image = (MediaImage) message.media;
            if (image.path == null) {
                // mExtraPath supplies the file when the image has no path of its own.
                image.path = message.mExtraPath;
            }
            if (image.path != null && !image.path.startsWith("http")) {
                ChatConnection.uploadImage(message, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                        if (success) {
                            // After the upload the server's url also becomes the thumbnail and the
                            // path, so a later resend sees an http path and skips the upload.
                            image.fromJSON((JSONObject) result, null);
                            image.thumbUrl = image.url;
                            image.path = image.url;
                            if (database != null) {
                                // Only extra_data is written, so the stored media now points at
                                // the uploaded image.
                                database.updateMessage(message, Arrays.asList("extra_data"), null);
                            }
                            send(message);
                        } else {
                            // A failed upload fails the message with code 0, and nothing is sent.
                            sendFailed(message, 0);
                        }
                    }
                });
                return;
            }
        }
        send(message);
    }

    private static void send(KTChatMessage message) {
        JSONObject json = new JSONObject();
        try {
            json.put(KTChatConfig.KEY_CMD, KTChatConfig.CMD_SEND_MESSAGE);
            json.put(KTChatConfig.KEY_SEND_MESSAGE_RECEVICERID, message.mReceiverId);
            json.put(KTChatConfig.KEY_TYPE, message.type);
            json.put(KTChatConfig.KEY_MESSAGE_CONTENT, message.type == 1 ? message.mText : message.mediaData());
            // The record id travels as the random number, which is how handleMessage finds the
            // message when the answer comes back.
            json.put(KTChatConfig.KEY_RANDOMNUM, message.recordId);
        } catch (JSONException e) {
        }
        // The online state is read before sending, and a send while offline fails at once with
        // code 0. The message still goes into sending first, so sendFailed finds and removes it.
        boolean online = ChatConnection.isConnected() || ChatConnection.loggedIn;
        sending.put(message.recordId, message);
        ChatConnection.sendRaw(json.toString());
        if (!online) {
            sendFailed(message, 0);
        }
    }

    private static void sendFailed(KTChatMessage message, int code) {
        // Removing first means a later answer for the same record id finds nothing and is ignored.
        sending.remove(message.recordId);
        // 5 means failed; only the status column is written.
        message.status = 5;
        if (database != null) {
            database.updateMessage(message, Arrays.asList("status"), null);
            MessageHelper.updateConversation(database.getWritableDatabase(), messageUserId(message), false);
        }
        postNotification("kt.chat.message.send.failed", code, code, message);
    }

    /**
     * Posts "kt.chat.messages.load.success" with the page of messages with this user before
     * first (the newest page when first is null or its nextPageId 0), oldest first. The oldest
     * message gets the nextPageId of the page before it (-1: none).
     */
    public static void loadNextPage(String targetId, KTChatMessage first) {
        // Without a database the load fails and no page is posted.
        if (database == null) {
            postNotification("kt.chat.messages.load.failed", 0, 0, null);
            return;
        }
        ArrayList<KTChatMessage> page = new ArrayList<KTChatMessage>();
        // When first has a negative nextPageId there are no older messages, so an empty page is
        // posted as a success.
        if (first == null || first.nextPageId >= 0) {
            ChatDatabase.WhereBuilder where = new ChatDatabase.WhereBuilder("is_deleted", 0)
                    .andAnyEquals(targetId, "sender_id", "receiver_id").orderBy("db_id", true);
            // A positive nextPageId bounds the query by db_id; 0 loads from the newest message.
            if (first != null && first.nextPageId > 0) {
                where.andBetween("db_id", 0, first.nextPageId, false);
            }
            page = newestFirst(database.selectMessages(where));
            Collections.reverse(page);
            if (!page.isEmpty()) {
                KTChatMessage oldest = page.get(0);
                // For example, when 20 messages come back, the oldest, say record 81, gets
                // nextPageId 81 and the next call bounds db_id by 81. With 7 messages it gets -1,
                // and paging stops.
                oldest.nextPageId = page.size() < PAGE_SIZE ? -1 : oldest.recordId;
            }
        }
        postNotification("kt.chat.messages.load.success", 0, 0, page);
    }

    /**
     * Posts "kt.chat.stranger.messages.success" with the page of stranger messages before last
     * (from the newest when last is null), newest first.
     */
    public static void queryStrangerMessages(KTChatMessage last) {
        // Unlike loadNextPage, a missing database still posts success, with an empty page.
        ArrayList<KTChatMessage> page = new ArrayList<KTChatMessage>();
        if (database != null) {
            ChatDatabase.WhereBuilder where = new ChatDatabase.WhereBuilder("is_stranger", 1).and("is_deleted", 0)
                    .orderBy("db_id", true);
            // The last message's record id bounds the next page; no end marker is set here.
            if (last != null) {
                where.andBetween("db_id", 0, last.recordId, false);
            }
            page = newestFirst(database.selectMessages(where));
        }
        postNotification("kt.chat.stranger.messages.success", 0, 0, page);
    }

    /**
     * Keeps at most PAGE_SIZE messages from the front of the list, in its order, and null gives an
     * empty list; for example, 35 rows give the first 20.
     */
    private static ArrayList<KTChatMessage> newestFirst(List<KTChatMessage> messages) {
        ArrayList<KTChatMessage> page = new ArrayList<KTChatMessage>();
        if (messages != null) {
            page.addAll(messages.subList(0, Math.min(PAGE_SIZE, messages.size())));
        }
        return page;
    }

    public static void deleteMessage(KTChatMessage message, boolean clear) {
        if (database != null) {
            database.removeMessage(message, clear);
        }
    }

    public static void deleteConversation(ConversationRef conversation) {
        if (database != null) {
            // Removes the messages from that sender, then the conversation's rows in both the
            // conversation table and the stranger conversation table.
            database.deleteSenderMessages(conversation.conversationId);
            String[] target = new String[]{conversation.conversationId};
            database.getWritableDatabase().delete("kt_conversations", "target_id = ?", target);
            database.getWritableDatabase().delete("kt_stranger_conversation", "target_id = ?", target);
        }
    }

    /**
     * Fetches the block list into MessageHelper.blockList (with cached true, one already there is
     * kept) and posts "kt.chat.blocklist.get.success" or "kt.chat.blocklist.get.failed".
     */
    public static void getBlackList(boolean cached) {
        User user = LoginManager.getLoginUser();
        // With cached true and a list already held, success is posted without any request.
        if (cached && MessageHelper.blockList != null) {
            postNotification("kt.chat.blocklist.get.success", 0, 0, null);
            return;
        }
        if (user == null) {
            postNotification("kt.chat.blocklist.get.failed", 0, 0, null);
            return;
        }
        // The answer goes through blockListListener, which posts kt.chat.blocklist.get.success or
        // .failed.
        ChatConnection.fetchBlockList(user.userToken, blockListListener("kt.chat.blocklist.get"));
    }

    public static void addBlockUser(User user) {
        // The server answers with the full list, which replaces the cached one through
        // blockListListener; this posts kt.chat.user.block.success or .failed.
        ChatConnection.addToBlockList(user, LoginManager.getLoginUser().userToken, blockListListener("kt.chat.user.block"));
    }

    public static void unBlockUser(User user) {
        // As with blocking, the returned list replaces the cached one, and
        // kt.chat.user.unblock.success or .failed is posted.
        ChatConnection.removeFromBlockList(user.userId, LoginManager.getLoginUser().userToken,
                blockListListener("kt.chat.user.unblock"));
    }

    /**
     * Keeps the block list the server answers and posts event + ".success", or ".failed".
     */
    private static KTNetRequestAdapter blockListListener(final String event) {
        return new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (success) {
                    BlockList blockList = new BlockList();
                    // The answer is the whole list: it replaces the cached list, and kt_blacklist
                    // is rewritten to hold this one row.
                    blockList.fromJSON((JSONObject) result, null);
                    MessageHelper.blockList = blockList;
                    if (database != null) {
                        DbHelper.replaceRows(database.getWritableDatabase(), "kt_blacklist", Arrays.asList(blockList));
                    }
                }
                postNotification(event + (success ? ".success" : ".failed"), 0, 0, null);
            }
        };
    }

    /**
     * Builds the report from the stored history around this record with the target user, and
     * passes the caller's listener through for the answer.
     */
    public static void reportChatContentInformServer(String messageId, int recordId, String targetId, String reportType,
                                                     KTNetRequestAdapter listener) {
        // the report carries the messages around the reported one
        String contents = new JSONArray(database.loadChatHistory(recordId, targetId)).toString();
        ChatConnection.reportMessage(messageId, reportType, contents, listener);
    }

    public static void markMessageAsReported(int recordId) {
        if (database != null) {
            // 1 marks the stored row as reported.
            database.setReportStatus(recordId, 1);
        }
    }

    /**
     * The chat with this user is open: what it sends is read at once.
     */
    public static void startChatting(String userId) {
        chattingId = userId;
    }

    public static void endChatting() {
        chattingId = null;
    }

    public static boolean isChattingStarted() {
        return chattingId != null;
    }

    /**
     * Whether a new message plays the sound (not while a chat page is showing).
     */
    public static void setPlaySound(boolean play) {
        playSound = play;
    }

    public static boolean isMessageSendFromMe(KTChatMessage message) {
        User user = LoginManager.getLoginUser();
        // Compares the numeric sender id, as text, with the user's id; false when nobody is logged
        // in.
        return user != null && String.valueOf(message.mSenderId).equals(user.userId);
    }

    /**
     * The id of the other user of the message's conversation.
     */
    public static String messageUserId(KTChatMessage message) {
        // For example, logged in as 7: a message from 7 to 9 gives "9", and a message from 9 to 7
        // also gives "9".
        return String.valueOf(isMessageSendFromMe(message) ? message.mReceiverId : message.mSenderId);
    }

    public static void postNotification(String name, int arg1, int arg2, Object obj) {
        Notification notification = new Notification(name);
        notification.arg1 = arg1;
        notification.arg2 = arg2;
        notification.obj = obj;
        NotificationCenter.enqueueNotification(notification);
    }
}
