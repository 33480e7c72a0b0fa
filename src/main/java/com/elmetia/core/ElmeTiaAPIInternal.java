/*
 * A holder for internal listener interfaces, with no state or behavior of its own.
 */
package com.elmetia.core;

import com.elmetia.open.KTError;

/**
 * Listeners of the SDK's internal API, beside the public ones of com.elmetia.open.
 */
public class ElmeTiaAPIInternal {

	/**
	 * The end of a password reset: the account it was asked for, and the error when it failed.
	 */
	public interface OnResetPasswordListener {
		void onResetPasswordResult(boolean success, String account, KTError error);
	}
}
