/*
 * Holds a title and content read from JSON; a null object leaves both null, and getId always
 * returns null.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

/***
 * 公告信息 
 */
public class Announcement implements Identifiable, JsonModel {

	public String title;
	public String content;

	public void fromJSON(JSONObject jsonObj, String tag) {
		if(jsonObj != null){
			title = jsonObj.optString("title");
			content = jsonObj.optString("content");
		}
	}

	@Override
	public String getId() {
		return null;
	}
}
