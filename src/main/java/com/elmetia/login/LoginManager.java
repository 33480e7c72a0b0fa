/*
 * Keeps the signed-in account in one static field and drives every way of changing it: password,
 * phone, email, game-user and SNS logins, profile edits and logout. Each network login goes
 * through AccountApi, and its callback goes to handleLoginResultAndSave, which records the
 * last-used identifiers and hands the user to setLoginUserAndNotify. setLoginUserAndNotify is the
 * only place the field changes. It compares the old user with the new one, saves the new one to
 * preferences as Base64 JSON and queues login, logout and per-field change notifications on
 * NotificationCenter. The login panel is shown through a main-looper message, and
 * LoginDismissWatcher reports the outcome to the caller once the panel is dismissed.
 */
package com.elmetia.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginManager;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.ImageFetcher;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.ElmeTiaAPIInternal.OnResetPasswordListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.CountryModel;
import com.elmetia.model.GameConfig;
import com.elmetia.model.PermissionManager;
import com.elmetia.model.User;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTAccountManager.KTGameUserLoginListener;
import com.elmetia.open.KTAccountManager.KTLoginListener;
import com.elmetia.open.KTAccountManager.OnSetNicknameListener;
import com.elmetia.open.KTAccountManager.OnUpdateProfileListener;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.tagging.Tagging;
import com.elmetia.video.ui.PromoteHelperFactory;
import com.elmetia.widget.PageContainer;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

@TargetApi(8)
public class LoginManager {
	/**
	 * Set after an SNS login succeeds; logout uses it to clear that plugin's authorization and
	 * then resets it to null.
	 */
	public static String snsPluginName;
	public static User loginUser;
	/**
	 * When true, each login method first sends a LoginEvent describing the attempt before its
	 * network request starts.
	 */
	public static boolean needsLoginSync;
	/**
	 * Called on the main thread through notifyLoginStatusChanged whenever setLoginUserAndNotify
	 * sees a login or logout.
	 */
	public static KTAccountManager.OnLoginStatusChangedListener loginStatusListener;
	public static String authSessionId;

	/**
	 * Restores the saved user without writing it back to preferences. Because the field starts
	 * null, a restored user still queues kt.login and the field notifications. The LocalUserStore
	 * load runs afterwards and on its own.
	 */
	public static void initialize(Context context) {
		setLoginUserAndNotify(loadLoginUser(context), false);
		LocalUserStore.loadAccountsAsync(context, false, null);
	}

