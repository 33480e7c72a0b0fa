/*
 * Reads a user's profile strings and the games authorized for that user, passing each array
 * element to a new AuthorizedGame with a null tag; getId returns the user id.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

/**
 * 授权的用户信息
 */
public class AuthorizedUser implements Identifiable,JsonModel{
	public String userId;
	public String nickname;
	public String headUrl;
	public String username;
	public ArrayList<AuthorizedGame> authorizedGames;
	
	public String getId() {
		return userId;
	}

	public void fromJSON(JSONObject json, String tag) {
		// json must be non-null here, since it is read without a check.
		this.userId = json.optString("user_id");
		this.nickname = json.optString("nickname");
		this.headUrl = json.optString("head_url");
		this.username = json.optString("username");
		JSONArray gameArr = json.optJSONArray("authorized_games");
		// A missing authorized_games array yields an empty list, not null.
		int size = gameArr == null ? 0 : gameArr.length();
		authorizedGames = new ArrayList<AuthorizedGame>();
		for(int i = 0 ; i < size ; i ++){
			JSONObject objGame = gameArr.optJSONObject(i);
			AuthorizedGame game = new AuthorizedGame();
			game.fromJSON(objGame, null);
			authorizedGames.add(game);
		}
	}

}
