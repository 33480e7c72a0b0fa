/*
 * Keeps the chat database's conversation rows in step with kt_messages and hands them to the UI.
 * Every message change goes through updateConversation, which first recomputes the chat badge and
 * then rebuilds one conversation row from the newest non-deleted message and that target's unread
 * count. Callers then enqueue "kt.conv.updated" so that lists reload through getConversations.
 * Messages move from status 1 to status 2 in setActiveChatId and resetStrangerState. The static
 * userCache is filled by queryUsers from the account API and read back by hasUser and
 * cachedTargets.
 */
package com.elmetia.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.chat.model.BlockList;
import com.elmetia.core.Badges;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversations kept in the chat database (kt_conversations, and kt_stranger_conversation
 * for users the player has no conversation with yet), their unread counts, the block list and
 * the users met in chat. While a received message is unread, the chat badge (2048) is set.
 */
public class MessageHelper {
    /**
     * Users by id, as loaded by queryUsers.
     */
    public static Map<String, User> userCache = new HashMap<String, User>();
    /**
     * isUserBlocked answers false while this is null.
     */
    public static BlockList blockList;
    /**
     * The newest stranger conversation; its unreadCount counts the unread messages of all
     * strangers. Null when there is none.
     */
    public static ConversationRef latestStranger;

    /**
     * Refreshes the conversation of the user that KTChat.messageUserId gives for the message, in
     * the table its stranger flag selects, and then enqueues the update notification.
     */
    public static void notifyMessageInserted(KTChatMessage message) {
        updateConversation(KTChat.database.getWritableDatabase(), KTChat.messageUserId(message), message.isStranger);
        NotificationCenter.enqueueNotification(new Notification("kt.conv.updated"));
    }

    /**
     * Works like notifyMessageInserted, but on the database handle the caller already holds and
     * with the delete-success notification.
     */
    public static void notifyMessageRemoved(KTChatMessage message, SQLiteDatabase db) {
        updateConversation(db, KTChat.messageUserId(message), message.isStranger);
        NotificationCenter.enqueueNotification(new Notification("kt.chat.messages.delete.success"));
    }

    /**
     * Sets the conversation with targetId from its messages: the newest one left, and the number
     * of unread ones. A conversation with no message left keeps its row.
     */
    static void updateConversation(SQLiteDatabase db, String targetId, boolean stranger) {
        // Runs before the early return below, so the badge is recomputed even when the
        // conversation has no message left.
        updateBadge(db);
        String table = stranger ? "kt_stranger_conversation" : "kt_conversations";
        String strangerFlag = stranger ? "1" : "0";
        // Finds the newest non-deleted message in either direction with targetId under the given
        // stranger flag; db_id DESC with limit 1 picks the last inserted row, not the latest time.
        Cursor cursor = db.query("kt_messages", null,
                "(sender_id = ? OR receiver_id = ?) AND is_stranger = ? AND is_deleted = 0",
                new String[]{targetId, targetId, strangerFlag}, null, null, "db_id DESC", "1");
        KTChatMessage last = null;
        if (cursor.moveToNext()) {
            last = new KTChatMessage();
            last.fromCursor(cursor);
        }
        cursor.close();
        // With nothing left, the row keeps its previous last message and unread count.
        if (last == null) {
            return;
        }
        // Unread counts only messages the target sent that still have status 1. For example, if
        // the target sent db_id 7 and 9 with status 1 and the player replied with 10, the row gets
        // last_db_id 10 and offline_total 2.
        cursor = db.rawQuery("SELECT count(*) FROM kt_messages WHERE sender_id = ? AND status = 1"
                + " AND is_stranger = ? AND is_deleted = 0", new String[]{targetId, strangerFlag});
        cursor.moveToNext();
        int unread = cursor.getInt(0);
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("last_db_id", last.recordId);
        values.put("target_id", targetId);
        values.put("offline_total", unread);
        // Text messages (type 1) store their text; other types store the media string that
        // readConversation parses back with readMedia.
        values.put("last_message_content", last.type == 1 ? last.mText : last.mediaData());
        values.put("last_message_time", last.time);
        values.put("last_message_type", last.type);
        values.put("last_message_status", last.status);
        values.put("last_message_id", last.messageId);
        // This is an upsert keyed on target_id: the first message inserts the row because the
        // update touches nothing, and later messages overwrite it.
        if (db.update(table, values, "target_id = ?", new String[]{targetId}) == 0) {
            db.insert(table, null, values);
        }
    }

