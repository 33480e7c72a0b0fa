/*
 * Parses a share reward: an icon url, a duration and reward items each built by
 * KTRewardItem.createFromJSON. create constructs an object and parses it with a null tag.
 */
package com.elmetia.model;

import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

/**
 * 分享成功后数据奖励信息
 * 
 */
public class ShareReward implements Identifiable, JsonModel {

	public String iconUrl;
	public long duration;
	public ArrayList<JsonModel> items;

	public void fromJSON(JSONObject json, String tag) {
		if (json != null) {
			iconUrl = json.optString("icon_url");
			duration = json.optLong("duration");
			JSONArray arr = json.optJSONArray("contents");
			// A missing contents array yields an empty items list; a null json leaves items null.
			int size = arr == null ? 0 : arr.length();
			items = new ArrayList<JsonModel>();
			for (int i = 0; i < size; i++) {
				JSONObject objItem = arr.optJSONObject(i);
				JsonModel item = KTRewardItem.createFromJSON(objItem);
				items.add(item);
			}
		}
	}

	public String getId() {
		return null;
	}

	public static ShareReward create(JSONObject json) {
		ShareReward rst = null;
		rst = new ShareReward();
		rst.fromJSON(json, null);
		return rst;
	}
}
