/*
 * Robolectric tests for the profile settings page, reached through the me tab's menu, checking
 * each edit on both the local SdkServer's Accounts store and the screen. settings() opens the page
 * and edit() opens one row's UserInfoEditController. A test sets fields on that controller, clicks
 * confirm and waits to return to settings, so the server state, the page's text and LoginManager's
 * user can all be compared. The phone test changes the default Locale and always restores it in a
 * finally block.
 */
package com.elmetia.profile.settings;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.idle;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.login.LoginManager;
import com.elmetia.network.request.Outcome;
import com.elmetia.model.User;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.Callable;

import standin.Accounts;
import standin.SdkServer;

/** The settings page's jobs, from the me tab: the player's names, gender, password and email. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsPageTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		server.stop();
	}

	/** Opens the settings from the me tab's menu, for the player logged in. */
	private static ProfileSettingsPage settings(Dialog dialog) throws Exception {
		final ProfileController profile = showTab(dialog, 4, ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return profile.contentView.getVisibility() == View.VISIBLE;
			}
		});
		ListView menu = profile.listView;
		// "Settings" is near the menu's end, so the list is scrolled to its last row and the UI
		// thread is idled so that row has a view before clickText looks for it.
		menu.setSelection(menu.getCount() - 1);
		idle();
		clickText(menu, "Settings");
		return awaitPage(ProfileSettingsPage.class);
	}

	/** Opens the settings' row and returns the edit page it opens. */
	private static UserInfoEditController edit(ProfileSettingsPage settings, int row) throws Exception {
		// row is the id of the view to click, not a position.
		click(settings.getRootView().findViewById(row));
		return awaitPage(UserInfoEditController.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The profile the stand-in keeps of the player. */
	private static org.json.JSONObject kept(User player) throws Exception {
		// Returns the Accounts record as JSON, so a test can check what the server stored
		// independently of the UI.
		return Accounts.user(player.userId);
	}

	@Test
	public void aNewNicknameAndGenderShowInTheSettingsAndStayForTheNextEdit() throws Exception {
		startGame();
		User ann = register("ann");
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		ProfileSettingsPage settings = settings(dialog);
		assertEquals("ann", text(settings.getRootView(), R.id.lanvotec_profile_setting_nickname));

		UserInfoEditController nickname = edit(settings, R.id.lanvotec_profile_setting_nickname_linearlayout);
		assertEquals("ann", nickname.editOne.getText().toString());
		// an empty nickname can't be sent
		nickname.editOne.setText("");
		assertFalse(nickname.confirmButton.isEnabled());
		nickname.editOne.setText("Annie");
		click(nickname.confirmButton);
		awaitPage(ProfileSettingsPage.class);
		assertEquals("Annie", kept(ann).getString("nickname"));
		assertEquals("Annie", text(settings.getRootView(), R.id.lanvotec_profile_setting_nickname));
		// The new name also reaches the logged-in user in memory, and the next edit starts from
		// it.
		assertEquals("Annie", LoginManager.getLoginUser().nickname);
		nickname = edit(settings, R.id.lanvotec_profile_setting_nickname_linearlayout);
		assertEquals("Annie", nickname.editOne.getText().toString());
		GameWindow.pressBack(dialog);
		awaitPage(ProfileSettingsPage.class);

		assertEquals("Not set", text(settings.getRootView(), R.id.lanvotec_profile_setting_gender));
		click(settings.getRootView().findViewById(R.id.lanvotec_profile_setting_gender_layout));
		// The gender choices appear in a popup window, not a page, so the application's latest
		// popup is used.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		clickText(menu.getContentView(), "Female");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait is on the in-memory user, which changes only after the server answers;
				// 2 is the value stored for "Female".
				return LoginManager.getLoginUser().gender == 2;
			}
		});
		assertEquals(2, kept(ann).getInt("gender"));
		assertEquals("Female", text(settings.getRootView(), R.id.lanvotec_profile_setting_gender));
	}

	/** Whether the stand-in was called at the path. */
	private boolean called(String path) {
		// True once the server received any call at the path; the username test uses it to show a
		// refused name never sent a request.
		return !server.calls(path).isEmpty();
	}

	@Test
	public void aPlayerWithoutUsernameCreatesOneOfThreeToTwentyLettersOrDigits() throws Exception {
		startGame();
		Outcome login = new Outcome();
		// Logging in by game gives a user with no username, so the settings row shows an empty
		// string.
		AccountApi.loginByGame("game-7", login);
		LoginManager.loginUser = (User) login.ok();
		Dialog dialog = open();
		ProfileSettingsPage settings = settings(dialog);
		assertEquals("", text(settings.getRootView(), R.id.lanvotec_profile_setting_username));

		UserInfoEditController username = edit(settings, R.id.lanvotec_profile_setting_username_linearlayout);
		username.editOne.setText("ab");
		click(username.confirmButton);
		// "ab" has 2 characters, below the minimum of 3, so it is refused locally with a toast and
		// no request.
		assertEquals("Enter a username of 3 to 20 characters", ShadowToast.getTextOfLatestToast());
		assertFalse(called("account/rename"));

		// "annie7" has 6 characters, inside 3 to 20, so it is sent and saved.
		username.editOne.setText("annie7");
		click(username.confirmButton);
		awaitPage(ProfileSettingsPage.class);
		assertEquals("annie7", Accounts.user(LoginManager.getLoginUser().userId).getString("username"));
		assertEquals("annie7", text(settings.getRootView(), R.id.lanvotec_profile_setting_username));
	}

	@Test
	public void thePasswordChangesWithTheRightOldOneOnly() throws Exception {
		startGame();
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		ProfileSettingsPage settings = settings(dialog);
		final UserInfoEditController password = edit(settings, R.id.lanvotec_profile_setting_pass_linearlayout);
		// editOne holds the old password and editTwo the new one.
		password.editOne.setText("wrong11");
		password.editTwo.setText("secret2");
		click(password.confirmButton);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "wrong password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		// A wrong old password keeps the edit page open, so the player can retry without reopening
		// it.
		assertTrue(GameWindow.currentPage() == password);

		// Only the old password is corrected; the new one stays "secret2" from the first try.
		password.editOne.setText("secret1");
		click(password.confirmButton);
		awaitPage(ProfileSettingsPage.class);
		assertEquals("Updated.", ShadowToast.getTextOfLatestToast());
		Outcome login = new Outcome();
		// ok() on this login shows the new password is now accepted.
		AccountApi.loginByNickname("ann", "secret2", login);
		login.ok();
	}

	@Test
	public void aBoundEmailShowsUnverifiedUntilItsLinkIsOpened() throws Exception {
		startGame();
		User ann = register("ann");
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		ProfileSettingsPage settings = settings(dialog);
		UserInfoEditController email = edit(settings, R.id.lanvotec_profile_setting_email_linearlayout);
		email.editOne.setText("ann@example");
		// An address without a dot after "@" leaves confirm disabled, so it cannot be sent.
		assertFalse(email.confirmButton.isEnabled());
		email.editOne.setText("ann@example.com");
		click(email.confirmButton);
		BindEmailSuccessController sent = awaitPage(BindEmailSuccessController.class);
		assertEquals("ann@example.com", text(sent.getRootView(), R.id.lanvotec_title_describe));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The server records a code for the address when it sends the mail, so the link
				// below can be built only after this wait.
				return Accounts.codeFor("ann@example.com") != null;
			}
		});
		click(sent.getRootView().findViewById(R.id.lanvotec_confrim));
		awaitPage(ProfileSettingsPage.class);
		// After confirming, the container is back to two pages, so the edit and confirmation pages
		// do not stay stacked below settings.
		assertEquals(2, com.elmetia.core.page.PanelController.getCurrentContainer().getPageCount());
		assertEquals("ann@example.com", Accounts.user(ann.userId).getString("email"));
		assertEquals("ann@example.com (unverified)", text(settings.getRootView(), R.id.lanvotec_profile_setting_email_status));

		// the player opens the activation email's link
		new java.net.URL(server.address() + "/user/email/activate?email=ann@example.com&code="
				+ Accounts.codeFor("ann@example.com")).openStream().close();
		GameWindow.pressBack(dialog);
		// Going back and waiting for emailVerified lets the logged-in user refresh before settings
		// is reopened; a fresh settings page then shows the address without "(unverified)".
		awaitPage(ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LoginManager.getLoginUser().emailVerified;
			}
		});
		settings = settings(dialog);
		assertEquals("ann@example.com", text(settings.getRootView(), R.id.lanvotec_profile_setting_email_status));
	}

	@Test
	public void aPhoneIsBoundOnAChineseDeviceWithTheCodeItWasSent() throws Exception {
		Locale locale = Locale.getDefault();
		// The phone binding is tested with Locale.CHINA set; finally restores the old default so
		// later tests run under their usual locale.
		Locale.setDefault(Locale.CHINA);
		try {
			bindPhone();
		} finally {
			Locale.setDefault(locale);
		}
	}

	private void bindPhone() throws Exception {
		startGame();
		User ann = register("ann");
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		ProfileSettingsPage settings = settings(dialog);
		click(settings.getRootView().findViewById(R.id.lanvotec_settings_phonebinding_container));
		BindPhoneController number = awaitPage(BindPhoneController.class);
		((TextView) number.getRootView().findViewById(R.id.lanvotec_phonebinding_number)).setText("13800000000");
		click(number.getRootView().findViewById(R.id.lanvotec_phonebinding_done));
		final PhoneBindingPage code = awaitPage(PhoneBindingPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Accounts.codeFor("86 13800000000") != null;
			}
		});
		final TextView field = (TextView) code.getRootView().findViewById(R.id.lanvotec_phonebinding_verifycode);
		// Picks whichever of two fixed codes differs from the one sent, so this first attempt is
		// always wrong.
		field.setText("000000".equals(Accounts.codeFor("86 13800000000")) ? "111111" : "000000");
		click(code.getRootView().findViewById(R.id.lanvotec_phonebinding_done));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for the bind call, then idling, lets its answer be handled before the
				// page and stored number are checked.
				return called("account/bind");
			}
		});
		idle();
		// a wrong code is refused
		assertTrue(GameWindow.currentPage() == code);
		assertEquals("", Accounts.user(ann.userId).getString("phone_number"));

		// The code actually sent is now entered, which binds the number and returns to settings.
		field.setText(Accounts.codeFor("86 13800000000"));
		click(code.getRootView().findViewById(R.id.lanvotec_phonebinding_done));
		awaitPage(ProfileSettingsPage.class);
		assertEquals("13800000000", Accounts.user(ann.userId).getString("phone_number"));
		assertEquals("13800000000", text(settings.getRootView(), R.id.lanvotec_settings_phonebinding_status));
	}
}
