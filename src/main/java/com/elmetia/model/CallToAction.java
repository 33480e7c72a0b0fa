/*
 * Describes a link action by id, type, target and string params. create and fromJSON read it from
 * JSON, and toJSON writes the same keys back, so the two round-trip.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

public class CallToAction implements Identifiable,JsonModel{
	
	public String linkId;
	public String type;
	public String target;
	public ArrayList<String> params;
	
	public static CallToAction create(JSONObject json) {
		CallToAction rst = null;
		rst = new CallToAction();
		rst.fromJSON(json, null);
		return rst;
	}

	@Override
	public String getId() {
		return null;
	}
	
	@Override
	public void fromJSON(JSONObject json, String tag) {
	    if (null != json) {
	    	this.linkId = json.optString("link_id");
	    	this.type = json.optString("type");
	    	this.target = json.optString("target");
	    	try {
	    		// getJSONArray throws when params is absent or not an array; the empty catch then
	    		// leaves params null, so callers must allow a null list.
	    		JSONArray arr = json.getJSONArray("params");
				if(arr != null){
					params = new ArrayList<String>();
					for(int i = 0 ; i < arr.length() ; i ++){
						params.add(arr.optString(i));
					}
				}
			} catch (Exception e) {
			}
	    }
	}

	public JSONObject toJSON() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("link_id", linkId);
			json.put("type", type);
			json.put("target", target);
			// Null params are left out rather than written as an empty array, which matches
			// fromJSON leaving params null when the key is missing.
			if(params != null){
				JSONArray arr = new JSONArray();
				for(String s : params){
					arr.put(s);
				}
				json.put("params", arr);
			}
		} catch (Exception e) {
			// Any failure while building makes the method return null instead of a partly filled
			// object.
			e.printStackTrace();
			json = null;
		}
		return json;
	}

}
