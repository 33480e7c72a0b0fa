/*
 * Holds one analytics event as a name, a timestamp in seconds, an id built from milliseconds and
 * string parameters. It converts the event to and from the JSON form that EventUploader writes to
 * its cache file and posts to the server.
 */
package com.elmetia.analytics.uma;

import android.text.TextUtils;

import com.elmetia.login.LoginManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventRecord {
	String recordKey;
	long timestamp;
	Hashtable<String, String> kv;
	String uniqueId;
	/**
	 * Set false only when loadFromJson fails to parse. Invalid records are dropped on load and
	 * serialize to null.
	 */
	boolean valid = true;

	EventRecord() {

	}

	EventRecord(String eventId, Map<String, Object> eventParams) {
		recordKey = eventId;
		// Seconds since the epoch; trimRecords orders records by this value.
		timestamp = System.currentTimeMillis() / 1000;
		uniqueId = String.valueOf(System.currentTimeMillis());
		kv = new Hashtable<String, String>();
		// login_status is written first, so an event parameter named "login_status" replaces it.
		// Null values are skipped and all others are stored through toString, so an Integer 3
		// becomes "3".
		kv.put("login_status", LoginManager.isLoggedIn() ? "1" : "0");
		if (eventParams != null) {
			Iterator<String> keys = eventParams.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Object val = eventParams.get(key);
				if (val != null) {
					kv.put(key, val.toString());
				}
			}
		}
	}

	void loadFromJson(String jsonString) {
		// Empty input leaves the record's fields unset and valid still true.
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject object = new JSONObject(jsonString);
				this.recordKey = object.optString("record_key");
				this.timestamp = object.optLong("timestamp");
				this.uniqueId = object.optString("uniq");
				JSONObject jsonParams = object.optJSONObject("kv");
				if (jsonParams != null) {
					kv = new Hashtable<String, String>();
					Iterator<String> iterator = jsonParams.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String val = jsonParams.optString(key);
						kv.put(key, val);
					}
				}
			} catch (Exception e) {
				valid = false;
			}
		}
	}

	JSONObject toJson() {
		try {
			if (valid) {
				JSONObject object = new JSONObject();
				object.put("record_key", recordKey);
				object.put("timestamp", timestamp);
				object.put("uniq", uniqueId);
				if (kv != null) {
					JSONObject jsonParams = new JSONObject();
					Enumeration<String> enumeration = kv.keys();
					while (enumeration.hasMoreElements()) {
						String key = enumeration.nextElement();
						String val = kv.get(key);
						jsonParams.put(key, val);
					}
					object.put("kv", jsonParams);
				}
				return object;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
