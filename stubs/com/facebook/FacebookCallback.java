/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
