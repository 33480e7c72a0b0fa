/*
 * Wraps a string id given to the constructor; fromJSON does nothing, so the id only ever comes
 * from the constructor.
 */
package com.elmetia.model;

import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

public class IdHolder implements Identifiable,JsonModel {
	
	public String id;
	
	public IdHolder(String s){
		id = s;
	}

	@Override
	public void fromJSON(JSONObject json, String tag) {
		
	}

	@Override
	public String getId() {
		return id;
	}

}
