/*
 * Contract for models filled in place from a JSON object or raw text.
 */
package com.elmetia.model;

import org.json.JSONObject;

public interface JsonModel {

	/**
	 * 根据json构建对象
	 */
	void fromJSON(JSONObject jo, String raw);
}
