/*
 * Holds one reward item read from a JSON object. createFromJSON builds an item and fills it
 * through fromJSON, which ignores its raw-text argument.
 */
package com.elmetia.open;

import com.elmetia.model.JsonModel;

import org.json.JSONObject;

/**
 * One item of a reward the server grants (a share reward, an action's reward, a claimed game
 * reward): its type id, the count given (value), and the name and icon shown to the player.
 */
public class KTRewardItem implements JsonModel {
	private int typeId;
	private int value;
	private String name;
	private String icon;

	public static KTRewardItem createFromJSON(JSONObject json) {
		KTRewardItem item = new KTRewardItem();
		item.fromJSON(json, null);
		return item;
	}

	/**
	 * A null json leaves every field unchanged.
	 */
	public void fromJSON(JSONObject json, String raw) {
		if (json != null) {
			// optInt gives 0 and optString an empty string for a missing key, so a partial object
			// still yields an item.
			typeId = json.optInt("type_id");
			value = json.optInt("value");
			name = json.optString("name");
			icon = json.optString("icon");
		}
	}

	public int getTypeId() {
		return typeId;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
