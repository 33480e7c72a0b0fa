/*
 * Parses a poll payload into its totals, per-option vote counters, option descriptors and child
 * topics. fromJSON recreates each list on every call, so a missing array yields an empty list
 * rather than null or stale entries. Each option and each child topic is tagged with its position
 * in its JSON array.
 */
package com.elmetia.model;

import com.lanvotec.config.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**投票
 * 
 *
 */
public class Poll implements Identifiable, JsonModel {
	
	public int topicId;
	/**
	 * {@link PollOption}列表
	 */
	public ArrayList<PollOption> options = null;
	/**
	 * 子话题列表
	 */
	public ArrayList<Topic> childTopics = null;
	/**
	 * 总投票数
	 */
	public int total;
	
	public boolean voted = false;
	
	/**
	 * {@link PollCounter} 列表
	 */
	public ArrayList<PollCounter> counters = null;

	/**
	 * 投票类型
	 */
	public int type;

	/**结束时间
	 * 
	 */
	public int endTime;
	

	/**
	 * Describes one poll option; its id is the array position set by Poll.fromJSON, not a server
	 * value, so it is unique only within one poll.
	 */
	public static class PollOption implements Identifiable, JsonModel {
		public int typeId;
		/**
		 * 类型描述
		 */
		public String desc;
		/**
		 * 类型icon
		 */
		public String iconUrl;
		/**
		 * 类型
		 */
		public int type;
		/**
		 * 在数组中的序号
		 */
		public int index;
		
		/**parse an {@link PollOption} from a json object 
		 * @param jsonObj
		 * @return an {@link PollOption} object
		 */
		public static PollOption parse(JSONObject jsonObj) {
			PollOption option = new PollOption();		
			option.fromJSON(jsonObj, null);
			return option;
		}
		
		@Override
		public void fromJSON(JSONObject jsonObj, String jsonStr) {
			if (jsonObj != null) {
				desc = jsonObj.optString("desc");
				iconUrl = jsonObj.optString("icon_url");
				type = jsonObj.optInt("type");
				typeId = jsonObj.optInt("type_id");
			}
		}

		
		@Override
		public String getId() {
			// index stays 0 when parse is used on its own, so options built outside Poll.fromJSON
			// all report the id "0".
			return "" + index;
		}
	} 
	
	public static class PollCounter implements Identifiable, JsonModel {
		/**
		 * 投票数目
		 */
		public int count;
		/**
		 * 是否是我投的选项
		 */
		public boolean selected;

		@Override
		public void fromJSON(JSONObject jsonObj, String jsonStr) {
			if (jsonObj != null) {
				count = jsonObj.optInt("count");
				// Any positive "select" value marks this counter as the current user's choice; 0
				// or a missing key means not selected.
				selected = jsonObj.optInt("select") > 0;
			}
		}

		@Override
		public String getId() {
			return null;
		}
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			topicId = jsonObj.optInt("topic_id");
			total = jsonObj.optInt("total");
			JSONArray countersArrJson = jsonObj.optJSONArray("counters");
			counters = new ArrayList<PollCounter>();
			if (countersArrJson != null) {
				for (int i = 0; i < countersArrJson.length(); i++) {
					PollCounter counter = new PollCounter();
					counter.fromJSON(countersArrJson.optJSONObject(i), null);
					counters.add(counter);
				}
			}
			voted = jsonObj.optInt("total") > 0;
			type = jsonObj.optInt("type");
			this.endTime = jsonObj.optInt("end_time");
			// voted ends up true only when "voted" is a positive number.
			voted = jsonObj.optInt("voted") > 0;
			
			JSONArray optionsJson = jsonObj.optJSONArray("options");
			options = new ArrayList<Poll.PollOption>();
			if (optionsJson != null) {
				for (int i = 0; i < optionsJson.length(); i++) {
					PollOption target = new PollOption();
					target = PollOption.parse(optionsJson.optJSONObject(i));
					// For example, the third element gets index 2, which its getId returns as "2".
					target.index = i;
					options.add(target);
				}
			}
			
			JSONArray child_topicsJson = jsonObj.optJSONArray("child_topics");
			childTopics = new ArrayList<Topic>();
			if (child_topicsJson != null) {
				for (int i = 0; i < child_topicsJson.length(); i++) {
					Topic topic = new Topic();
					topic = Topic.parse(child_topicsJson.optJSONObject(i));
					// Child topics carry their array position in extraFlags, 0 for the first.
					topic.extraFlags = i;
					childTopics.add(topic);
				}
			}
		}
	}
	
	@Override
	public String getId() {
		// A missing "topic_id" parses as 0, giving the id "0".
		return String.valueOf(topicId);
	}
	
	public static Poll parse(JSONObject jsonObj) {
		Poll topic = new Poll();
		topic.fromJSON(jsonObj, null);
		return topic;
	}
}
