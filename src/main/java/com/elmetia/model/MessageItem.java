/*
 * Models an inbox message that moves between JSON and a database row. fromJSON and toJSON cover
 * the whole message, including the action type nested under "action_data". The row form keeps only
 * title, content and create time, packed as a JSON string in the "keyword_inbox" column.
 * loadFromCursor reads that column back, and isValid checks that it was non-empty.
 */
package com.elmetia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanvotec.util.JsonHelper;
import com.lanvotec.config.Identifiable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem implements Identifiable, DbEntity, JsonModel {
	
	public String msgId;
	public String type;
	public String clickValue;
	public long createTime;
	public String title;
	public String content;
	public String downloadUrl;
	public String iconUrl;
	public int alertLevel;
	public String status;
	public int clicked;
	public String buttonTitle;

	public String keywordInbox;

	public boolean dirty = false;
	public int storeVersion = 2;
	public int actionType;

	@Override
	public void fromJSON(JSONObject jo, String raw) {
		JSONObject json =JsonHelper.toJSONObject(raw,jo);
		// JsonHelper.toJSONObject is given both the raw text and the object, and a null result
		// leaves every field unchanged.
		if(null==json) return;
		msgId = json.optString("msg_id");
		type = json.optString("type");
		clickValue = json.optString("click_value");
		createTime = json.optLong("create_time");
		title = json.optString("title");
		content = json.optString("content");
		downloadUrl = json.optString("download_url");
		iconUrl = json.optString("icon_url");
		alertLevel = json.optInt("alert_level");
		status = json.optString("status");
		clicked = json.optInt("clicked");
		buttonTitle = json.optString("button_title");

		JSONObject actionJson = json.optJSONObject("action_data");
		if (actionJson != null) {
			actionType = actionJson.optInt("type");
		}
	}

	public JSONObject toJSON() {

		JSONObject jo = new JSONObject();
		try {
			jo.put("msg_id", msgId);
			jo.put("type", type);
			jo.put("click_value", clickValue);
			jo.put("create_time", createTime);
			jo.put("title", title);
			jo.put("content", content);
			jo.put("download_url", downloadUrl);
			jo.put("icon_url", iconUrl);
			jo.put("alert_level", alertLevel);
			jo.put("status", status);
			jo.put("button_title", buttonTitle);
			jo.put("clicked", clicked);

			
			// actionType goes into a nested object so that fromJSON can read it back from
			// "action_data".
			JSONObject actionJson = new JSONObject();
			actionJson.put("type", actionType);
			
			jo.put("action_data", actionJson);
		} catch (Exception e) {
		}
		return jo;
	}

	@Override
	public String getId() {
		return msgId;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Only three fields are stored, under camel-case keys unlike the snake_case keys of
		// toJSON, so a loaded row restores just title, content and createTime.
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("content", content);
			json.put("createTime", createTime);
			values.put("keyword_inbox", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		// keywordInbox is kept as read, so isValid can test it even when the JSON inside cannot be
		// parsed.
		keywordInbox = cursor.getString(cursor.getColumnIndex("keyword_inbox"));
		JSONObject json;
		try {
			json = new JSONObject(keywordInbox);
			title = json.optString("title");
			content = json.optString("content");
			createTime = json.optLong("createTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(keywordInbox);
	}
}
