/*
 * Parses one page of a paginated list reply: counters, numeric and string cursors, a game id and
 * an ended flag. It then reads the array under the key given at construction and turns each entry
 * into an instance of the given item class, filled through fromJSON.
 */
package com.elmetia.model;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListResponseSpec implements JsonModel {
	public int total;
	public long time;
	public int previousCursor;
	public int nextCursor;
	public String previousCursorStr;
	public String nextCursorStr;
	public String gameId;
	/**
	 * -10 marks a reply with no "ended" value, and fromJSON falls back to it when the key is
	 * missing.
	 */
	public int endedFlag = -10;

	public String arrayKey;
	public Class itemClass;
	/**
	 * This field is static, so it holds the last object parsed by any instance.
	 */
	public static JSONObject lastJson;
	public ArrayList<JsonModel> items;

	public ListResponseSpec(String arrayKey, Class itemClass) {
		this.arrayKey = arrayKey;
		this.itemClass = itemClass;
	}

	@Override
	public void fromJSON(JSONObject jo, String raw) {
		if (jo == null) {
			return;
		}
		lastJson = jo;
		total = jo.optInt("total");
		time = jo.optLong("time");

		previousCursor = jo.optInt("previous_cursor");
		nextCursor = jo.optInt("next_cursor");

		previousCursorStr = jo.optString("previous_cursor_str");
		nextCursorStr = jo.optString("next_cursor_str");
		gameId = jo.optString("game_id");

		endedFlag = jo.optInt("ended", -10);

		JSONArray array = jo.optJSONArray(arrayKey);
		int length = null == array ? 0 : array.length();
		items = new ArrayList<JsonModel>();

		for (int i = 0; i < length; i++) {
			// Entries are skipped when itemClass is null or is not a JsonModel. A class without a
			// usable no-argument constructor is logged and skipped.
			if (itemClass != null && JsonModel.class.isAssignableFrom(itemClass)) {
				try {
					JsonModel item = (JsonModel) itemClass.newInstance();
					item.fromJSON(array.optJSONObject(i), raw);
					items.add(item);
				} catch (InstantiationException e) {
					KTLog.d("KTPaginator", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTPaginator", "", e);
				}

			}
		}
	}

	public ArrayList<JsonModel> getItems() {
		return items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}
}
