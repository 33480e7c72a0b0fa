/*
 * Holds the count of successful operations from a batch call; a null object or missing
 * success_count leaves it 0.
 */
package com.elmetia.model;

import org.json.JSONObject;

/**
 * 处理批量操作后的，结果信息
 */
public class BatchResult implements JsonModel{
	public int successCount;

	public void fromJSON(JSONObject json, String tag) {
		if(json != null){
			successCount = json.optInt("success_count");
		}
	}

}
