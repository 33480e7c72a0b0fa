/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 * Logging in answers at once: it succeeds when a profile is signed in on this device
 * (Profile.setCurrentProfile) and is cancelled otherwise.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
	private static final LoginManager sInstance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return sInstance;
	}

	/**
	 * The callback manager is ignored; the SDK instead delivers the login result through it.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback == null) {
			return;
		}
		if (Profile.getCurrentProfile() != null) {
			callback.onSuccess(new LoginResult(new HashSet<String>(permissions)));
		} else {
			callback.onCancel();
		}
	}
}
