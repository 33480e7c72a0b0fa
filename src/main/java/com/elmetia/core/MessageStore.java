/*
 * Collects the latest status message of each type and the template JSON in static, synchronized
 * state, and save() writes both to preferences. A LinkedHashMap keeps the types in the order they
 * first arrived, and the saved object lists them in that order.
 */
package com.elmetia.core;

import android.content.Context;

import com.elmetia.model.Promotion;
import com.lanvotec.util.KTPreferences;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The latest status message of each type (reply_up, like_up, follower_up, ...) from the user
 * status query, with the server's message templates. save() keeps them in the SDK's preferences.
 */
public class MessageStore {

	private static final Map<String, Promotion> messages = new LinkedHashMap<String, Promotion>();
	private static String templates;

	/**
	 * Replaces the stored message of that type.
	 */
	public static synchronized void putMessage(String type, Promotion message) {
		// A later message of the same type overwrites the earlier one but keeps its first position
		// in the order.
		messages.put(type, message);
	}

	public static synchronized void setTemplates(String json) {
		templates = json;
	}

	/**
	 * Writes the messages, as a JSON object keyed by type, and the templates.
	 */
	public static synchronized void save(Context context) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, Promotion> entry : messages.entrySet()) {
				json.put(entry.getKey(), entry.getValue().toJson());
			}
		} catch (Exception e) {
			// a message that cannot be written is left out
		}
		// The messages and the templates are written through one editor in a single commit.
		KTPreferences.commit(KTPreferences.getEditor(context)
				.putString("kt_message_store_messages", json.toString())
				.putString("kt_message_store_templates", templates));
	}
}
