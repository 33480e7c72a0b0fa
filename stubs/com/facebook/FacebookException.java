/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
