/*
 * Holds a promoted entry's display fields and optional call-to-action. fromJSON reads them and
 * toJson writes them back under the same keys; position is touched by neither method.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonHelper;
import com.lanvotec.config.Identifiable;

import org.json.JSONObject;

/**
 * 推广内容数据模型.
 * 
 */
public class Promotion implements Identifiable, JsonModel {

	/**
	 * 类型
	 */
	public String type;
	
	/**
	 * priority
	 */
	public int priority;
	
	/**
	 * 图标
	 */
	public String icon;
	
	/**
	 * 描述
	 */
	public String description;
	
	/**
	 * 模板
	 */
	public String template;
	
	/**
	 * 点击行为
	 */
	public CallToAction cta;

	public int position;
	
	public static Promotion parse(JSONObject jsonObj) {
		Promotion promotion = new Promotion();
		promotion.fromJSON(jsonObj, null);
		return promotion;
	} 
	
	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		// The object to read comes from JsonHelper given both inputs; a null result leaves every
		// field as it was.
		JSONObject jObj = JsonHelper.toJSONObject(jsonStr, jsonObj);
		if(jObj != null) {
			type = jObj.optString("type");
			priority = jObj.optInt("priority");
			icon = jObj.optString("icon");
			description = jObj.optString("description");
			template = jObj.optString("template");
			
			JSONObject ctaJson = jObj.optJSONObject("cta");
			// cta keeps its previous value when the payload has no "cta" object.
			if (ctaJson != null) {
				cta = CallToAction.create(ctaJson);
			}
		}
	}
	
	public JSONObject toJson() {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			jo.put("type", type);
			jo.put("priority", priority);
			jo.put("icon", icon);
			jo.put("description", description);
			jo.put("template", template);
			if (cta != null)
				jo.put("cta", cta.toJSON());
		} catch (Exception e) {
			// Any failure while building drops the partial object, so callers get either a
			// complete JSON object or null.
			jo = null;
		}
		
		return jo;
	}

}
