/*
 * Groups the callback interfaces of the account API; each pairs a success flag with the user and a
 * KTError.
 */
package com.elmetia.open;

/**
 * The account API's listeners; the account operations that call them are in login.LoginManager.
 */
public class KTAccountManager {

	public interface KTLoginListener {
		void onLoginResult(boolean success, KTUser user, KTError error);
	}

	/**
	 * Also passes the game user id of the login.
	 */
	public interface KTGameUserLoginListener {
		void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
	}

	/**
	 * user is null when the player logged out.
	 */
	public interface OnLoginStatusChangedListener {
		void onLoginStatusChanged(boolean loggedIn, KTUser user);
	}

	public interface OnSetNicknameListener {
		void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error);
	}

	public interface OnUpdateProfileListener {
		void onUpdateProfileResult(boolean success, KTUser user, KTError error);
	}
}
