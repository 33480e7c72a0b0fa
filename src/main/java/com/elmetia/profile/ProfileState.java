/*
 * Keeps one process-wide flag in a static field; setActivationEmailSent and direct writes to the
 * public field change the same value.
 */
package com.elmetia.profile;

/**
 * State of the login user's profile kept while the SDK runs: whether the activation email for the
 * email address being bound has been sent.
 */
public class ProfileState {
	public static boolean activationEmailSent;

	public static void setActivationEmailSent(boolean sent) {
		activationEmailSent = sent;
	}
}
