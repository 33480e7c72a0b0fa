/*
 * Holds the blocked-user list as one comma-separated id string with its update time. It is filled
 * either from a server JSON reply or from a database row, and it is written back as a row. Only
 * uids and lastUpdateTime go into the row; code comes only from JSON.
 */
package com.elmetia.chat.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.elmetia.model.DbEntity;
import com.elmetia.model.JsonModel;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * 黑名单
 */
public class BlockList implements DbEntity, JsonModel {

    public String uids;
    public long lastUpdateTime;
    public int code;

    public boolean containsUid(String uid) {
        // This matches uid against the single ids in the uids string, not a substring of it. Null
        // uids means nothing is blocked.
        return uids != null && Arrays.asList(uids.split(",")).contains(uid);
    }

    @Override
    public boolean isValid() {
        // Every instance counts as valid, including one whose uids is null.
        return true;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("user_ids", uids);
        cv.put("last_update_time", lastUpdateTime);
        return cv;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        uids = cursor.getString(cursor.getColumnIndex("user_ids"));
        lastUpdateTime = cursor.getLong(cursor.getColumnIndex("last_update_time"));

    }

    @Override
    public void fromJSON(JSONObject jsonObj, String source) {
        uids = jsonObj.optString("uids");
        // The server's blist_time becomes lastUpdateTime. When keys are missing, optString and
        // optLong give an empty uids string and a zero time.
        lastUpdateTime = jsonObj.optLong("blist_time");
        code = jsonObj.optInt("code");
    }
}
