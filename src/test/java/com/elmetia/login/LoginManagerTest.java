/*
 * Runs one user through login, restart, an authenticated call, logout and a fresh login against an
 * SdkServer, and checks the saved user and the notifications at each step. Answers reach the
 * listeners on the main looper, which Robolectric only runs when the test idles it, so await and
 * the rename loop idle it while polling. The observer records the name of every kt.login and
 * kt.logout notification, so the test can check that each step announced itself. tearDown clears
 * the logged-in user and the saved accounts the login wrote, then stops the server.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elmetia.core.AppContext;
import com.elmetia.model.User;
import com.elmetia.open.GameWindow;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import standin.Accounts;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
	private SdkServer server;
	private Context context;
	/**
	 * Filled by the observer in arrival order; the test only checks whether a name is present.
	 */
	private final List<String> posted = new ArrayList<String>();
	private final Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			posted.add(((Notification) data).name);
		}
	};

	/**
	 * Records the single login answer; done is volatile and set last, so a polling thread that
	 * sees it also sees the other fields.
	 */
	static class Result implements KTAccountManager.KTLoginListener {
		volatile boolean done;
		boolean success;
		KTUser user;
		KTError error;

		@Override
		public void onLoginResult(boolean success, KTUser user, KTError error) {
			this.success = success;
			this.user = user;
			this.error = error;
			done = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		context = RuntimeEnvironment.getApplication();
		AppContext.init(context, "key", "secret");
		NotificationCenter.addObserver(observer, "kt.login");
		NotificationCenter.addObserver(observer, "kt.logout");
	}

	@After
	public void tearDown() {
		NotificationCenter.removeObserver(observer);
		LoginManager.loginUser = null;
		// the account its login saved
		GameWindow.forgetSavedAccounts();
		server.stop();
	}

	/**
	 * Polls for up to ten seconds, idling the main looper between five-millisecond sleeps so
	 * queued answers get delivered; the extra idle after done runs whatever was posted to the main
	 * looper after the answer.
	 */
	private static Result await(Result result) {
		long end = System.currentTimeMillis() + 10000;
		while (!result.done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("no answer", result.done);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void keepsRestoresAndClearsTheLoggedInUser() throws Exception {
		Result registered = new Result();
		// The server holds an account for the returned id with the same username, which the
		// Accounts check below reads back.
		LoginManager.loginWithEmail("ann", "secret1", registered);
		await(registered);
		assertTrue(registered.success);
		User user = LoginManager.getLoginUser();
		assertEquals("ann", user.username);
		assertEquals(Accounts.user(user.userId).getString("username"), user.username);
		assertFalse(user.userToken.isEmpty());
		assertTrue(posted.contains("kt.login"));
		assertEquals("ann", LoginManager.getLastLoginUsername());

		// A new start restores the saved user with its token, and a call made for the logged-in
		// user carries it.
		LoginManager.loginUser = null;
		LoginManager.initialize(context);
		assertTrue(LoginManager.isLoggedIn());
		assertEquals(user.userId, LoginManager.getLoginUser().userId);
		assertEquals(user.userToken, LoginManager.getLoginUser().userToken);
		final boolean[] renamed = new boolean[1];
		LoginManager.setNickname("Bo", new KTAccountManager.OnSetNicknameListener() {
			@Override
			public void onSetNicknameResult(boolean success, String nickname, KTUser u, KTError error) {
				renamed[0] = success;
			}
		});
		// setNickname's listener also runs on the main looper, so the loop idles it until the
		// answer arrives or ten seconds pass.
		long end = System.currentTimeMillis() + 10000;
		while (!renamed[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(renamed[0]);
		// The rename is the newest call the server received, and it must carry the restored user's
		// token as user_token.
		SdkServer.Call call = server.calls().get(server.calls().size() - 1);
		assertEquals(user.userToken, call.param("user_token"));
		assertEquals("Bo", Accounts.user(user.userId).getString("nickname"));

		// The asserts below check both the in-memory and the stored user; the idle first runs what
		// logout posted to the main looper.
		LoginManager.logout();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LoginManager.isLoggedIn());
		assertNull(LoginManager.loadLoginUser(context));
		assertTrue(posted.contains("kt.logout"));

		// A wrong password logs nobody in and gives the server's error.
		Result wrong = new Result();
		LoginManager.loginWithUsername("ann", "secret2", wrong);
		await(wrong);
		assertFalse(wrong.success);
		assertEquals(Accounts.WRONG_PASSWORD, wrong.error.code);
		assertFalse(LoginManager.isLoggedIn());

		Result right = new Result();
		LoginManager.loginWithUsername("ann", "secret1", right);
		await(right);
		assertTrue(right.success);
		// The nickname set before logout comes back in the new login's user, as the server holds
		// it.
		assertEquals("Bo", right.user.getNickname());
		assertNotNull(LoginManager.loadLoginUser(context));
	}
}
