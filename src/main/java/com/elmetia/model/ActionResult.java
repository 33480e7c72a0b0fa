/*
 * Parses a reward response. fromJSON uses JsonHelper.toJSONObject with the tag to pick out the
 * payload, reads the game id and the reward flag, and builds each reward entry with
 * KTRewardItem.createFromJSON. getId returns null, so instances have no identity.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonHelper;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

/**
 * 预定义行为奖励信息
 */
public class ActionResult implements Identifiable,JsonModel{
	public int gameId;
	public boolean hasReward;
	public String msgId;
	public ArrayList<JsonModel> rewardItems; 

	
	public String getId() {
		return null;
	}

	
	public void fromJSON(JSONObject json, String tag) {
		JSONObject data = JsonHelper.toJSONObject(tag, json);
		if (data != null){
			this.gameId = data.optInt("game_id");
			// has_reward counts as true only for a positive number; 0 or a missing key gives
			// false.
			this.hasReward = data.optInt("has_reward") > 0;

			JSONObject rewards = data.optJSONObject("reward");
			if(rewards != null){
				this.msgId = rewards.optString("msg_id");
				JSONArray rewardContents = rewards.optJSONArray("contents");
				// A missing contents array gives size 0, so rewardItems becomes an empty list;
				// rewardItems stays null only when the reward object itself is absent.
				int size = rewardContents == null ? 0 : rewardContents.length();
				rewardItems = new ArrayList<JsonModel>();
				for(int i = 0 ; i < size ; i ++){
					JSONObject objItem = rewardContents.optJSONObject(i);
					JsonModel item = KTRewardItem.createFromJSON(objItem);
					rewardItems.add(item);
				}
			}
		}
	}

}
