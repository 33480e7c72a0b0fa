/*
 * Keeps the current user's management role and permission tags in static fields. fromJSON
 * overwrites them from a server response, and hasPermission then looks tags up one by one. Because
 * the state is static, every instance shares it.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.config.Identifiable;
import com.elmetia.login.LoginManager;
import com.elmetia.topic.TopicApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionManager implements Identifiable, JsonModel, Cloneable {
	
	public static int role;

	public static ArrayList<String> permissions = new ArrayList<String>();
	
	public static boolean hasPermission(String tag) {
		// A null or empty tag asks whether any permission is held at all; otherwise only an exact,
		// case-sensitive match returns true.
		if(!TextUtils.isEmpty(tag)) {
			for (int i = 0; i < permissions.size(); i++) {
				if(tag.equals(permissions.get(i))) {
					return true;
				}
			}
			return false;
		} else {
			return permissions.size() > 0;
		}
	}
	
	public static void refresh() {
		if(LoginManager.isLoggedIn()) {
			TopicApi.getManagePermission(String.valueOf(GameConfig.gameId), new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object succeedObject,
						Object failedObject) {
					
				}});
		}
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		if(jsonObj != null) {
			role = jsonObj.optInt("role");
			
			JSONArray permissionArray = jsonObj.optJSONArray("permission");
			// The list is cleared before filling so tags from an earlier response do not linger; a
			// missing array leaves it empty.
			permissions.clear();
			if(permissionArray != null) {
				for (int i = 0; i < permissionArray.length(); ++i) {
					permissions.add(permissionArray.optString(i));
				}
			}
		}
	}

}
