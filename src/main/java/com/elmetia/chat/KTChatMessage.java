/*
 * Carries one chat message between three forms. It is a database row through toContentValues and
 * fromCursor, which use the same column names, and KTChat builds the socket's JSON from its
 * fields. The media object is stored and sent as JSON text through mediaData, and readMedia parses
 * that text back. fromCursor reads extra_path before extra_data so that readMedia can put the
 * local file on a MediaImage.
 */
package com.elmetia.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanvotec.config.Identifiable;

import org.json.JSONObject;

import java.util.List;

/**
 * One chat message, as kept in the chat database (a row of kt_messages, recordId its db_id) and
 * sent over the chat socket (messageId is the server's id once it is sent). type: 1 text (mText),
 * 2 image (media a MediaImage, mExtraPath the local file), 10 link (media a MediaLink). status:
 * 1 received unread, 2 received read, 3 sending, 4 sent, 5 sending failed.
 */
public class KTChatMessage implements Identifiable {
    public int recordId;
    public String messageId;
    public int type;
    public long time;
    public String mText;
    public int status;
    public Object media;
    public String mExtraPath;
    public int mTargetType;
    public int mReceiverType;
    public int mReceiverId;
    public int mSenderType;
    public int mSenderId;
    public int mIsReported;
    public boolean isStranger;
    public boolean isOfflineMsg;
    /**
     * The paging bound KTChat.loadNextPage sets on a page's oldest message: -1 means no older
     * history, and a positive value bounds the next page.
     */
    public int nextPageId;
    public KTChatTarget sender;
    public KTChatTarget receiver;

    /**
     * The list item of a message is found by its record id.
     */
    @Override
    public String getId() {
        return String.valueOf(recordId);
    }

    public void copyValues(KTChatMessage other) {
        // Null or self does nothing; media, sender and receiver are shared with other as
        // references.
        if (other == null || other == this) {
            return;
        }
        recordId = other.recordId;
        messageId = other.messageId;
        type = other.type;
        time = other.time;
        mText = other.mText;
        status = other.status;
        media = other.media;
        mExtraPath = other.mExtraPath;
        mTargetType = other.mTargetType;
        mReceiverType = other.mReceiverType;
        mReceiverId = other.mReceiverId;
        mSenderType = other.mSenderType;
        mSenderId = other.mSenderId;
        mIsReported = other.mIsReported;
        isStranger = other.isStranger;
        isOfflineMsg = other.isOfflineMsg;
        nextPageId = other.nextPageId;
        sender = other.sender;
        receiver = other.receiver;
    }

    /**
     * The row of this message. modified, when given, keeps only those columns (an update of just
     * what changed); the columns in removed are left out.
     */
    public ContentValues toContentValues(List<String> modified, List<String> removed) {
        ContentValues values = new ContentValues();
        values.put("msg_id", messageId);
        values.put("type", type);
        values.put("date", time);
        values.put("text", mText);
        values.put("target_type", mTargetType);
        values.put("receiver_type", mReceiverType);
        values.put("receiver_id", mReceiverId);
        values.put("sender_type", mSenderType);
        values.put("sender_id", mSenderId);
        values.put("status", status);
        values.put("extra_data", mediaData());
        values.put("extra_path", mExtraPath);
        values.put("isreport", mIsReported);
        values.put("is_stranger", isStranger ? 1 : 0);
        // Every row written from here is marked not deleted, so an update of all columns also
        // clears a deletion.
        values.put("is_deleted", 0);
        values.put("nextPageId", nextPageId);
        if (modified != null) {
            // The keys are copied to an array first because removing from values while iterating
            // its key set would fail. For example, modified holding just status leaves only the
            // status column.
            for (String column : values.keySet().toArray(new String[0])) {
                if (!modified.contains(column)) {
                    values.remove(column);
                }
            }
        }
        // removed is applied after modified, so a column listed in both is left out.
        if (removed != null) {
            for (String column : removed) {
                values.remove(column);
            }
        }
        return values;
    }

    public void fromCursor(Cursor cursor) {
        // Each column is looked up by name, so the cursor must select every column read here.
        recordId = cursor.getInt(cursor.getColumnIndex("db_id"));
        messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        time = cursor.getLong(cursor.getColumnIndex("date"));
        mText = cursor.getString(cursor.getColumnIndex("text"));
        mTargetType = cursor.getInt(cursor.getColumnIndex("target_type"));
        mReceiverType = cursor.getInt(cursor.getColumnIndex("receiver_type"));
        mReceiverId = cursor.getInt(cursor.getColumnIndex("receiver_id"));
        mSenderType = cursor.getInt(cursor.getColumnIndex("sender_type"));
        mSenderId = cursor.getInt(cursor.getColumnIndex("sender_id"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        mExtraPath = cursor.getString(cursor.getColumnIndex("extra_path"));
        mIsReported = cursor.getInt(cursor.getColumnIndex("isreport"));
        isStranger = cursor.getInt(cursor.getColumnIndex("is_stranger")) == 1;
        nextPageId = cursor.getInt(cursor.getColumnIndex("nextPageId"));
        // extra_data is read last because readMedia depends on type and extra_path, both already
        // set.
        readMedia(cursor.getString(cursor.getColumnIndex("extra_data")));
    }

    /**
     * The media as text (the extra_data column, and the content sent for types 2 and 10).
     */
    String mediaData() {
        // Any other media, or none, gives null, as for text messages.
        if (media instanceof MediaImage) {
            return ((MediaImage) media).toJSON().toString();
        } else if (media instanceof MediaLink) {
            return ((MediaLink) media).toJSON().toString();
        }
        return null;
    }

    /**
     * Sets media from its text, by type: a MediaImage for 2, a MediaLink for 10.
     */
    void readMedia(String data) {
        // Cleared first, so missing or unreadable data leaves no earlier media behind.
        media = null;
        if (data == null || (type != 2 && type != 10)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            if (type == 2) {
                MediaImage image = new MediaImage();
                image.fromJSON(json, data);
                // The path comes from mExtraPath because the JSON never carries it.
                image.path = mExtraPath;
                media = image;
            } else {
                MediaLink link = new MediaLink();
                link.fromJSON(json, data);
                media = link;
            }
        } catch (Exception e) {
            // not media: the message shows without it
        }
    }
}
