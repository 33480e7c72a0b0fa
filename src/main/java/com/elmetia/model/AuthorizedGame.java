/*
 * Reads a game id, icon and url from the payload that JsonHelper.toJSONObject picks out by tag;
 * the game id is also what getId returns.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonHelper;

import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

/**
 * 授权的游戏信息
 */
public class AuthorizedGame implements Identifiable,JsonModel{
	public String gameId;
	public String icon;
	public String url;
	
	public String getId() {
		return gameId;
	}

	public void fromJSON(JSONObject json, String tag) {
		JSONObject data = JsonHelper.toJSONObject(tag, json);
		if(data != null){
			gameId = data.optString("game_id");
			icon = data.optString("icon");
			url = data.optString("url");
		}
	}

}
