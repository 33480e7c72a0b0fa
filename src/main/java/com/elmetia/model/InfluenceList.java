/*
 * Fills an influence ranking from JSON: the total, the user's own score and rank from an optional
 * "self" object, and the user list rebuilt in array order through User.parse.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfluenceList implements JsonModel {
	public int total;
	public long selfScore;
	public long selfRank;
	public ArrayList<User> users = new ArrayList<User>();

	@Override
	public void fromJSON(JSONObject jo, String raw) {
		total = jo.optInt("total");

		JSONObject me = (JSONObject) jo.opt("self");
		// Without "self", selfScore and selfRank keep their earlier values.
		if (null != me) {
			selfScore = me.optLong("score");
			selfRank = me.optLong("rank");
		}
		users.clear();
		JSONArray array = jo.optJSONArray("users");
		int length = null == array ? 0 : array.length();
		for (int i = 0; i < length; i++) {
			User user = User.parse(array.optJSONObject(i));
			users.add(user);
		}
	}
}
