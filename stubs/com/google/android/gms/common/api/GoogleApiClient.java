/*
 * Stand-in for Google Play services (the API client). Play Games sign-in is not rebuilt here:
 * connecting signs the player in at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
	private boolean connected;

	public static class Builder {
		public Builder(Context context) {
		}

		/**
		 * Builds without addApi, which Play services' builder requires.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}

	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
