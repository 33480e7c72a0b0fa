/*
 * Models one notification parsed from JSON, where the integer "type" decides which nested parts
 * are read: 0 reads a topic and a reply, and 1 reads reply answers. Every accessor first asks
 * isDeleted, then reads from the reply for type 0 or from the reply answer for type 1. This lets
 * the same Draft interface serve both shapes. Any other type counts as deleted, so the accessors
 * return null or 0.
 */
package com.elmetia.model;

import com.elmetia.d.adapter.Draft;

import java.util.List;

import org.json.JSONObject;

/**
 * 通知实体模型类
 * 
 */
public class Notification implements Draft, JsonModel {
	/**
	 * 类型
	 */
	public int type;
	
	/**topic
	 * 
	 */
	public Topic topic;
	
	/**reply.
	 * 
	 */
	public Reply reply;
	
	/**reply answer.
	 * 
	 */
	public Answer replyAnswer;
	
	/**target reply answer.
	 * 
	 */
	public Answer targetReplyAnswer;
	
	@Override
	public CharSequence getContent() {
		// Delegates to getText, so both return the same reply or reply-answer content.
		return getText();
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if (jsonObj != null) {
			type =  jsonObj.optInt("type");
			// Unknown types leave every nested field null, which isDeleted reports as deleted.
			switch (type) {
				case 0: {
					parseTopic(jsonObj);
					break;
				}
				case 1: {
					parseReplyAnswer(jsonObj);
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**parse a reply and reply answer
	 * 
	 */
	public void parseReplyAnswer(JSONObject jsonObj) {
		
		if (jsonObj.has("reply_answer"))
  	   	{
			replyAnswer = new Answer();
			replyAnswer.fromJSON(jsonObj.optJSONObject("reply_answer"), null);
	   }
		
		if (jsonObj.has("target_reply_answer"))
  	   	{
			targetReplyAnswer = new Answer();
			targetReplyAnswer.fromJSON(jsonObj.optJSONObject("target_reply_answer"), null);
	   }
		
		// The plain reply is read only when no target reply answer was found, so for type 1 at
		// most one of the two is set by this method.
		if (targetReplyAnswer == null)
		{
			if (jsonObj.has("reply"))
	  	   	{
				reply = new Reply();
				reply.fromJSON(jsonObj.optJSONObject("reply"), null);
		   }
		}
	}
	
	/**parse topic,reply
	 * 
	 */
	public void parseTopic(JSONObject jsonObj) {
		
		if (jsonObj.has("topic"))
  	   	{
			topic = new Topic();
	        topic.fromJSON(jsonObj.optJSONObject("topic"), null);
	   }
		
		if (jsonObj.has("reply"))
  	   	{
			reply = new Reply();
			reply.fromJSON(jsonObj.optJSONObject("reply"), null);
	   }
	}

	@Override
	public String getId() {
		// isDeleted is true whenever the part needed for this type is missing, so these accessors
		// return null or 0 rather than dereferencing it.
		if (!isDeleted()) {
			if (type == 0) {
				return "" + reply.extraTime;
			} else if (type == 1){
				return "" + replyAnswer.replyAnswerId;
			}
		}

		return null;
	}

	@Override
	public Draft copy() {
		// Returns the object this notification points to rather than a copy of itself. For type 0
		// that is the topic. For type 1 it is the target reply answer when both answers exist,
		// otherwise the reply, which may be null.
		if (!isDeleted()) {
			if (type == 0) {
				return topic;
			} else if (type == 1){
				return replyAnswer == null || targetReplyAnswer == null ? reply : targetReplyAnswer;			
			}
		}

		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	public String getText() {
		if (!isDeleted()) {
			if (type == 0) {
				return reply.content;
			} else if (type == 1){
				return replyAnswer.content;
			}
		}
		return null;
	}

	@Override
	public List<String> getImagePaths() {
		if (!isDeleted()) {
			if (type == 0) {
				return reply.getImagePaths();
			} else if (type == 1){
				return replyAnswer.getImagePaths();
			}
		}
		return null;
	}

	@Override
	public User getTarget() {
		if (!isDeleted()) {
			if (type == 0) {
				return reply.creator;
			} else if (type == 1){
				return replyAnswer.creator;
			}

		}

		return null;
	}

	@Override
	public long getCreateTime() {
		if (!isDeleted()) {
			if (type == 0) {
				return reply.createTime;
			} else if (type == 1){
				return replyAnswer.createTime;
			}
		}

		return 0;
	}

	@Override
	public Video getVideoInfo() {
		if (!isDeleted()) {
			if (type == 0) {
				return reply.getVideoInfo();
			} else if (type == 1){
				return replyAnswer.getVideoInfo();
			}
		}
		return null;
	}

	@Override
	public boolean isDeleted() {
		// Type 0 depends only on reply and type 1 only on replyAnswer; whether topic or
		// targetReplyAnswer is present does not matter here.
		if (type == 0) {
			return reply == null;
		} else if (type == 1){
			return replyAnswer == null;
		}
		return true;
	}
}
