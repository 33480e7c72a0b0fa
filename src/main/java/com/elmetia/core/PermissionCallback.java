/*
 * Matches permission answers to the callbacks that asked for them. waitFor stores a callback, with
 * its activity, under a fresh request code. dispatch later takes the callback out by that code and
 * reports whether the permission was granted and whether the system will keep refusing. Both steps
 * run under the class lock, and dispatch removes the entry before calling back, so each code is
 * answered at most once.
 */
package com.elmetia.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

/**
 * Waits for a permission asked with ToastUtil.requestPermission. When the system asks the player,
 * the host activity passes its onRequestPermissionsResult on to dispatch(), which answers the
 * callback that asked.
 */
public abstract class PermissionCallback {

	private static final SparseArray<PermissionCallback> pending = new SparseArray<PermissionCallback>();
	private static int lastRequestCode = 0x4b00;

	public final String permission;
	Activity activity;

	public PermissionCallback(String permission) {
		this.permission = permission;
	}

	/**
	 * granted: the permission is held. willNeverAskAgain: it was refused and the system will not
	 * ask again, so only the app's settings can grant it.
	 */
	public abstract void onPermissionResult(boolean granted, boolean willNeverAskAgain);

	public static synchronized int waitFor(PermissionCallback callback, Activity activity) {
		callback.activity = activity;
		// Codes count up by one per request from the starting value, so waiting requests never
		// share a code.
		int requestCode = ++lastRequestCode;
		pending.put(requestCode, callback);
		return requestCode;
	}

	/**
	 * Answers the callback that asked with this request code; false when none did.
	 */
	public static boolean dispatch(int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback;
		synchronized (PermissionCallback.class) {
			callback = pending.get(requestCode);
			pending.remove(requestCode);
		}
		if (callback == null) {
			return false;
		}
		// Only the first permission's result is read; an empty result, as when the request was
		// interrupted, counts as refused.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		callback.onPermissionResult(granted,
				!granted && !callback.activity.shouldShowRequestPermissionRationale(callback.permission));
		return true;
	}
}
