/*
 * Holds one event (action, parameters, timestamp) and converts it to and from the JSON text kept
 * in the cache file.
 */
package com.elmetia.tagging;

import android.text.TextUtils;

import org.json.JSONObject;

public class TaggingEvent {
	long timestamp;
	String action;
	JSONObject params;
	
	TaggingEvent() {
		
	}
	
	TaggingEvent(String action, JSONObject params)
	{
		this.action = action;
		// Whole seconds since the epoch, not milliseconds.
		this.timestamp = System.currentTimeMillis() / 1000L;
		this.params = params;
	}
	
	void fromJson(String jsonText)
	{
		// Empty or unparsable text leaves the fields unchanged.
		if (TextUtils.isEmpty(jsonText)) {
			return;
		}
		
		try {
			JSONObject json = new JSONObject(jsonText);
			timestamp = json.optLong("timestamp");
			params = json.optJSONObject("params");
			action = json.optString("action");
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns null if building fails.
	 */
	JSONObject toJson()
	{
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("action", action);
			json.put("params", params);
		}
		catch (Exception e)
		{
			json = null;
		}
		return json;
	}
}
