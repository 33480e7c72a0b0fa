/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 */
package com.facebook.login;

import java.util.Set;

public class LoginResult {
	private final Set<String> grantedPermissions;

	/**
	 * Holds no access token, unlike the SDK's result.
	 */
	public LoginResult(Set<String> grantedPermissions) {
		this.grantedPermissions = grantedPermissions;
	}
}