	/**
	 * Builds a handler on the main looper whose message 0 carries a LoginSettings and opens the
	 * login panel, so callers on any thread can post to it. Other message codes are ignored.
	 */
	public static Handler createMainHandler() {
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@SuppressWarnings("incomplete-switch")
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						startLoginActivity((LoginSettings) msg.obj);
						break;
				}
				return false;
			}
		});

		return handler;
	}

	/**
	 * Reports right away, without any UI, when the feature is disabled or someone is already
	 * logged in. Otherwise it opens the login panel on the main thread and reports through a
	 * LoginDismissWatcher once the panel closes.
	 */
	public static void showLogin(boolean showLoginPanelAfterAutoLoginFailed, int startType, final KTAccountManager.KTLoginListener listener) {
		// The disabled check only applies once GameConfig is initialized; before that the panel
		// opens anyway.
		if (GameConfig.isInitialized()) {
			if (GameConfig.isEnabled() == false) {
				if (listener != null) {
					listener.onLoginResult(false, null, new KTError("ElmeTia Feature is disabled in portal side",
							"ElmeTia Feature is disabled in portal side", "ElmeTia Feature is disabled in portal side"));
				}
				return;
			}
		}
		// The callback runs on the calling thread, before showLogin returns.
		if (isLoggedIn()) {
			if (listener != null) {
				listener.onLoginResult(true, getLoginUser().toUser(), null);
			}
			return;
		}
		// Created before the panel opens, so it is already registered for kt.login.dismiss when
		// the panel closes.
		LoginDismissWatcher watcher = new LoginDismissWatcher(listener);
		LoginSettings loginSettings = new LoginSettings();
		loginSettings.showPanelAfterAutoLoginFailed = showLoginPanelAfterAutoLoginFailed;
		loginSettings.isRegister = false;
		loginSettings.loginListener = listener;
		loginSettings.closeOnFinish = true;
		// The login pages report to the watcher, which keeps the result and passes it to the
		// caller's listener only on dismiss.
		loginSettings.loginListener = watcher;
		loginSettings.startType = startType;
		loginSettings.displayType = 1;

		// Posting instead of calling startLoginActivity directly keeps page creation on the main
		// thread.
		Handler handler = createMainHandler();
		Message msg = handler.obtainMessage(0, loginSettings);
		handler.sendMessage(msg);
	}

	/**
	 * Builds the login page from the settings and queues it on PanelController. The tagging call
	 * records whether a user was already logged in at that moment.
	 */
	public static void startLoginActivity(LoginSettings loginSettings) {
		Intent intent = new Intent();
		BasePage page = PageUtils.createLoginPage(loginSettings, intent);
		PanelController.postShowPanel(page);
		Tagging.startCommunityOpen(AppContext.getContext(), "show_login", LoginManager.isLoggedIn());
	}

	/**
	 * One-shot bridge between the login panel and a caller. It holds the last result it was given
	 * and delivers it once, when the dismiss notification arrives.
	 */
	static class LoginDismissWatcher implements KTLoginListener, Observer {
		public KTUser user;
		public boolean success;
		public KTError error;
		public KTLoginListener callback;

		LoginDismissWatcher(KTLoginListener callback) {
			this.callback = callback;
			NotificationCenter.addObserver(this, "kt.login.dismiss");
		}

		/**
		 * Only records the result; nothing is delivered until update receives the dismiss
		 * notification.
		 */
		@Override
		public void onLoginResult(boolean success, KTUser user, KTError error) {
			this.user = user;
			this.success = success;
			this.error = error;
		}

		@Override
		public void update(Observable observable, Object object) {
			// Unregisters on the first notification of any name, so the watcher fires at most
			// once.
			NotificationCenter.removeObserver(this);
			Notification n = (Notification) object;
			if (n.matchesName("kt.login.dismiss")) {
				if (callback != null) {
					// A login that finished without reaching this listener still counts: if a user
					// is now logged in, success is reported with that user.
					if (success == false) {
						success = LoginManager.isLoggedIn();
						if (success) {
							user = LoginManager.getLoginUser().toUser();
						}
					}
					// Closing the panel with no login and no error gives the caller a "Cancelled"
					// error, so the listener never gets false with a null error.
					if (success == false && error == null) {
						error = new KTError("Cancelled", "Cancelled", "Cancelled");
					}
					callback.onLoginResult(success, user, error);

				}
			}
			// Fields are cleared after delivery so the watcher holds no reference to the user or
			// the callback.
			success = false;
			user = null;
			error = null;
			callback = null;
		}
	}

	/**
	 * Queues kt.register carrying the current login user; handleLoginResultAndSave calls it when
	 * the server marks the user as newly registered.
	 */
	public static void postRegisterEvent() {
		Notification n = new Notification("kt.register");
		n.obj = getLoginUser();
		NotificationCenter.enqueueNotification(n);
	}

	/**
	 * Logs in as a game user. When logoutCurrentUser is true and the game config is not ready yet,
	 * it waits for kt.bi.updated and returns 0, because no request has been sent. Otherwise it
	 * returns the AccountApi request id.
	 */
	public static int loginGameUser(final String gameUserId, final boolean logoutCurrentUser,
			final KTGameUserLoginListener listener) {
		int reqid = 0;

		if (logoutCurrentUser && GameConfig.isInitialized() == false) {
			// Wait for the game config before logging in
			Observer observer = new Observer() {
				@Override
				public void update(Observable observable, Object object) {
					if (object != null && object instanceof Notification) {
						Notification noti = (Notification) object;
						if (noti.matchesName("kt.bi.updated")) {
							NotificationCenter.removeObserver(this);
							// Runs again with logoutCurrentUser false, so this second call goes
							// straight to the login branch instead of waiting again.
							loginGameUser(gameUserId, false, listener);
						}
					}
				}
			};
			NotificationCenter.addObserver(observer, "kt.bi.updated");
		}
		else {
			if (isNeedsLoginSync()) {
				LoginEvent event = new LoginEvent();
				event.type = 4;
				event.gameUserId = gameUserId;
				event.send(AppContext.getContext());
			}

			// Whatever logoutCurrentUser says, a user who is already logged in is logged out
			// before the game login request is sent.
			if (isLoggedIn()) {
				logout();
			}

			// Adapts the generic login callback to the game-user listener by adding the gameUserId
			// the caller asked for.
			final KTLoginListener l = new KTLoginListener() {
				@Override
				public void onLoginResult(boolean success, KTUser user, KTError error) {
					if (listener != null) {
						listener.onLoginResult(success, gameUserId, user, error);
					}
				}
			};

			reqid = AccountApi.loginByGame(gameUserId, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
					// save is false here, so the last-login preferences are not written and the
					// returned user is set without being saved to preferences.
					handleLoginResultAndSave(succeed, success, error, l, false);
					if (succeed) {
						ToastUtil.showToast(R.string.kt_game_login);
						User user = (User) success;
						// A newly registered game user also gets kt.register.dispatch, on top of
						// the kt.register that handleLoginResultAndSave already queued.
						if (user.newRegistered) {
							NotificationCenter.postNotification("kt.register.dispatch");
						}
					}
				}
			});
		}

		return reqid;
	}

	/**
	 * Same shape as the other credential logins: an optional sync event with the credentials, then
	 * one AccountApi request whose result goes through handleLoginResult. The return value is the
	 * request id.
	 */
	public static int loginWithUsername(final String username, final String password, final KTLoginListener listener) {
		if (isNeedsLoginSync()) {
			LoginEvent e = new LoginEvent();
			e.type = 2;
			e.username = username;
			e.password = password;
			e.send(AppContext.getContext());
		}
		return AccountApi.loginByNickname(username, password, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
				handleLoginResult(succeed, success, error, listener);
			}
		});
	}

	/**
	 * Unlike the other logins, no sync event is sent; the token and channel go straight to the
	 * platform login request.
	 */
	public static int loginWithPhone(final String phoneId, final String accessToken, final int channelType,
			final KTLoginListener listener) {
		return AccountApi.accessPlatformLogin(phoneId, accessToken, channelType, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
				handleLoginResult(succeed, success, error, listener);
			}
		});
	}

	/**
	 * country must not be null, because its calling code is read both for the sync event and for
	 * the request.
	 */
	public static int loginWithPhoneCode(CountryModel country, String phoneNum, String password, String nickname, final KTLoginListener listener) {
		if (isNeedsLoginSync()) {
			LoginEvent e = new LoginEvent();
			e.type = 5;
			e.phoneNumber = phoneNum;
			e.password = password;
			e.countryCode = country.callingCode;
			e.send(AppContext.getContext());
		}

		return AccountApi.registerByPhone(country.callingCode, phoneNum,
				password, nickname, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeed,
							Object success, Object error) {
						handleLoginResult(succeed, success, error, listener);
					}
				});
	}

	public static int loginWithAccessCode(CountryModel country, String phoneNum,
			String accessCode, final KTLoginListener listener) {
		if (isNeedsLoginSync()) {
			LoginEvent e = new LoginEvent();
			e.type = 5;
			e.phoneNumber = phoneNum;
			e.password = accessCode;
			e.countryCode = country.callingCode;
			e.send(AppContext.getContext());
		}

		return AccountApi.loginByPhone(country.callingCode, phoneNum,
				accessCode, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeed,
							Object success, Object error) {
						handleLoginResult(succeed, success, error, listener);
					}
				});
	}

	public static int loginWithEmail(final String email, final String password, final KTLoginListener listener) {
		if (isNeedsLoginSync()) {
			LoginEvent e = new LoginEvent();
			e.type = 2;
			e.username = email;
			e.password = password;
			e.send(AppContext.getContext());
		}
		return AccountApi.registerByNickname(email, password, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
				handleLoginResult(succeed, success, error, listener);
			}
		});
	}

	public static int registerUser(final String email, final String password, final KTLoginListener listener) {
		if (isNeedsLoginSync()) {
			LoginEvent e = new LoginEvent();
			e.type = 6;
			e.email = email;
			e.password = password;
			e.send(AppContext.getContext());
		}
		return AccountApi.registerByEmail(email, password, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
				handleLoginResult(succeed, success, error, listener);
			}
		});
	}

	/**
	 * Logs in or registers with an SNS identity. On success it remembers the plugin name for
	 * logout and, afterwards, pulls the SNS profile into the account.
	 */
	public static int loginWithSns(final String snsName, final KTSNSUser snsUser, final KTLoginListener listener) {
		if (isNeedsLoginSync() == true) {
			LoginEvent e = new LoginEvent();
			e.type = 3;
			e.snsName = snsName;
			e.snsUserId = snsUser.getUserId();
			e.send(AppContext.getContext());
		}
		// Read once so the callback can tag errors with the SNS user id without touching snsUser
		// again.
		final String snsUid = snsUser.getUserId();

		return AccountApi.loginOrRegisterBySns(snsName, snsUid, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
				if (succeed) {
					snsPluginName = snsName;
				}
				// On failure the SNS user id is put into the error's context before the listener
				// sees it.
				if (error != null) {
					((KTError) error).context = snsUid;
				}

				handleLoginResult(succeed, success, error, listener);
				if (succeed) {
					// A copy is passed to syncSnsProfile, so the SNS fields it fills in change
					// only the copy and never the stored login user directly.
					User user = ((User) success).copy();
					syncSnsProfile(user, snsUser, false);
				}
			}
		});
	}

	/**
	 * Runs the SNS plugin's authorization and, on success, continues with loginWithSns using the
	 * returned account. Every failure reaches the callback as a login failure.
	 */
	public static void authorizeSns(final String snsType, final KTLoginListener callback) {
		KTPluginExecutor.CallbackAdapter authCallback = new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object result) {
				KTSNSAccount snsAccount = (KTSNSAccount) result;
				// A null result also casts to a null plugin error, so reportSnsError falls back to
				// its generic "SNS Plugin Error".
				if (snsAccount != null) {
					loginWithSns(snsType, snsAccount.toSNSUser(), callback);
				}
				else {
					KTPluginError error = (KTPluginError) result;
					reportSnsError(error, callback);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				reportSnsError(error, callback);
			}
		};
		KTSNS.authorize(AppContext.getContext(), snsType, authCallback);
	}

	/**
	 * Turns a plugin error into a KTError, copying its code and texts. A null error becomes a
	 * generic error, so the callback always gets a non-null error.
	 */
	public static void reportSnsError(KTPluginError error, final KTLoginListener callback) {
		if (callback != null) {
			KTError errorObj;
			if (error == null) {
				errorObj = new KTError("SNS Plugin Error", "SNS Plugin Error", "SNS Plugin Error");
				callback.onLoginResult(false, null, errorObj);
			}
			else {
				errorObj = new KTError(error.description, error.failureReason, error.recoverySuggestion);
				errorObj.code = error.code;
				callback.onLoginResult(false, null, errorObj);
			}
		}
	}

	/**
	 * The listener always gets back the account string it passed in, together with the request
	 * outcome.
	 */
	public static void resetPassword(final String account, final OnResetPasswordListener listener) {
		AccountApi.forgetPassword(account, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
				if (listener != null) {
					if (succeed) {
						listener.onResetPasswordResult(true, account, null);
					}
					else {
						KTError err = (KTError) error;
						listener.onResetPasswordResult(false, account, err);
					}
				}
			}
		});
	}

	/**
	 * Fails at once with the unauthorized error (code 11101) when nobody is logged in.
	 */
	public static void setNickname(final String nickname, final OnSetNicknameListener listener) {
		if (isLoggedIn() == false) {
			if (listener != null) {
				listener.onSetNicknameResult(false, nickname, null, LoginManager.createUnauthorizedError());
			}
			return;
		}
		// Only a copy gets the new nickname, so the stored user keeps the old one unless the
		// server confirms the change.
		User user = LoginManager.getLoginUser().copy();
		user.nickname = nickname;
		AccountApi.modifyProfile(user, null, null, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success, Object error) {
				if (succeed) {
					// The server's user replaces the login user, and gets saved, before the
					// listener is called, even when there is no listener.
					setLoginUser((User) success);
				}
				if (listener == null) {
					return;
				}
				if (succeed) {
					User user = (User) success;
					listener.onSetNicknameResult(true, nickname, user.toUser(), null);
				}
				else {
					KTError err = (KTError) error;
					listener.onSetNicknameResult(false, nickname, null, err);
				}
			}
		});
	}

	/**
	 * Checks run in this order: logged in, gender, avatar decoding, then at least one change. Each
	 * failure returns an error with code -2, except the first, which uses the unauthorized error.
	 */
	public static void updateProfile(final String nickname, final String headIcon, final int gender,
			final OnUpdateProfileListener listener) {
		if (isLoggedIn() == false) {
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, LoginManager.createUnauthorizedError());
			}
			return;
		}
		// Only 0, 1 and 2 are accepted; a value such as 3 is rejected before any image work.
		if (gender < 0 || gender > 2) {
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, new KTError(
						-2, "Invalid parameter:gender " + gender));
			}
			return;
		}

		byte[] imageData = null;
		if (TextUtils.isEmpty(headIcon) == false) {
			// The avatar file is scaled to CoreDefaults.avatarSize on both sides. If it cannot be
			// decoded, the call fails instead of sending the profile without an image.
			Bitmap bitmap = BitmapUtil.optimizeBitmap(headIcon, CoreDefaults.avatarSize, CoreDefaults.avatarSize);
			if (bitmap == null) {
				if (listener != null) {
					listener.onUpdateProfileResult(false, null, new KTError(-2,
							"Invalid parameter:avatarPath " + headIcon));
				}
				return;
			}
			imageData = BitmapUtil.bitmapToJpeg(bitmap);
		}

		// Gender 0 counts as no change. For example, updateProfile(null, null, 0, l) fails here
		// with "Invalid parameter" and sends no request.
		if (TextUtils.isEmpty(nickname) && gender == 0 && imageData == null) {
			if (listener != null) {
				listener.onUpdateProfileResult(false, null, new KTError(-2,
						"Invalid parameter"));
			}
			return;
		}

		// A fresh User carrying only gender and nickname is sent, not a copy of the login user.
		final User user = new User();
		user.gender = gender;
		user.nickname = nickname;
		AccountApi.modifyProfile(user, imageData, null,
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object success,
							Object error) {
						if (succeed) {
							User updatedUser = (User) success;
							setLoginUser(updatedUser);
							if (listener != null) {
								listener.onUpdateProfileResult(true, updatedUser.toUser(), null);
							}
							// The preference flag is only set when this call actually sent a
							// nickname.
							if (!TextUtils.isEmpty(user.nickname)) {
								KTPreferences.put(AppContext.getContext(), "kt_set_nickname_enable", true);
							}
						}
						else {
							KTError err = (KTError) error;
							if (listener != null) {
								listener.onUpdateProfileResult(false, null, err);
							}
						}
					}
				});
	}

	/**
	 * Asks the SNS plugin for the user's profile and copies its city, gender and nickname into
	 * user. It then uploads the changes, with the avatar included when the account has none yet.
	 * Plugin failures are ignored.
	 */
	public static void syncSnsProfile(final User user, final KTSNSUser snsUser, final boolean forceUpgrade) {
		KTPluginExecutor.CallbackAdapter requestUserInfoCallback = new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object result) {
				final KTNetRequestAdapter adapter = new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeed, Object netSuccess,
							Object netError) {
						// The five fields are copied onto the current login user in place, not
						// through setLoginUser. That is why all five change notifications are
						// posted here, whether or not the values changed.
						if (succeed) {
							User netUser = (User) netSuccess;
							User loginUser = LoginManager.getLoginUser();
							if (netUser != null && loginUser != null) {
								loginUser.headUrl = netUser.headUrl;
								loginUser.city = netUser.city;
								loginUser.gender = netUser.gender;
								loginUser.nickname = netUser.nickname;
								loginUser.username = netUser.username;
								saveCurrentUser(AppContext.getContext());
								NotificationCenter.postNotification("kt.avatar.changed");
								NotificationCenter.postNotification("kt.gender.changed");
								NotificationCenter.postNotification("kt.city.changed");
								NotificationCenter.postNotification("kt.nickname.changed");
								NotificationCenter.postNotification("kt.username.changed");
							}
						}
						else {
							KTError error = (KTError) netError;
							KTLog.d("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = "
									+ error.code);
						}
					}
				};
				// The plugin result is assumed to be a KTSNSUser whenever execution succeeds.
				KTSNSUser snsRealUser = (KTSNSUser) result;
				user.city = snsRealUser.getCity();
				user.gender = snsRealUser.getGender();
				KTLog.v("KTLoginManager", "syncSNS:sns.nickname=" + snsRealUser.getNickname());
				user.nickname = snsRealUser.getNickname();
				KTLog.v("KTLoginManager", "syncSNS:user.nickname=" + user.nickname);

				// Prefers the large avatar and falls back to the normal one when the large URL is
				// empty.
				String headUrl = snsRealUser.getLargeAvatarUrl();
				if (TextUtils.isEmpty(headUrl)) {
					headUrl = snsRealUser.getAvatarUrl();
				}
				// The avatar is uploaded only when the account has no headUrl yet, so an SNS
				// picture never replaces one already set. In that case the profile is uploaded
				// even when the nickname is empty.
				if (!TextUtils.isEmpty(headUrl) && TextUtils.isEmpty(user.headUrl)) {
					ImageFetcher imageFetcher = new ImageFetcher();
					imageFetcher.setPersistent(true);
					BitmapLoadListener callbackListener = new BitmapLoadListener() {
						@Override
						public void onLoadStarted(String url) {
						}

						@Override
						public void onLoadFinished(String url, Bitmap bitmap) {
							byte[] bitmapData = null;
							if (bitmap != null) {
								bitmapData = BitmapUtil.bitmapToJpeg(bitmap, CoreDefaults.jpegQuality);
							}
							// If the image cannot be loaded, the profile is still uploaded, just
							// without image data.
							AccountApi.modifyProfile(user, bitmapData, null, adapter);
						}
					};
					imageFetcher.load(headUrl, callbackListener);
				}
				else {
					// Without an avatar upload, a profile request is sent only when the account
					// requires a nickname or forceUpgrade is set, and only if the SNS nickname is
					// not empty.
					if ((user.requireNickname || forceUpgrade) && !TextUtils.isEmpty(snsRealUser.getNickname())) {
						AccountApi.modifyProfile(user, null, null, adapter);
					}
				}
			}

			// A failed user-info request leaves the account unchanged and reports nothing.
			@Override
			public void onExecutionFailure(KTPluginError error) {

			}
		};
		KTSNS.requestUserInfo(AppContext.getContext(), snsUser.getSnsType(),
				requestUserInfoCallback);
	}

	public static User getLoginUser() {
		return loginUser;
	}

	/**
	 * Saves whatever getLoginUser returns, so calling it while logged out removes the stored user.
	 */
	public static boolean saveCurrentUser(Context context) {
		return persistLoginUser(context, getLoginUser());
	}

	/**
	 * Stores the user as Base64 of its UTF-8 JSON under kt_login_user and adds it to
	 * LocalUserStore. A null user removes the key. Any exception is swallowed and gives false.
	 */
	public static boolean persistLoginUser(Context context, User user) {
		boolean success = false;
		if (user != null) {
			// Only a user whose loginUserId is empty is written; any other user leaves preferences
			// unchanged and returns false.
			if (TextUtils.isEmpty(user.loginUserId)) {
				try {
					String base64 = Base64.encodeToString(user.toJson().toString().getBytes("utf-8"), Base64.DEFAULT);
					KTPreferences.putString(context, "kt_login_user", base64);
					LocalUserStore.addAccount(context, user);
					success = true;
				} catch (Exception e) {
				}
			}
		}
		else {
			KTPreferences.remove(context, "kt_login_user");
			success = true;
		}
		return success;
	}

	/**
	 * Reverses persistLoginUser: Base64, then UTF-8 text, then JSON, then User. A missing or empty
	 * key gives null; a decode or parse failure is logged and also gives null.
	 */
	public static User loadLoginUser(Context context) {
		User user = null;

		String base64 = KTPreferences.getPreferences(context).getString("kt_login_user", null);
		if (!TextUtils.isEmpty(base64)) {
			byte[] jsonData = null;
			try {
				jsonData = Base64.decode(base64, Base64.DEFAULT);
				final String str = new String(jsonData, "utf-8");
				user = User.parse(new JSONObject(str));
			} catch (Exception e) {
				KTLog.e("KTLoginManager", "loadUserInfo failed", e);
			}
		}

		return user;
	}

	public static void setLoginUser(User newUser) {
		setLoginUserAndNotify(newUser, true);
	}

	/**
	 * Replaces the login user and works out which notifications follow: a login or logout when the
	 * identity changes, plus one notification per changed profile field. The new user is saved
	 * only when postNotification is true and a context exists.
	 */
	public static void setLoginUserAndNotify(User newUser, boolean postNotification) {
		KTLog.v("LanvotecAccount", "setLoginUser:" + newUser);
		// A different object counts as a login event. When both users exist, userId decides
		// instead, so a refreshed copy of the same account is not a new login. null to null is not
		// an event.
		boolean isLoginEvent = loginUser != newUser;
		if (loginUser != null && newUser != null) {
			isLoginEvent = !loginUser.userId.equals(newUser.userId);
		}

		// Going from or to null sends every field notification, since there is nothing to compare
		// against.
		boolean isInitialSet = loginUser == null || newUser == null;
		ArrayList<String> notifications = new ArrayList<String>();

		// Each field is compared from both sides so that null on either side counts. Example: old
		// headUrl "a" and new null gives a change, so the old avatar is cleared and
		// kt.avatar.changed is queued.
		if (isInitialSet
				|| (loginUser.headUrl != null && loginUser.headUrl.equals(newUser.headUrl) == false)
				|| (newUser.headUrl != null && newUser.headUrl.equals(loginUser.headUrl) == false)) {
			if (loginUser != null) {
				loginUser.clearAvatar();
			}
			notifications.add("kt.avatar.changed");
		}

		if (isInitialSet
				|| (loginUser.bannerUrl != null && loginUser.bannerUrl.equals(newUser.bannerUrl) == false)
				|| (newUser.bannerUrl != null && newUser.bannerUrl.equals(loginUser.bannerUrl) == false)) {
			notifications.add("kt.banner.changed");
		}

		if (isInitialSet
				|| (loginUser.description != null && loginUser.description.equals(newUser.description) == false)
				|| (newUser.description != null && newUser.description.equals(loginUser.description) == false)) {
			notifications.add("kt.bio.changed");
		}

		if (isInitialSet
				|| (loginUser.nickname != null && loginUser.nickname.equals(newUser.nickname) == false)
				|| (newUser.nickname != null && newUser.nickname.equals(loginUser.nickname) == false)) {
			notifications.add("kt.nickname.changed");
		}

		if (isInitialSet
				|| (loginUser.username != null && loginUser.username.equals(newUser.username) == false)
				|| (newUser.username != null && newUser.username.equals(loginUser.username) == false)) {
			notifications.add("kt.username.changed");
		}

		if (isInitialSet
				|| loginUser.gender != newUser.gender) {
			notifications.add("kt.gender.changed");
		}

		// A new user object without a token, such as a profile update response, keeps the token of
		// the account it replaces.
		if (loginUser != null && newUser != null && TextUtils.isEmpty(newUser.userToken)) {
			newUser.userToken = loginUser.userToken;
		}

		loginUser = newUser;

		Context context = AppContext.getContext();
		// persistLoginUser runs with the new user, so setting null here also deletes the stored
		// user.
		if (postNotification && context != null) {
			persistLoginUser(context, newUser);
		}

		// kt.login or kt.logout and kt.loginstatus.changed are queued before the field
		// notifications, so observers see the identity change first.
		if (isLoginEvent) {
			Notification notification = new Notification(newUser != null ? "kt.login"
					: "kt.logout");
			notification.obj = newUser;
			NotificationCenter.enqueueNotification(notification);

			Notification statusNotification = new Notification("kt.loginstatus.changed");
			statusNotification.obj = newUser;
			NotificationCenter.enqueueNotification(statusNotification);
			notifyLoginStatusChanged(newUser != null ? newUser.toUser() : null);
		}
		for (String name : notifications) {
			NotificationCenter.enqueueNotification(new Notification(name));
		}
	}

	/**
	 * These four getters read the keys that handleLoginResultAndSave writes when save is true;
	 * each returns null until such a login has happened.
	 */
	public static String getLastLoginUsername() {
		String username = KTPreferences.getPreferences(AppContext.getContext()).getString("kt_last_login_username", null);
		return username;
	}

	public static String getLastLoginEmail() {
		String email = KTPreferences.getPreferences(AppContext.getContext()).getString("kt_last_login_email", null);
		return email;
	}

	public static String getLastLoginRegionCode() {
		String regionCode = KTPreferences.getPreferences(AppContext.getContext()).getString("kt_last_login_phone_regioncode", null);
		return regionCode;
	}

	public static String getLastLoginPhoneNumber() {
		String phoneNumber = KTPreferences.getPreferences(AppContext.getContext()).getString("kt_last_login_phonenumber", null);
		return phoneNumber;
	}

	/**
	 * Login result handling used by every credential and SNS login: it always saves the last-login
	 * fields and the user.
	 */
	public static void handleLoginResult(boolean succeed, Object success, Object error, KTLoginListener listener) {
		handleLoginResultAndSave(succeed, success, error, listener, true);
	}

	/**
	 * On success: save the identifiers and commit them, set the user, refresh permissions, queue
	 * kt.register for new users, then call the listener. On failure the error goes to the listener
	 * unchanged.
	 */
	public static void handleLoginResultAndSave(boolean succeed, Object success, Object error,
			KTLoginListener listener, boolean save) {
		if (succeed) {
			User user = (User) success;

			// Only non-empty fields are written, so a login by email keeps the phone number
			// remembered from an earlier phone login.
			if (save) {
				SharedPreferences.Editor editor = KTPreferences.getEditor(AppContext.getContext());
				if (!TextUtils.isEmpty(user.username)) {
					editor.putString("kt_last_login_username", user.username);
				}
				if (!TextUtils.isEmpty(user.email)) {
					editor.putString("kt_last_login_email", user.email);
				}
				if (!TextUtils.isEmpty(user.phoneRegionCode)) {
					editor.putString("kt_last_login_phone_regioncode", user.phoneRegionCode);
				}
				if (!TextUtils.isEmpty(user.phoneNumber)) {
					editor.putString("kt_last_login_phonenumber", user.phoneNumber);
				}
				KTPreferences.commit(editor);
			}

			// With save false the user is set and notified but not written to preferences.
			setLoginUserAndNotify(user, save);
			PermissionManager.refresh();

			if (succeed && user.newRegistered) {
				postRegisterEvent();
			}

			if (listener != null) {
				listener.onLoginResult(true, user.toUser(), null);
			}
		}
		else {
			KTError err = (KTError) error;

			// These two server error codes also log out the current user before the listener is
			// told about the failure.
			switch (err.code) {
				case 150101:
				case 150104:
					setLoginUser((User) null);
					break;
				default:
					break;
			}

			if (listener != null) {
				listener.onLoginResult(false, null, err);
			}
		}
	}

	/**
	 * Clears the user, which removes it from preferences and queues kt.logout. If the last login
	 * was through SNS, that plugin's authorization is cleared too, provided the plugin is still
	 * registered.
	 */
	public static void logout() {
		setLoginUser((User) null);
		if (snsPluginName != null) {
			if (KTPluginManager.getPlugin(snsPluginName) != null) {
				KTPluginExecutor.execute(AppContext.getContext(), snsPluginName, "clearAuthorization", null, null);
			}
			snsPluginName = null;
		}
	}

	public static boolean isLoggedIn() {
		return loginUser != null;
	}

	public static boolean isNeedsLoginSync() {
		return needsLoginSync;
	}

	public static void setNeedsLoginSync(boolean sync) {
		needsLoginSync = sync;
	}

	/**
	 * Sends a sync event that carries no credentials, only when syncing is enabled.
	 */
	public static void sendLoginSyncRequest() {
		if (isNeedsLoginSync()) {
			LoginEvent e = new LoginEvent();
			e.type = 1;
			e.send(AppContext.getContext());
		}
	}

	public static void setAuthSessionId(String value) {
		authSessionId = value;
	}

	/**
	 * Shared by setNickname and updateProfile when nobody is logged in; the code is always 11101.
	 */
	public static KTError createUnauthorizedError() {
		KTError error = new KTError("UnauthorizeError,please login", "UnauthorizeError,please login",
				"UnauthorizeError,please login");
		error.code = 11101;
		return error;
	}

	public static void setLoginStatusListener(KTAccountManager.OnLoginStatusChangedListener listener) {
		loginStatusListener = listener;
	}

	/**
	 * Sends the change to the main thread with a fresh main-looper handler, so the listener runs
	 * there whatever thread changed the user. Nothing is sent when no listener is set.
	 */
	public static void notifyLoginStatusChanged(final KTUser user) {
		if (loginStatusListener != null) {
			Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (user == null) {
						loginStatusListener.onLoginStatusChanged(false, null);
					}
					else {
						loginStatusListener.onLoginStatusChanged(true, user);
					}
					return false;
				}
			});
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Same as finishLoginWithFlag with the flag set, which runs the finish action or page change
	 * and reports success.
	 */
	public static void finishLogin(Context context, LoginSettings loginInfo, BasePage page) {
		finishLoginWithFlag(context, loginInfo, page, true);
	}

	/**
	 * kt.loginregister.finish is always posted. Only when bFlag is set does it go on to navigate
	 * and report, and the report assumes someone is logged in.
	 */
	public static void finishLoginWithFlag(Context context, LoginSettings loginSettings, BasePage df, boolean bFlag) {
		NotificationCenter.postNotification("kt.loginregister.finish");

		if (bFlag) {

			// For displayType 1, set by showLogin, a finish action replaces all navigation, and
			// the listener is not called from here.
			if (loginSettings.displayType == 1 && loginSettings.finishAction != null) {
				loginSettings.finishAction.perform(context);
			}
			else {
				// nextPage is pushed before the current page is removed, so the container never
				// becomes empty in between.
				if (loginSettings.nextPage != null) {
					PageContainer PanelView = df.getContainer();
					PanelView.pushPage(context, loginSettings.nextPage, null, null);
					PanelView.removePage(context, df);
				}
				// Without keepStack the page that opened the login (the profile tab) replaces the
				// window's pages itself.
				else if (loginSettings.keepStack) {
					df.onExit(context);
				}
				// The listener gets success with the current login user, which must not be null at
				// this point.
				if (loginSettings.loginListener != null) {
					loginSettings.loginListener.onLoginResult(true, LoginManager.getLoginUser().toUser(), null);
				}
			}
		}
	}

	// tell client need to do extra procedure
	public static boolean needsProfileCompletion() {
		boolean needsProfileCompletion = false;
		// While account binding is enabled, a user must be logged in here. Email-channel accounts
		// need an email that can be bound; all others need a phone number.
		if (AppConfig.accountBindingEnabled) {
			boolean isEmailChannel = DeviceInfo.isEmailAccount();
			User u = LoginManager.getLoginUser();
			if (isEmailChannel) {
				needsProfileCompletion = TextUtils.isEmpty(u.email) || !u.emailBindable;
			}
			else {
				needsProfileCompletion = TextUtils.isEmpty(u.phoneNumber);
			}

		}
		return needsProfileCompletion;
	}

	/**
	 * A kt.login notification delivered after a logout returns false, because the current login
	 * state is checked as well as the name.
	 */
	public static boolean isLoginEvent(Notification noti) {
		if (LoginManager.isLoggedIn() && noti != null) {
			return noti.matchesName("kt.login");
		}
		return false;
	}

	/**
	 * Mirror of isLoginEvent: it is true only while nobody is logged in, so a late kt.logout is
	 * ignored after a new login.
	 */
	public static boolean isLogoutEvent(Notification noti) {

		if (LoginManager.isLoggedIn() == false && noti != null) {
			return noti.matchesName("kt.logout");
		}
		return false;
	}

	/**
	 * True when the login user has had the tryout of a video signature while the account still
	 * needs completing: the signature picker is then shown again before a video is posted.
	 */
	public static boolean needsSignatureSelection() {
		// When needsProfileCompletion is true a user must be logged in, because its userId is read
		// for the tryout check.
		return needsProfileCompletion()
				&& PromoteHelperFactory.isTryout(AppContext.getContext(), getLoginUser().userId);
	}

}
