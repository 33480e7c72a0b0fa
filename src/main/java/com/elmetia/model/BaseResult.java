/*
 * Implements JsonModel with an empty fromJSON, so parsing sets nothing.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class BaseResult implements JsonModel
{
	@Override
	public void fromJSON(JSONObject json, String tag)
	{

	}

}
