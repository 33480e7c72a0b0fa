/*
 * Stores a User's id, nickname, gender, avatar url and influence score as a database row and
 * restores them from a cursor.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvotec.config.Identifiable;

/**
 * User stored as a database row; column names must stay in step between toContentValues and
 * loadFromCursor.
 */
public class UserRecord extends User implements Identifiable, DbEntity {

    public UserRecord() {
    }

    /**
     * Copies five fields from the given user; influence is the same object reference, so a score
     * change shows in both.
     */
    public UserRecord(User user) {
        userId = user.userId;
        nickname = user.nickname;
        gender = user.gender;
        headUrl = user.headUrl;
        influence = user.influence;
    }

    @Override
    public String getId() {
        return userId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", this.userId);
        values.put("nickname", this.nickname);
        // Gender and score are boxed for ContentValues; loadFromCursor reads gender back as text
        // parsed to an int and the score with getInt.
        values.put("gender", Integer.valueOf(this.gender));
        values.put("headurl", this.headUrl);
        values.put("influence_points", Long.valueOf(this.influence.score));
        return values;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        userId = c.getString(c.getColumnIndex("id"));
        nickname = c.getString(c.getColumnIndex("nickname"));
        gender = Integer.parseInt(c.getString(c.getColumnIndex("gender")));
        headUrl = c.getString(c.getColumnIndex("headurl"));
        influence.score = c.getInt(c.getColumnIndex("influence_points"));
    }

    @Override
    public boolean isValid() {
        // Only a non-empty user id makes the row valid.
        return !TextUtils.isEmpty(userId);
    }

}
