/*
 * Stand-in for Firebase's instance id. The instance's token is made once per run.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	/**
	 * Never null, unlike Firebase's, which may be null at first.
	 */
	public String getToken() {
		return token;
	}
}