    /**
     * Sets the chat badge from the number of unread messages received.
     */
    private static void updateBadge(SQLiteDatabase db) {
        // Counts every non-deleted status 1 row across all conversations, stranger ones included;
        // setBadge posts only when the bit actually changes.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM kt_messages WHERE status = ? AND is_deleted = ?",
                new String[]{"1", "0"});
        cursor.moveToNext();
        Badges.setBadge(2048, cursor.getInt(0) > 0);
        cursor.close();
    }

    /**
     * Checks only kt_conversations, so a user known only from stranger messages gives false.
     */
    static boolean hasConversation(String targetId) {
        Cursor cursor = KTChat.database.getReadableDatabase().query("kt_conversations", null, "target_id = ?",
                new String[]{targetId}, null, null, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    /**
     * The conversations, newest first; latestStranger is read again with them.
     */
    public static List<ConversationRef> getConversations() {
        List<ConversationRef> conversations = new ArrayList<ConversationRef>();
        // With no database there is an empty list, and latestStranger is left as it was.
        if (KTChat.database == null) {
            return conversations;
        }
        SQLiteDatabase db = KTChat.database.getReadableDatabase();
        Cursor cursor = db.query("kt_conversations", null, null, null, null, null, "last_message_time DESC");
        while (cursor.moveToNext()) {
            conversations.add(readConversation(cursor));
        }
        cursor.close();

        // Reset before reading, so an empty stranger table leaves it null.
        latestStranger = null;
        cursor = db.query("kt_stranger_conversation", null, null, null, null, null, "last_message_time DESC");
        // Rows come newest first, so the first becomes latestStranger and the rest only add their
        // unread counts; rows with 2, 0 and 3 unread give the newest row with unreadCount 5.
        while (cursor.moveToNext()) {
            ConversationRef conv = readConversation(cursor);
            if (latestStranger == null) {
                latestStranger = conv;
            } else {
                latestStranger.unreadCount += conv.unreadCount;
            }
        }
        cursor.close();
        return conversations;
    }

    private static ConversationRef readConversation(Cursor cursor) {
        ConversationRef conv = new ConversationRef();
        conv.conversationId = cursor.getString(cursor.getColumnIndex("target_id"));
        conv.unreadCount = cursor.getInt(cursor.getColumnIndex("offline_total"));
        conv.lastTime = cursor.getLong(cursor.getColumnIndex("last_message_time"));
        conv.sendStatus = cursor.getInt(cursor.getColumnIndex("last_message_status"));
        conv.lastMessageType = cursor.getInt(cursor.getColumnIndex("last_message_type"));
        String content = cursor.getString(cursor.getColumnIndex("last_message_content"));
        // Only one of lastMessageText and lastMessageMedia is filled; the other keeps its default.
        if (conv.lastMessageType == 1) {
            conv.lastMessageText = content;
        } else {
            // A throwaway message parses the stored string, and the parsed media is taken from its
            // media field.
            KTChatMessage message = new KTChatMessage();
            message.type = conv.lastMessageType;
            message.readMedia(content);
            conv.lastMessageMedia = message.media;
        }
        return conv;
    }

    public static boolean hasMessages() {
        if (KTChat.database == null) {
            return false;
        }
        // Counts any non-deleted message, stranger ones included.
        Cursor cursor = KTChat.database.getReadableDatabase().rawQuery(
                "SELECT count(*) FROM kt_messages WHERE is_deleted = ?", new String[]{"0"});
        cursor.moveToNext();
        boolean has = cursor.getInt(0) > 0;
        cursor.close();
        return has;
    }

    /**
     * Marks what the user with this id sent as read; called when the chat with that user opens
     * and again when it closes.
     */
    public static void setActiveChatId(String userId) {
        if (KTChat.database == null) {
            return;
        }
        SQLiteDatabase db = KTChat.database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", 2);
        // The update does not filter is_stranger, so the user's regular and stranger messages are
        // both marked; that is why both conversation rows are recomputed next.
        db.update("kt_messages", values, "sender_id = ? AND status = 1", new String[]{userId});
        updateConversation(db, userId, false);
        updateConversation(db, userId, true);
        NotificationCenter.enqueueNotification(new Notification("kt.conv.updated"));
    }

    /**
     * Marks every stranger message as read (the stranger list is being looked at).
     */
    public static void resetStrangerState() {
        if (KTChat.database == null) {
            return;
        }
        SQLiteDatabase db = KTChat.database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", 2);
        db.update("kt_messages", values, "is_stranger = 1 AND status = 1", null);
        values = new ContentValues();
        values.put("offline_total", 0);
        // Sets offline_total to 0 on every stranger row directly instead of recounting per target,
        // matching the status update just made.
        db.update("kt_stranger_conversation", values, null, null);
        updateBadge(db);
        // Keeps the in-memory stranger entry in step, so it shows zero before getConversations
        // runs again.
        if (latestStranger != null) {
            latestStranger.unreadCount = 0;
        }
        NotificationCenter.enqueueNotification(new Notification("kt.conv.updated"));
    }

    public static boolean isUserBlocked(String userId) {
        return blockList != null && blockList.containsUid(userId);
    }

    public static boolean hasUser(String userId) {
        return userCache.containsKey(userId);
    }

    /**
     * Loads the users with these ids into userCache (with reload false, only those not there
     * yet). The handler gets 50001 with the users (a List of KTChatTarget, in the order of ids)
     * or 50002 with the KTError. Returns the request's tag, or null when nothing was requested.
     */
    public static String queryUsers(boolean reload, final List<String> userIds, final Handler handler) {
        // With reload set, every id is requested; otherwise only ids absent from userCache are.
        // For example, ids [a, b, c] with a cached and reload false request [b, c].
        ArrayList<String> missing = new ArrayList<String>();
        for (String id : userIds) {
            if (reload || !userCache.containsKey(id)) {
                missing.add(id);
            }
        }
        // When everything is cached, the answer still goes through the handler's queue, and the
        // null return means no request was made.
        if (missing.isEmpty()) {
            handler.obtainMessage(50001, cachedTargets(userIds)).sendToTarget();
            return null;
        }
        int tag = AccountApi.listUsersByIds(null, missing, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (success) {
                    // Success fills the cache first, so cachedTargets below sees the new users;
                    // the answer covers every requested id found in the cache, including ones that
                    // were already cached.
                    for (JsonModel model : ((ListResponseSpec) result).getItems()) {
                        User user = (User) model;
                        userCache.put(user.userId, user);
                    }
                    // Ids the server did not return are skipped, so with [a, b, c] requested and
                    // only b returned, the handler gets [a, b].
                    handler.obtainMessage(50001, cachedTargets(userIds)).sendToTarget();
                } else {
                    handler.obtainMessage(50002, error).sendToTarget();
                }
            }
        });
        return String.valueOf(tag);
    }

    /**
     * Builds the list in the order of userIds from cached users only, adding each User as a
     * KTChatTarget.
     */
    private static List<KTChatTarget> cachedTargets(List<String> userIds) {
        List<KTChatTarget> targets = new ArrayList<KTChatTarget>();
        for (String id : userIds) {
            User user = userCache.get(id);
            if (user != null) {
                targets.add(user);
            }
        }
        return targets;
    }
}
