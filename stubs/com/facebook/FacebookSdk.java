/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(Context applicationContext) {
		// Only keeps the context, while the real SDK also loads its app settings here.
		sContext = applicationContext;
	}
}
