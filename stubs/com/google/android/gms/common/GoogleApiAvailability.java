/*
 * Stand-in for Google Play services (its availability check). Play services are taken as present on
 * this device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Does nothing; Play services would prompt an install or update.
	 */
	public void makeGooglePlayServicesAvailable(Activity activity) {
	}
}
