/*
 * Parses a user-status payload and acts on it. It saves store_data to preferences and turns each
 * message into a Promotion. For some message types it raises badges, and it stores every message
 * in MessageStore and saves the store. Last, it hands the templates object's text to
 * MessageStore.setTemplates.
 */
package com.elmetia.model;

import android.content.SharedPreferences;

import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.MessageStore;
import com.lanvotec.util.JsonHelper;
import com.lanvotec.util.KTPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

public class UserStatus implements Identifiable,JsonModel {

	public String storeData;
	public ArrayList<Promotion> messages;
	
	public void fromJSON(JSONObject json, String tag) {
		JSONObject data = JsonHelper.toJSONObject(tag, json);
		if (data != null){
			storeData = data.optString("store_data");
			SharedPreferences.Editor editor = KTPreferences.getEditor(AppContext.getContext());
			// Committed before messages are handled, so the store data is saved even if a later
			// step fails.
			editor.putString("kt_query_user_status_store_data", storeData);
			KTPreferences.commit(editor);
			
			JSONArray arrMessages = data.optJSONArray("messages");
			if(arrMessages != null){
				messages = new ArrayList<Promotion>();
				for(int i = 0 ; i < arrMessages.length() ; i ++){
					Promotion p = Promotion.parse(arrMessages.optJSONObject(i));
					messages.add(p);
					// Only reply_up, like_up and follower_up raise a badge; user_up, topic_up and
					// any other type are still stored but set none.
					switch(p.type){
					case "reply_up":
						Badges.setBadge(8, true);
						break;
					case "like_up":
						Badges.setBadge(16, true);
						break;
					case "follower_up":
						Badges.setBadge(4096, true);
						break;
					case "user_up":
					case "topic_up":
					default:
						break;
					}
					// Each message is handed to MessageStore keyed by its type string.
					MessageStore.putMessage(p.type, p);
				}
				// Saved once after the loop, and only when a messages array was present.
				MessageStore.save(AppContext.getContext());
			}
			
			JSONObject defTemples = data.optJSONObject("templates");
			MessageStore.setTemplates(defTemples.toString());
			
		}

	}

	
	public String getId() {
		return null;
	}

}
