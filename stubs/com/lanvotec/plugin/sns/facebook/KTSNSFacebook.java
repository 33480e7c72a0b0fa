/*
 * Stand-in for the SDK's Facebook plugin, an outside SDK that signs players in through Facebook.
 * Sign-in services are not rebuilt here: this keeps only the actions the SDK runs. It answers at
 * once from the Facebook stand-in's current profile: signed in when a test or the start set one
 * (com.facebook.Profile.setCurrentProfile), else the authorization fails.
 */
package com.lanvotec.plugin.sns.facebook;

import android.content.Context;

import com.facebook.Profile;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.HashMap;

public class KTSNSFacebook extends KTPlugin {

	@Override
	public String getName(Context context) {
		return "facebook";
	}

	@Override
	public String getScope() {
		return "International";
	}

	public void authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		Profile profile = Profile.getCurrentProfile();
		if (profile == null) {
			callback.onExecutionFailure(new KTPluginError(KTPluginError.EXECUTION_FAILED, "cancelled", "cancelled", null, null));
		} else {
			callback.onExecutionSuccess(new KTSNSAccount("facebook", profile.getId()));
		}
	}

	public void requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		Profile profile = Profile.getCurrentProfile();
		if (profile == null) {
			callback.onExecutionFailure(new KTPluginError(KTPluginError.EXECUTION_FAILED, "not signed in", "not signed in", null, null));
		} else {
			KTSNSUser user = new KTSNSUser("facebook", profile.getId());
			user.nickname = profile.getName();
			callback.onExecutionSuccess(user);
		}
	}

	public void clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		if (callback != null) {
			callback.onExecutionSuccess(null);
		}
	}
}
