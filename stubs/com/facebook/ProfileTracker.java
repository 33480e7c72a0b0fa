/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 */
package com.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
	private static final CopyOnWriteArrayList<ProfileTracker> sTracking = new CopyOnWriteArrayList<ProfileTracker>();

	public ProfileTracker() {
		sTracking.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		sTracking.remove(this);
	}

	/**
	 * Runs each callback on the caller's thread, not through a broadcast as the real SDK does.
	 */
	static void notifyChanged(Profile oldProfile, Profile currentProfile) {
		for (ProfileTracker tracker : sTracking) {
			tracker.onCurrentProfileChanged(oldProfile, currentProfile);
		}
	}
}
