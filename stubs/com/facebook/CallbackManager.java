/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Sign-in answers at once here, so no activity result belongs to it.
					return false;
				}
			};
		}
	}
}
