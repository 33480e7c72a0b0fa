/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 * The current profile is the player signed in to Facebook on this device: nobody until a test or
 * the start sets one.
 */
package com.facebook;

public final class Profile {
	private static Profile sCurrent;

	private final String id;
	private final String firstName;
	private final String name;

	public Profile(String id, String firstName, String name) {
		this.id = id;
		this.firstName = firstName;
		this.name = name;
	}

	public static Profile getCurrentProfile() {
		return sCurrent;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile old = sCurrent;
		sCurrent = profile;
		// Calls every tracker directly, even when the profile has not changed, while the real SDK
		// notifies trackers through a local broadcast and only on a change.
		ProfileTracker.notifyChanged(old, profile);
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getName() {
		return name;
	}
}
