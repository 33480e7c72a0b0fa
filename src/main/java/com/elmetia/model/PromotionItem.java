/*
 * Describes a promoted app read from JSON: icon, title, description, download link and a list of
 * screenshot URLs. It fills the Draft interface only in part: getImagePaths returns the
 * screenshots, and the other Draft methods return null, false or 0.
 */
package com.elmetia.model;

import com.lanvotec.config.Identifiable;
import com.elmetia.d.adapter.Draft;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionItem implements Identifiable, Draft, JsonModel {

	public String icon;
	public String title;
	public String description;
	public String downloadUrl;
	
	public ArrayList<String> screenshots;
	
	@Override
	public CharSequence getContent() {
		return getSummary();
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject jo, String raw) {
		if (null != jo) {
			icon = jo.optString("icon_url");
			title = jo.optString("title");
			description = jo.optString("description");
			downloadUrl = jo.optString("download_url");
			JSONArray array = jo.optJSONArray("screenshots");
			// Once a non-null object is parsed, a missing screenshots array gives an empty list
			// rather than null. Each URL comes from an entry's "url" field.
			int length =null==array? 0 : array.length();
			
			screenshots = new ArrayList<String>();
			for(int i=0;i<length;i++){
				JSONObject image = array.optJSONObject(i);
				String url = image.optString("url");
				screenshots.add(url);
			}
		}
	}

	@Override
	public Draft copy() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	public String getSummary() {
		return null;
	}

	@Override
	public List<String> getImagePaths() {
		return screenshots;
	}

	@Override
	public User getTarget() {
		return null;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public Video getVideoInfo() {
		return null;
	}

	@Override
	public long getCreateTime() {
		return 0;
	}
}
