/*
 * Search keyword kept as a database row. Only keyword is stored, and it also serves as the id.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvotec.config.Identifiable;

public class SearchSuggestion implements Identifiable, DbEntity {
	/**
	 * type is not stored, so suggestions loaded from a cursor keep type 0.
	 */
	public int type;
	public String keyword;

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("keyword", keyword);
		return values;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		keyword = cursor.getString(cursor.getColumnIndex("keyword"));
	}

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(keyword);
	}

	@Override
	public String getId() {
		return keyword;
	}
}
