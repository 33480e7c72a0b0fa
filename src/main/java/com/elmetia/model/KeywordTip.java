/*
 * Turns the "tips" string array of a JSON reply into search suggestions of type 2, skipping empty
 * strings.
 */
package com.elmetia.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordTip implements JsonModel {
	public ArrayList<SearchSuggestion> tips;

	@Override
	public void fromJSON(JSONObject jsonRoot, String raw) {
		try {
			// A missing "tips" key throws JSONException here, before the list is created, so tips
			// keeps its earlier value.
			JSONArray array = jsonRoot.getJSONArray("tips");
			tips = new ArrayList<SearchSuggestion>();
			for (int i = 0; i < array.length(); i++) {
				String target = (String) array.get(i);
				if (!TextUtils.isEmpty(target)) {
					SearchSuggestion tip = new SearchSuggestion();
					tip.type = 2;
					tip.keyword = target;
					tips.add(tip);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
