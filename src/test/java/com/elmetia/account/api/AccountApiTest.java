/*
 * Robolectric tests that drive AccountApi against an SdkServer started for each test, reading
 * requests through lastCall() and server-side accounts through Accounts. Every call fills an
 * Outcome, which failure(), ok() and await() then read. The checks follow accounts through
 * registration, login, profile edits, follows and binding. tearDown clears LoginManager.loginUser
 * and stops the server, so no login or server state carries over between tests.
 */
package com.elmetia.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PasswordEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Observable;
import java.util.Observer;

import standin.Accounts;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// AppContext is set up after the server starts and before any AccountApi call.
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
	}

	@After
	public void tearDown() {
		LoginManager.loginUser = null;
		server.stop();
	}

	private static User user(Outcome outcome) {
		return (User) outcome.ok();
	}

	private SdkServer.Call lastCall() {
		// This returns the most recent request the server recorded, and it throws when none was
		// made.
		return server.calls().get(server.calls().size() - 1);
	}

	@Test
	public void registrationAndLoginsAreAnsweredFromTheServersAccounts() throws Exception {
		Outcome registered = new Outcome();
		AccountApi.registerByEmail("ann@example.com", "secret1", registered);
		User ann = user(registered);
		SdkServer.Call call = lastCall();
		assertEquals("POST", call.method);
		assertEquals("user/account/register", call.path);
		// The password reaches the server already passed through PasswordEncoder, not as typed.
		assertEquals(PasswordEncoder.encode("secret1"), call.param("password"));
		assertEquals("1", call.param("active"));
		assertEquals("ann@example.com", ann.email);
		assertTrue(ann.newRegistered);
		assertFalse(ann.emailVerified);
		assertFalse(ann.userToken.isEmpty());

		Outcome taken = new Outcome();
		AccountApi.registerByEmail("ann@example.com", "other", taken);
		// A second registration of the same email is refused with NAME_TAKEN.
		assertEquals(Accounts.NAME_TAKEN, taken.failure());
		Outcome wrong = new Outcome();
		// loginByNickname is given the email address and still finds the account.
		AccountApi.loginByNickname("ann@example.com", "secret2", wrong);
		assertEquals(Accounts.WRONG_PASSWORD, wrong.failure());
		Outcome right = new Outcome();
		AccountApi.loginByNickname("ann@example.com", "secret1", right);
		User again = user(right);
		assertEquals(ann.userId, again.userId);
		assertFalse(again.newRegistered);
		// A later login returns the same id and token, and newRegistered is now false.
		assertEquals(ann.userToken, again.userToken);

		Outcome game1 = new Outcome();
		AccountApi.loginByGame("g1", game1);
		User gameUser = user(game1);
		assertEquals("g1", lastCall().param("login_user_id"));
		assertEquals("g1", gameUser.loginUserId);
		Outcome game2 = new Outcome();
		AccountApi.loginByGame("g1", game2);
		// Logging in again with the same game id returns the same account.
		assertEquals(gameUser.userId, user(game2).userId);

		Outcome sns = new Outcome();
		AccountApi.loginOrRegisterBySns("facebook", "fb1", sns);
		User snsUser = user(sns);
		assertEquals("fb1", lastCall().param("sns_user_id"));
		assertTrue(snsUser.snsList.containsKey("facebook"));
		// An account made through an SNS login is marked as needing a nickname.
		assertTrue(snsUser.requireNickname);

		Outcome status = new Outcome();
		AccountApi.getAccountStatus("ann@example.com", status);
		assertTrue(status.await().success);
		assertEquals(1, ((JSONObject) status.result).getInt("type"));
	}

	@Test
	public void callsForTheLoggedInUserCarryItsToken() throws Exception {
		Outcome registered = new Outcome();
		AccountApi.registerByNickname("ann", "secret1", registered);
		User ann = user(registered);
		final boolean[] expired = {false};
		NotificationCenter.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				expired[0] = true;
			}
		}, "kt.token.expired");

		User renamed = new User();
		renamed.username = "ann2";
		Outcome anonymous = new Outcome();
		AccountApi.renameAccount(renamed, anonymous);
		// Without a logged-in user, the call fails with NOT_LOGGED_IN and raises no
		// kt.token.expired.
		assertEquals(Accounts.NOT_LOGGED_IN, anonymous.failure());
		assertFalse(expired[0]);

		LoginManager.loginUser = ann;
		Outcome rename = new Outcome();
		AccountApi.renameAccount(renamed, rename);
		assertEquals("ann2", user(rename).username);
		assertEquals("POST", lastCall().method);
		// Once loginUser is set, requests carry its token as user_token.
		assertEquals(ann.userToken, lastCall().param("user_token"));

		User changes = new User();
		changes.nickname = "Ann";
		changes.gender = 2;
		changes.city = "Lyon";
		Outcome modified = new Outcome();
		// Only head image bytes are given; the null banner sends no banner file.
		AccountApi.modifyProfile(changes, new byte[]{1, 2, 3}, null, modified);
		User profile = user(modified);
		assertNotNull(lastCall().files.get("headdata"));
		assertFalse(lastCall().files.containsKey("banner"));
		assertEquals("Ann", profile.nickname);
		assertFalse(profile.headUrl.isEmpty());

		Outcome fetched = new Outcome();
		// A later GET of the profile shows every change, including the uploaded head url.
		AccountApi.getUserProfile(null, ann.userId, fetched);
		User seen = user(fetched);
		assertEquals("GET", lastCall().method);
		assertEquals("ann2", seen.username);
		assertEquals(2, seen.gender);
		assertEquals("Lyon", seen.city);
		assertEquals(profile.headUrl, seen.headUrl);

		Outcome other = new Outcome();
		AccountApi.registerByNickname("bo", "secret2", other);
		User bo = user(other);
		Outcome follow = new Outcome();
		// addFollow takes an int id, while User keeps ids as strings.
		AccountApi.addFollow(Integer.parseInt(bo.userId), follow);
		assertTrue(follow.await().success);
		assertEquals(bo.userId, lastCall().param("target_user_id"));
		Outcome ids = new Outcome();
		AccountApi.listFollowIds(ids);
		assertEquals(bo.userId, ((JSONObject) ids.await().result).getJSONArray("ids").getString(0));
		Outcome followed = new Outcome();
		AccountApi.getUserProfile(null, bo.userId, followed);
		// The follow shows up as a follower count of 1 on the followed account.
		assertEquals(1, user(followed).followerCount);

		// a token the server no longer takes tells the window that the login expired
		ann.userToken = "expired";
		Outcome rejected = new Outcome();
		AccountApi.renameAccount(renamed, rejected);
		assertEquals(Accounts.NOT_LOGGED_IN, rejected.failure());
		// The expiry notice is checked only after the main looper has run its pending work.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(expired[0]);
	}

	@Test
	public void bindingTakesTheCodeTheServerSent() throws Exception {
		Outcome game = new Outcome();
		AccountApi.loginByGame("g1", game);
		LoginManager.loginUser = user(game);

		Outcome sent = new Outcome();
		AccountApi.sendSmsVerifyCode("86", "13800000000", 3, sent);
		assertTrue(sent.await().success);
		Outcome check = new Outcome();
		// This check runs after the code is sent, taking the number and country code in the
		// reverse order of sendSmsVerifyCode.
		AccountApi.checkBindAccount("13800000000", "86", check);
		assertTrue(check.await().success);
		// 2: the number is free and the account has no password yet.
		assertEquals(2, ((JSONObject) check.result).getInt("result"));
		Outcome wrongCode = new Outcome();
		AccountApi.bindAccount("13800000000", "86", "secret1", "000000", wrongCode);
		// A code other than the one the server issued is refused with WRONG_CODE.
		assertEquals(Accounts.WRONG_CODE, wrongCode.failure());
		Outcome bound = new Outcome();
		// Accounts.codeFor reads the code issued for the country code and the number, joined by a
		// space.
		AccountApi.bindAccount("13800000000", "86", "secret1", Accounts.codeFor("86 13800000000"), bound);
		assertTrue(bound.await().success);
		assertEquals(1, ((JSONObject) bound.result).getInt("result"));
		Outcome phoneLogin = new Outcome();
		AccountApi.loginByPhone("86", "13800000000", "secret1", phoneLogin);
		// The phone number and password now log in to the bound game account.
		assertEquals(LoginManager.getLoginUser().userId, user(phoneLogin).userId);

		Outcome emailCheck = new Outcome();
		AccountApi.checkBindAccount("ann@example.com", null, emailCheck);
		assertEquals(1, ((JSONObject) emailCheck.await().result).getInt("result"));
		Outcome emailBound = new Outcome();
		// An email binding takes no country code, password or code.
		AccountApi.bindAccount("ann@example.com", null, null, null, emailBound);
		assertTrue(emailBound.await().success);
		Outcome activation = new Outcome();
		AccountApi.sendActivationEmail("ann@example.com", activation);
		assertTrue(activation.await().success);
		// Sending the activation email leaves a code recorded for the address.
		assertNotNull(Accounts.codeFor("ann@example.com"));
		// The bound email is stored on the logged-in account.
		assertEquals("ann@example.com", Accounts.user(LoginManager.getLoginUser().userId).getString("email"));
	}
}
