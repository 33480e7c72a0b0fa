/*
 * Drives the game window's account pages under Robolectric, end to end against a local SdkServer
 * whose account records the Accounts helpers read back. Each test starts the game, opens the
 * window and walks the pages by tapping views found by id. It then waits with waitFor, awaitPage
 * or awaitToast, because server replies and page changes arrive asynchronously. Shared helpers
 * fill fields, pick rows from the latest popup menu, press alerts and log players in. The Heard
 * listener turns results into strings, so a whole sequence is checked with one comparison.
 * LoginManager and GameWindow keep static state, so tearDown clears it and stops the server after
 * every test.
 */
package com.elmetia.account.login;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.TermsPage;
import com.elmetia.login.LocalUserStore;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CountryModel;
import com.elmetia.model.GameInfo;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.profile.settings.ProfileController;
import com.elmetia.profile.settings.ProfileSettingsPage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import com.facebook.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.Accounts;
import standin.SdkServer;

/**
 * The account jobs through the window's login pages, from the game's start: each login, sign-up,
 * reset and the game's account calls, against the stand-in's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
	/**
	 * Replaced by a fresh server in one test to empty the accounts it holds; tearDown stops
	 * whichever instance is current.
	 */
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		// A new server per test gives every test an empty account list, so register calls and the
		// user ids the tests expect start over each time.
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		// LoginManager and the toast limiter are static, so a flag or listener one test sets would
		// otherwise leak into the next test in the same JVM.
		ToastUtil.getRequestLimiter().cancel();
		LoginManager.setNeedsLoginSync(false);
		LoginManager.setLoginStatusListener(null);
		// The window is reset before the server stops, so any request the window still has pending
		// goes to the server that is still running.
		GameWindow.reset();
		server.stop();
	}

	/** A login's result as the game's listener hears it. */
	static class Heard implements KTAccountManager.KTLoginListener {
		/**
		 * Kept in call order; tests compare its toString, for example "[failed Cancelled]" after a
		 * closed window or "[in ann]" after a good login.
		 */
		final List<String> results = new ArrayList<String>();

		@Override
		public void onLoginResult(boolean success, KTUser user, KTError error) {
			// On success the nickname is read from user, so a success reported with a null user
			// would fail here with a NullPointerException rather than be recorded.
			results.add(success ? "in " + user.getNickname() : "failed " + error.description);
		}
	}

	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
		// Idling after each edit means that anything reacting to the text, such as a button's
		// enabled state, has settled before the next assert or tap.
		idle();
	}

	private static void tap(View root, int id) {
		// Does not wait; callers follow with awaitPage, awaitToast or waitFor, because the tap's
		// effect may depend on a server reply.
		click(root.findViewById(id));
	}

	/** Waits for toasts with the texts; the toasts shown are then forgotten. */
	private static void awaitToast(final String... texts) throws Exception {
		// True only once every given text has been shown, so several toasts can be awaited in a
		// single call in any order.
		Callable<Boolean> shown = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String text : texts) {
					if (!ShadowToast.showedToast(text)) {
						return false;
					}
				}
				return true;
			}
		};
		waitFor(shown);
		// Checks again after waitFor, so a timeout fails here with the latest toast's text as the
		// message.
		assertTrue(ShadowToast.getTextOfLatestToast(), shown.call());
		// Forgetting the toasts means a later wait for the same text, as in the repeated relogin
		// loop, must see a new toast rather than match an old one.
		ShadowToast.reset();
	}

	/** Waits for an alert and presses its positive button. */
	private static void pressPositive() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any alert counts, so callers first make sure no earlier alert is still recorded;
				// the password tests assert null after the first wrong try.
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing the button is followed by idle, so the page the button opens is pushed before
		// the caller's awaitPage.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String string(int id, Object... values) {
		// Formats the resource with the app's own ToastUtil.format, so the expected text matches
		// what the app shows for the same values.
		return ToastUtil.format(AppContext.getContext().getString(id), values);
	}

	/** Picks a country from the page's country menu, as its button opens it. */
	private static void pickCountry(AccountBasePage page, String regionCode) {
		tap(page.getRootView(), page.countryCodeViewId);
		// The menu is the latest popup the application opened, so nothing else may open a popup
		// between the tap and this lookup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AbsListView list = (AbsListView) popup.getContentView().findViewById(R.id.kt_menu_items);
		// Rows are matched by the CountryModel each menu item carries as its tag, not by the label
		// shown.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			CountryModel country = (CountryModel) ((com.elmetia.widget.menu.MenuItemImpl) item).getTag();
			if (country.regionCode.equals(regionCode)) {
				// The row view is built fresh from the adapter; performClick returns true only
				// when a listener handled the click, so this also checks that the row is wired.
				assertTrue(list.getAdapter().getView(i, null, list).performClick());
				idle();
				return;
			}
		}
		// Reached when the menu lists no country with that region code.
		throw new AssertionError("no country " + regionCode);
	}

	/** A phone whose SIM is Chinese: the login pages offer phone numbers. */
	private static void chinaSim() {
		TelephonyManager telephony = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Must be set before the login pages are built, which is why most tests call this before
		// startGame.
		shadowOf(telephony).setSimCountryIso("cn");
	}

	/** Logs in by username and password from the me tab's login page. */
	private static UsernameLoginPage usernameLogin(Dialog dialog) throws Exception {
		// Assumes no Chinese SIM; with one, the same login button leads to PhoneLoginForm instead,
		// as the phone tests show.
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_login);
		return awaitPage(UsernameLoginPage.class);
	}

	private static void logIn(UsernameLoginPage page, String name, String password) {
		// Fills both fields and taps login without waiting; callers wait for the toast, alert or
		// page that follows.
		type(page.getRootView(), R.id.lanvotec_usernamelogin_username, name);
		type(page.getRootView(), R.id.lanvotec_usernamelogin_password, password);
		tap(page.getRootView(), R.id.lanvotec_usernamelogin_login);
	}

	/** Waits until the me tab shows the player's profile in place of its login pages. */
	private static void awaitProfile() throws Exception {
		awaitPage(ProfileController.class);
		// A single page in the container shows that the login pages were removed, not left beneath
		// the profile.
		assertEquals(1, PanelController.getCurrentContainer().getPageCount());
	}

	/** The landing page's Facebook button. */
	private static View facebook(LoginLandingPage landing) {
		GridView networks = (GridView) landing.getRootView().findViewById(R.id.lanvotec_login_landing_sns_list);
		// The landing page is expected to offer exactly one network, so its first grid cell is the
		// Facebook button.
		assertEquals(1, networks.getAdapter().getCount());
		// The cell's view is built fresh from the adapter, so its click works only if the adapter
		// wires the listener while building the view.
		return networks.getAdapter().getView(0, null, networks).findViewById(R.id.lanvotec_shareto_sns_item_icon);
	}

	/** Waits until the server has the logged-in player's nickname. */
	private static void awaitNickname(final String nickname) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Reads the record the server holds for the current login's user id, so the wait
				// ends only once the server has saved the new nickname.
				return nickname.equals(Accounts.user(LoginManager.getLoginUser().userId).getString("nickname"));
			}
		});
		// Repeated after the wait, so a timeout fails with the expected and actual nicknames.
		assertEquals(nickname, Accounts.user(LoginManager.getLoginUser().userId).getString("nickname"));
	}

	@Test
	public void theTermsLinkOfTheLoginPageShowsTheTermsText() throws Exception {
		startGame();
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		TextView terms = (TextView) landing.getRootView().findViewById(R.id.lanvotec_loginorregister_privacy);
		Spanned text = (Spanned) terms.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// Exactly one link is expected; calling its onClick directly follows the link without
		// working out where it sits on screen.
		assertEquals(1, links.length);
		links[0].onClick(terms);
		TermsPage page = awaitPage(TermsPage.class);
		assertNotNull(findText(page.getRootView(), Accounts.privacyPolicy));
		assertNotNull(findText(page.getTitleBar(), dialog.getContext().getString(R.string.kt_terms_agreement_link)));
	}

	@Test
	public void theGamesLoginRequestOpensTheLoginPagesAndHearsTheLoginOrItsCancel() throws Exception {
		startGame();
		register("ann");
		Heard heard = new Heard();
		// The game asks for login itself, without the window being open; the pages then appear in
		// a dialog the call opens.
		LoginManager.showLogin(false, 0, heard);
		idle();
		LoginLandingPage landing = awaitPage(LoginLandingPage.class);
		// closing the login window without logging in
		click(ShadowDialog.getLatestDialog().findViewById(R.id.kt_close));
		// Closing reports a failure with the description "Cancelled" through the same listener
		// that later hears the success.
		assertEquals("[failed Cancelled]", heard.results.toString());

		// Cleared so the next assert sees only the second request's result.
		heard.results.clear();
		LoginManager.showLogin(false, 0, heard);
		idle();
		landing = awaitPage(LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_login);
		// register gives accounts the password "secret1", the same one loggedIn uses.
		logIn(awaitPage(UsernameLoginPage.class), "ann", "secret1");
		waitFor(heardSomething(heard));
		assertEquals("[in ann]", heard.results.toString());
	}

	@Test
	public void theLandingPageLeadsToSignUpAndLogInAndTheirBackButtonsLeadBack() throws Exception {
		startGame();
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_register);
		EmailRegisterPage signUp = awaitPage(EmailRegisterPage.class);
		click(signUp.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_left));
		awaitPage(LoginLandingPage.class);
		// Reusing the landing page instance shows that going back returned to the same page rather
		// than building a new one.
		tap(landing.getRootView(), R.id.lanvotec_login_landing_login);
		UsernameLoginPage login = awaitPage(UsernameLoginPage.class);
		// the login page's title bar has a back button, not the window's search
		click(login.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_left));
		awaitPage(LoginLandingPage.class);
		// One page left means the login page was popped by its back button, not stacked over the
		// landing page.
		assertEquals(1, PanelController.getCurrentContainer().getPageCount());
	}

	@Test
	public void aUsernameLoginTakesTheRightPasswordAndOffersAResetAfterTwoWrongOnes() throws Exception {
		startGame();
		register("ann");
		register("bo");
		Dialog dialog = open();
		UsernameLoginPage page = usernameLogin(dialog);
		logIn(page, "ann", "secret9");
		awaitToast("wrong password");
		// One wrong password only toasts; no reset offer is made yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		logIn(page, "ann", "secret9");
		// The second wrong password brings up an alert whose positive button opens the reset page.
		pressPositive();
		EmailResetPasswordPage reset = awaitPage(EmailResetPasswordPage.class);
		// The reset page arrives with the name the player typed already filled in.
		assertEquals("ann", ((TextView) reset.getRootView().findViewById(R.id.lanvotec_register_by_username_or_email)).getText().toString());
		click(reset.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_left));

		logIn(awaitPage(UsernameLoginPage.class), "bo", "secret1");
		awaitToast(string(R.string.kt_login_welcome, "bo"));
		// bo was registered second, and the test expects its user id to be "2".
		assertEquals("2", LoginManager.getLoginUser().userId);
		awaitProfile();
	}

	@Test
	public void aPhoneLoginTakesTheCountryPickedAndOffersAResetAfterTwoWrongPasswords() throws Exception {
		chinaSim();
		startGame();
		registerPhone("13800000001");
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_login);
		PhoneLoginForm page = awaitPage(PhoneLoginForm.class);
		// The country is picked from the menu even though the SIM is Chinese, so the test does not
		// depend on the page's default choice.
		pickCountry(page, "CN");
		// The country button shows the region code followed by the dialling code.
		assertEquals("CN+86", ((TextView) page.getRootView().findViewById(R.id.lanvotec_phonelogin_countrycode)).getText().toString());
		type(page.getRootView(), R.id.lanvotec_phonelogin_number, "13800000001");
		type(page.getRootView(), R.id.lanvotec_phonelogin_password, "secret9");
		tap(page.getRootView(), R.id.lanvotec_phonelogin_login);
		awaitToast("wrong password");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Only the password is typed again; the number typed first stays in its field.
		type(page.getRootView(), R.id.lanvotec_phonelogin_password, "secret9");
		tap(page.getRootView(), R.id.lanvotec_phonelogin_login);
		pressPositive();
		PhoneResetPasswordForm reset = awaitPage(PhoneResetPasswordForm.class);
		// The phone reset form arrives with the typed number filled in.
		assertEquals("13800000001", ((TextView) reset.getRootView().findViewById(R.id.lanvotec_phone_retrievepwd_number)).getText().toString());
		click(reset.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_left));

		// Back from the reset form returns to the phone login form with its fields as they were.
		page = awaitPage(PhoneLoginForm.class);
		type(page.getRootView(), R.id.lanvotec_phonelogin_password, "secret1");
		tap(page.getRootView(), R.id.lanvotec_phonelogin_login);
		// Phone accounts are registered without a nickname, and the test expects the server to
		// greet this one as "Player 1".
		awaitToast(string(R.string.kt_login_welcome, "Player 1"));
		assertEquals("13800000001", LoginManager.getLoginUser().phoneNumber);
		showTab(dialog, 4, ProfileController.class);
	}

	@Test
	public void aPhoneSignUpTakesTheCodeTheServerSentAndThenTheProfile() throws Exception {
		chinaSim();
		startGame();
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_register);
		PhoneRegisterForm page = awaitPage(PhoneRegisterForm.class);
		pickCountry(page, "CN");
		View root = page.getRootView();
		type(root, R.id.lanvotec_phoneregister_number, "13800000002");
		type(root, R.id.lanvotec_phoneregister_password, "secret1");
		tap(root, R.id.lanvotec_phoneregister_get_verifycode);
		awaitToast(string(R.string.kt_verification_code_sent));
		// The get-code button stays disabled after a code has been sent.
		assertFalse(root.findViewById(R.id.lanvotec_phoneregister_get_verifycode).isEnabled());
		type(root, R.id.lanvotec_phoneregister_verifycode, "000000");
		tap(root, R.id.lanvotec_phoneregister_register);
		// A code that was not sent is rejected and the player stays logged out.
		awaitToast("wrong verification code");
		assertFalse(LoginManager.isLoggedIn());

		// The server files sent codes under the dialling code and number joined by a space.
		type(root, R.id.lanvotec_phoneregister_verifycode, Accounts.codeFor("86 13800000002"));
		tap(root, R.id.lanvotec_phoneregister_register);
		// A successful phone sign-up logs the player in and asks for a profile before finishing.
		CompleteProfilePage profile = awaitPage(CompleteProfilePage.class);
		assertEquals("13800000002", Accounts.user(LoginManager.getLoginUser().userId).getString("phone_number"));
		completeProfile(profile, "Cy");
		assertEquals("Cy", Accounts.user(LoginManager.getLoginUser().userId).getString("nickname"));
		// The first gender row, which completeProfile picks, shows the male string and is stored
		// on the server as 1.
		assertEquals(1, Accounts.user(LoginManager.getLoginUser().userId).getInt("gender"));
		showTab(dialog, 4, ProfileController.class);
	}

	@Test
	public void onADeviceWhoseLocaleNamesNoCountryThePhoneSignUpTakesTheCountryPicked() throws Exception {
		startGame();
		// Called after startGame but before the sign-up page is built, which is what the SIM
		// setting has to precede.
		chinaSim();
		LoginLandingPage landing = showTab(open(), 4, LoginLandingPage.class);
		Locale device = Locale.getDefault();
		// A locale with a language and no country leaves the page with no country to fall back on;
		// Locale's default is JVM-wide, so it is put back in the finally block.
		Locale.setDefault(new Locale("en"));
		try {
			tap(landing.getRootView(), R.id.lanvotec_login_landing_register);
			PhoneRegisterForm page = awaitPage(PhoneRegisterForm.class);
			View root = page.getRootView();
			type(root, R.id.lanvotec_phoneregister_number, "13800000003");
			type(root, R.id.lanvotec_phoneregister_password, "secret1");
			// no country yet: no code is asked for
			tap(root, R.id.lanvotec_phoneregister_get_verifycode);
			// Without a country the tap sends nothing to the server, shown by an empty list of
			// calls to the code endpoint.
			assertTrue(server.calls("service/sms/verifycode").isEmpty());
			// a country picked clears the fields typed
			pickCountry(page, "CN");
			// The fields are typed again because picking a country emptied them.
			type(root, R.id.lanvotec_phoneregister_number, "13800000003");
			type(root, R.id.lanvotec_phoneregister_password, "secret1");
			tap(root, R.id.lanvotec_phoneregister_get_verifycode);
			awaitToast(string(R.string.kt_verification_code_sent));
			// A code filed under the dialling code and number shows that the request carried the
			// country picked.
			assertNotNull(Accounts.codeFor("86 13800000003"));
		} finally {
			Locale.setDefault(device);
		}
	}

	/** Fills in the profile (nickname and gender) and presses done, which finishes the login. */
	private static void completeProfile(final CompleteProfilePage page, String nickname) throws Exception {
		View root = page.getRootView();
		type(root, R.id.lanvotec_complete_userprofile_nickname, nickname);
		tap(root, R.id.lanvotec_complete_userprofile_gender);
		// The gender menu is the latest popup the application opened after tapping the gender
		// field.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.kt_menu_items);
		// Row 0 is picked; the assert below checks it is the male choice.
		assertTrue(menu.getAdapter().getView(0, null, menu).performClick());
		idle();
		assertEquals(string(R.string.kt_male), ((TextView) root.findViewById(R.id.lanvotec_complete_userprofile_gender)).getText().toString());
		tap(root, R.id.lanvotec_complete_userprofile_done);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The profile page is destroyed once done has finished the login, so waiting for
				// that avoids racing the server reply.
				return page.isDestroyed();
			}
		});
		assertTrue(page.isDestroyed());
	}

	@Test
	public void anEmailSignUpTakesAFreeAddressAndAGoodPasswordThenLeadsToTheProfile() throws Exception {
		startGame();
		Outcome taken = new Outcome();
		// Registering the address through AccountApi beforehand makes it taken when the page tries
		// it.
		AccountApi.registerByEmail("zed@example.com", "secret1", taken);
		assertTrue(taken.await().success);
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_register);
		EmailRegisterPage page = awaitPage(EmailRegisterPage.class);
		View root = page.getRootView();
		type(root, R.id.lanvotec_emailregister_username, "zed@example.com");
		// With this five-letter password the register button stays disabled; seven letters enable
		// it.
		type(root, R.id.lanvotec_emailregister_password, "short");
		assertFalse(root.findViewById(R.id.lanvotec_emailregister_register).isEnabled());
		type(root, R.id.lanvotec_emailregister_password, "secret1");
		tap(root, R.id.lanvotec_emailregister_register);
		// A taken address is refused with a toast, and the player is not logged in.
		awaitToast("name taken or empty");
		assertFalse(LoginManager.isLoggedIn());

		type(root, R.id.lanvotec_emailregister_username, "dee@example.com");
		tap(root, R.id.lanvotec_emailregister_register);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LoginManager.isLoggedIn();
			}
		});
		assertEquals("dee@example.com", Accounts.user(LoginManager.getLoginUser().userId).getString("email"));
		TextView done = (TextView) root.findViewById(R.id.lanvotec_emailregister_determine);
		// After sign-up the page stays open and shows its done button with the verification-email
		// text, instead of moving on by itself.
		assertTrue(done.isShown());
		assertEquals(string(R.string.kt_verification_email), ((TextView) root.findViewById(R.id.lanvotec_email_description)).getText().toString());
		click(done);
		completeProfile(awaitPage(CompleteProfilePage.class), "Dee");
		assertEquals("Dee", Accounts.user(LoginManager.getLoginUser().userId).getString("nickname"));
		// the me tab shows the player's profile as the server has it
		ProfileController me = showTab(dialog, 4, ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The me tab reloads the player from the server; waiting for the local nickname
				// makes sure that reload finished before the text is looked up.
				return "Dee".equals(LoginManager.getLoginUser().nickname);
			}
		});
		assertNotNull(findText(me.getRootView(), "Dee"));
	}

	@Test
	public void skippingTheProfileWithItsBackButtonFinishesTheLogin() throws Exception {
		startGame();
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_register);
		View root = awaitPage(EmailRegisterPage.class).getRootView();
		type(root, R.id.lanvotec_emailregister_username, "eve@example.com");
		type(root, R.id.lanvotec_emailregister_password, "secret1");
		tap(root, R.id.lanvotec_emailregister_register);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LoginManager.isLoggedIn();
			}
		});
		click(root.findViewById(R.id.lanvotec_emailregister_determine));
		CompleteProfilePage profile = awaitPage(CompleteProfilePage.class);
		// an empty nickname can't be sent
		assertFalse(profile.getRootView().findViewById(R.id.lanvotec_complete_userprofile_done).isEnabled());
		click(profile.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_left));
		// Back closes both the profile page and the sign-up page beneath it, and the player stays
		// logged in.
		assertFalse(currentPage() instanceof EmailRegisterPage);
		assertFalse(currentPage() instanceof CompleteProfilePage);
		assertTrue(LoginManager.isLoggedIn());
		showTab(dialog, 4, ProfileController.class);
	}

	@Test
	public void aFacebookLoginFromTheLandingPageTakesThePlayersFacebookNameOrSaysTheAuthorizationFailed() throws Exception {
		startGame();
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		// not signed in to Facebook
		click(facebook(landing));
		// With no current Facebook profile the authorization fails and the player stays logged
		// out.
		awaitToast(string(R.string.kt_sns_authorize_failed));
		assertFalse(LoginManager.isLoggedIn());

		// Profile's current profile is static, so it is cleared in the finally block to keep it
		// out of later tests.
		Profile.setCurrentProfile(new Profile("fb-7", "Fay", "Fay Doe"));
		try {
			click(facebook(landing));
			awaitToast(string(R.string.kt_login_welcome, "Player 1"));
			// The login greets a new Facebook account as "Player 1", then the server's nickname
			// becomes the profile's full name, not its first name.
			awaitNickname("Fay Doe");
			awaitProfile();

			// logged out, another player logs in with Facebook from the saved account's page
			LoginManager.logout();
			// After logout the me tab shows the saved account; its other-account button leads back
			// to the landing page.
			tap(awaitPage(LocalUserLoginPage.class).getRootView(), R.id.lanvotec_login_other_account_button);
			Profile.setCurrentProfile(new Profile("fb-8", "Gus", "Gus Doe"));
			click(facebook(awaitPage(LoginLandingPage.class)));
			// A different Facebook id makes a second account, greeted as "Player 2".
			awaitToast(string(R.string.kt_login_welcome, "Player 2"));
			awaitNickname("Gus Doe");
			awaitProfile();
		} finally {
			Profile.setCurrentProfile(null);
		}
	}

	@Test
	public void aSavedAccountLogsInAgainOnceItsPlayerPicksItsGame() throws Exception {
		startGame();
		loggedIn("ann");
		LoginManager.logout();
		Dialog dialog = open();
		LocalUserLoginPage saved = showTab(dialog, 4, LocalUserLoginPage.class);
		// The saved account page lists the name of the account saved on this device.
		assertNotNull(findText(saved.getRootView(), "ann"));
		tap(saved.getRootView(), R.id.lanvotec_login_local_info_button);

		// a game the player did not play: the check fails, one try is left
		final SecureAuthPage check = awaitPage(SecureAuthPage.class);
		click(gameIcon(check, false));
		SecureAuthFailedPage failed = awaitPage(SecureAuthFailedPage.class);
		// One failed check is counted, and the player is not logged in.
		assertEquals(1, failed.failedCount);
		assertFalse(LoginManager.isLoggedIn());
		// The adapter instance is kept so the wait below can tell when the grid is rebuilt.
		final Object firstGrid = check.gridView.getAdapter();
		tap(failed.getRootView(), R.id.lanvotec_secure_authentication_failed_again);
		// the check starts again with the games in a new order
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return check.gridView.getAdapter() != firstGrid;
			}
		});
		// Trying again reuses the same check page rather than opening a new one.
		assertSame(check, currentPage());
		click(gameIcon(check, true));
		awaitToast(string(R.string.kt_login_welcome, "ann"));
		assertEquals("ann", LoginManager.getLoginUser().username);
		// After one failed and one passed check, the saved account's count is 2.
		assertEquals(2, LocalUserStore.loadAccounts(AppContext.getContext(), true).get(0).getSecurityVerifyCount());
		awaitProfile();

		// logged out, the player logs in again with the saved account
		LoginManager.logout();
		tap(awaitPage(LocalUserLoginPage.class).getRootView(), R.id.lanvotec_login_local_info_button);
		// Logging in again with the saved account still goes through the game check.
		click(gameIcon(awaitPage(SecureAuthPage.class), true));
		awaitToast(string(R.string.kt_login_welcome, "ann"));
		awaitProfile();
	}

	@Test
	public void aSavedAccountTheServerNoLongerKnowsIsForgottenAndTheLoginStartsAgain() throws Exception {
		startGame();
		loggedIn("ann");
		LoginManager.logout();
		// a new server, without the account the device saved
		server.stop();
		// The new server holds no accounts, so the device's saved login no longer matches
		// anything.
		server = SdkServer.start();
		Dialog dialog = open();
		LocalUserLoginPage saved = showTab(dialog, 4, LocalUserLoginPage.class);
		tap(saved.getRootView(), R.id.lanvotec_login_local_info_button);
		awaitToast("this saved login is no longer valid");
		awaitPage(LoginLandingPage.class);
		// The rejected login is removed from the device's saved accounts.
		assertTrue(LocalUserStore.loadAccounts(AppContext.getContext(), true).isEmpty());
	}

	/** The icon of this game (Battleship) in the check's grid of eight, or of another game. */
	private static View gameIcon(final SecureAuthPage check, boolean own) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the grid has its full eight games; the adapter may be null or partly
				// filled before.
				return check.gridView.getAdapter() != null && check.gridView.getAdapter().getCount() == 8;
			}
		});
		ItemAdapter games = (ItemAdapter) check.gridView.getAdapter();
		for (int i = 0; i < games.getCount(); i++) {
			// When own is true this picks the game whose name matches; when false it picks the
			// first game whose name does not.
			if (own == "Battleship".equals(((GameInfo) games.getItem(i).data).name)) {
				// The icon is found in a freshly built cell view, so its click works only if the
				// adapter wires the listener while building the view.
				return games.getView(i, null, check.gridView).findViewById(R.id.lanvotec_secure_authentication_gameicon);
			}
		}
		throw new AssertionError("no such game");
	}

	@Test
	public void theGamesUserLogsInFromTheGameAndAgainFromTheLoginPage() throws Exception {
		startGame();
		// tearDown turns this back off so later tests do not inherit it.
		LoginManager.setNeedsLoginSync(true);
		final List<String> heard = new ArrayList<String>();
		KTAccountManager.KTGameUserLoginListener listener = new KTAccountManager.KTGameUserLoginListener() {
			@Override
			public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
				heard.add(gameUserId + " " + (success ? user.getNickname() : error.description));
			}
		};
		Dialog dialog = open();
		// The game logs in its own user id without any page being tapped; the listener hears the
		// id with the result.
		LoginManager.loginGameUser("g-42", false, listener);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !heard.isEmpty();
			}
		});
		assertEquals("[g-42 Player 1]", heard.toString());
		// The game's id is kept on the login user as loginUserId.
		assertEquals("g-42", LoginManager.getLoginUser().loginUserId);
		awaitToast(string(R.string.kt_game_login));

		// the game logs its user out; the login page offers to log in as the game's user again (twice)
		for (int i = 0; i < 2; i++) {
			LoginManager.logout();
			LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
			View relogin = landing.getRootView().findViewById(R.id.lanvotec_game_relogin);
			assertTrue(relogin.isShown());
			assertEquals(string(R.string.kt_quicklaunch_relogin),
					((TextView) landing.getRootView().findViewById(R.id.lanvotec_game_relogin_info)).getText().toString());
			click(relogin);
			// Both toasts are awaited together; awaitToast's reset makes the second round wait for
			// new ones.
			awaitToast(string(R.string.kt_game_login), string(R.string.kt_login_success, "Player 1"));
			assertEquals("g-42", LoginManager.getLoginUser().loginUserId);
			awaitProfile();
		}
	}

	@Test
	public void aForgottenPasswordIsResetByEmailForAnAccountWithAnEmailOnly() throws Exception {
		startGame();
		register("gus");
		Outcome fay = new Outcome();
		AccountApi.registerByEmail("fay@example.com", "secret1", fay);
		assertTrue(fay.await().success);
		Dialog dialog = open();
		tap(usernameLogin(dialog).getRootView(), R.id.lanvotec_usernamelogin_forgetpassword);
		EmailResetPasswordPage page = awaitPage(EmailResetPasswordPage.class);
		type(page.getRootView(), R.id.lanvotec_register_by_username_or_email, "nobody");
		// A name with no account is refused with a toast and the page stays open.
		tap(page.getRootView(), R.id.lanvotec_domestic_register_button);
		awaitToast("no such user");

		// an account without an email can't be reset
		type(page.getRootView(), R.id.lanvotec_register_by_username_or_email, "gus");
		tap(page.getRootView(), R.id.lanvotec_domestic_register_button);
		ResetPasswordResultForm refused = awaitPage(ResetPasswordResultForm.class);
		// An account without an email gets a result page naming the account in quotes instead of a
		// reset email.
		assertNotNull(findText(refused.getRootView(), string(R.string.kt_reset_password_email_failure, "\"gus\"")));
		click(refused.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_left));

		page = awaitPage(EmailResetPasswordPage.class);
		type(page.getRootView(), R.id.lanvotec_register_by_username_or_email, "fay@example.com");
		tap(page.getRootView(), R.id.lanvotec_domestic_register_button);
		ResetPasswordEmailResultPage sent = awaitPage(ResetPasswordEmailResultPage.class);
		// An account with an email gets a page naming the address in quotes.
		assertNotNull(findText(sent.getRootView(), string(R.string.kt_tip_resetpassword_with_email, "\"fay@example.com\"")));
		// the server sent the reset email
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The server files the reset under the email address; a code there shows the email
				// was sent.
				return Accounts.codeFor("fay@example.com") != null;
			}
		});
		assertNotNull(Accounts.codeFor("fay@example.com"));
	}

	@Test
	public void aForgottenPasswordOfAPhoneAccountIsResetWithTheCodeSentToItsNumber() throws Exception {
		chinaSim();
		startGame();
		// The registered user is set as the login user so bindAccount acts for cy.
		LoginManager.loginUser = register("cy");
		Outcome sent = new Outcome();
		// The value 3 is passed as is; the same endpoint is called with 0 when registering.
		AccountApi.sendSmsVerifyCode("86", "13800000003", 3, sent);
		assertTrue(sent.await().success);
		Outcome bound = new Outcome();
		AccountApi.bindAccount("13800000003", "86", "secret1", Accounts.codeFor("86 13800000003"), bound);
		assertTrue(bound.await().success);
		// Cleared again so the window opens logged out.
		LoginManager.loginUser = null;

		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		tap(landing.getRootView(), R.id.lanvotec_login_landing_login);
		// With a Chinese SIM login opens the phone form; its username link switches to the
		// username form, which has the forgot-password link.
		tap(awaitPage(PhoneLoginForm.class).getRootView(), R.id.lanvotec_phonelogin_usernamelogin);
		tap(awaitPage(UsernameLoginPage.class).getRootView(), R.id.lanvotec_usernamelogin_forgetpassword);
		EmailResetPasswordPage lookUp = awaitPage(EmailResetPasswordPage.class);
		type(lookUp.getRootView(), R.id.lanvotec_register_by_username_or_email, "cy");
		tap(lookUp.getRootView(), R.id.lanvotec_domestic_register_button);
		// Looking up a name whose account has a phone number opens the phone reset page instead of
		// sending an email.
		PhoneResetPasswordPage page = awaitPage(PhoneResetPasswordPage.class);
		View root = page.getRootView();
		// The page shows the dialling code and the number with its middle digits masked.
		assertEquals("86 138****0003", ((TextView) root.findViewById(R.id.lanvotec_phone_retrievepwd_phonenumber)).getText().toString());
		type(root, R.id.lanvotec_phone_retrievepwd_password, "secret2");
		tap(root, R.id.lanvotec_phone_retrievepwd_get_verifycode);
		awaitToast(string(R.string.kt_verification_code_sent));
		type(root, R.id.lanvotec_phone_retrievepwd_verifycode, "000000");
		tap(root, R.id.lanvotec_phone_retrievepwd_next);
		awaitToast("wrong verification code");

		type(root, R.id.lanvotec_phone_retrievepwd_verifycode, Accounts.codeFor("86 13800000003"));
		tap(root, R.id.lanvotec_phone_retrievepwd_next);
		// After the new password is saved the page returns to username login.
		awaitToast(string(R.string.kt_update_success));
		logIn(awaitPage(UsernameLoginPage.class), "cy", "secret2");
		awaitToast(string(R.string.kt_login_welcome, "cy"));
		// The bound number is kept on the login user, showing the same account was reset and
		// logged into.
		assertEquals("13800000003", LoginManager.getLoginUser().phoneNumber);
	}

	/** Logs the registered player in through the SDK's own login, as the game would. */
	private static void loggedIn(String name) throws Exception {
		// register gives the account the password "secret1", which the login below uses.
		register(name);
		Heard heard = new Heard();
		LoginManager.loginWithUsername(name, "secret1", heard);
		waitFor(heardSomething(heard));
		// Fails unless the single result heard is a success with the given name.
		assertEquals("[in " + name + "]", heard.results.toString());
	}

	/** Opens the settings from the me tab's profile. */
	private static ProfileSettingsPage openSettings(Dialog dialog) throws Exception {
		final ProfileController me = showTab(dialog, 4, ProfileController.class);
		// A ListView builds only the rows in view, so the settings row has no view until the list
		// scrolls to it.
		final ListView rows = (ListView) me.getRootView().findViewById(R.id.kt_list);
		// the settings row is the list's last
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scrolls to the last row on every poll, since rows added after a reload would
				// push the settings row out of view again.
				rows.setSelection(rows.getCount() - 1);
				idle();
				return findText(rows, string(R.string.kt_setting)) != null;
			}
		});
		clickText(rows, string(R.string.kt_setting));
		return awaitPage(ProfileSettingsPage.class);
	}

	@Test
	public void loggingOutWithoutABoundEmailIsWarnedAndThenLeadsToTheSavedAccount() throws Exception {
		startGame();
		loggedIn("hal");
		Dialog dialog = open();
		ProfileSettingsPage settings = openSettings(dialog);
		tap(settings.getRootView(), R.id.lanvotec_profile_button_logout);
		// Tapping logout shows the warning at once, so no wait is needed before reading the latest
		// alert.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.kt_warning_complete_email), shadowOf(warning).getMessage().toString());
		// The negative button goes on with the logout instead of adding an email.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(LoginManager.isLoggedIn());
		// The stored login is removed, while the account stays listed on the saved account page.
		assertNull(LoginManager.loadLoginUser(AppContext.getContext()));
		LocalUserLoginPage saved = showTab(dialog, 4, LocalUserLoginPage.class);
		assertNotNull(findText(saved.getRootView(), "hal"));
	}

	@Test
	public void theGamesAccountCallsChangeTheLoggedInPlayerAndItsListenerHearsLoginsAndLogouts() throws Exception {
		startGame();
		final List<String> statuses = new ArrayList<String>();
		LoginManager.setLoginStatusListener(new KTAccountManager.OnLoginStatusChangedListener() {
			@Override
			public void onLoginStatusChanged(boolean loggedIn, KTUser user) {
				statuses.add(loggedIn ? user.getNickname() : "out");
			}
		});
		final List<String> results = new ArrayList<String>();
		// the game asks for a nickname before anyone is logged in
		LoginManager.setNickname("Ivy", new KTAccountManager.OnSetNicknameListener() {
			@Override
			public void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error) {
				results.add(success ? user.getNickname() : String.valueOf(error.code));
			}
		});
		// Asked before anyone is logged in, the call answers at once with the not-logged-in code,
		// since nothing is awaited before this assert.
		assertEquals("[" + Accounts.NOT_LOGGED_IN + "]", results.toString());

		register("ivy");
		Dialog dialog = open();
		logIn(usernameLogin(dialog), "ivy", "secret1");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !statuses.isEmpty();
			}
		});
		assertEquals("[ivy]", statuses.toString());
		// the profile tab's page, which the login opened, has loaded the player
		final ProfileController me = awaitPage(ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The profile page must have loaded the player before the account calls below, so
				// the calls do not race that load.
				return me.contentView.getVisibility() == View.VISIBLE;
			}
		});

		LoginManager.setNickname("Ivy", new KTAccountManager.OnSetNicknameListener() {
			@Override
			public void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error) {
				results.add(success ? user.getNickname() : String.valueOf(error.code));
			}
		});
		KTAccountManager.OnUpdateProfileListener updated = new KTAccountManager.OnUpdateProfileListener() {
			@Override
			public void onUpdateProfileResult(boolean success, KTUser user, KTError error) {
				results.add(success ? user.getNickname() : String.valueOf(error.code));
			}
		};
		// a gender that does not exist is refused
		LoginManager.updateProfile(null, null, 5, updated);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.size() == 3;
			}
		});
		assertEquals("[" + Accounts.NOT_LOGGED_IN + ", -2, Ivy]", results.toString());
		assertEquals("Ivy", LoginManager.getLoginUser().nickname);
		// Null leaves the second field as it is, while the nickname and gender change.
		LoginManager.updateProfile("Ivy Lee", null, 2, updated);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.size() == 4;
			}
		});
		assertEquals("Ivy Lee", LoginManager.getLoginUser().nickname);
		assertEquals(2, LoginManager.getLoginUser().gender);
		assertEquals("Ivy Lee", Accounts.user(LoginManager.getLoginUser().userId).getString("nickname"));
		// The new nickname reaches the login user, the server record and the login stored on the
		// device.
		assertEquals("Ivy Lee", LoginManager.loadLoginUser(AppContext.getContext()).nickname);

		ProfileSettingsPage settings = openSettings(dialog);
		tap(settings.getRootView(), R.id.lanvotec_profile_button_logout);
		// Logging out through settings, with its warning declined, makes the listener hear "out".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return statuses.size() == 2;
			}
		});
		assertEquals("[ivy, out]", statuses.toString());
	}

	@Test
	public void anExpiredSessionEndsTheLoginAndTheMeTabAsksForANewOne() throws Exception {
		startGame();
		loggedIn("jo");
		Dialog dialog = open();
		showTab(dialog, 4, ProfileController.class);
		// the server no longer takes the token the player logged in with
		LoginManager.getLoginUser().userToken = "expired";
		ProfileSettingsPage settings = openSettings(dialog);
		tap(settings.getRootView(), R.id.lanvotec_profile_setting_gender_layout);
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.kt_menu_items);
		// Row 1 of the gender menu triggers a profile request that the server refuses because of
		// the token.
		assertTrue(menu.getAdapter().getView(1, null, menu).performClick());
		awaitToast(string(R.string.kt_login_expired));
		assertFalse(LoginManager.isLoggedIn());
		// After the logout, tab 4 is selected again so the player can log in anew.
		assertTrue(((ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview)).getChildAt(4).isSelected());
		awaitPage(LocalUserLoginPage.class);
	}

	/** Registers a phone account on the stand-in, with the code the server sent. */
	private static void registerPhone(String number) {
		Outcome sent = new Outcome();
		// Passing 0 with the request; the code sent is then read back from the server by dialling
		// code and number.
		AccountApi.sendSmsVerifyCode("86", number, 0, sent);
		assertTrue(sent.await().success);
		Outcome registered = new Outcome();
		// The new account gets the password "secret1", the same one the phone tests log in with.
		AccountApi.registerByPhone("86", number, "secret1", Accounts.codeFor("86 " + number), registered);
		assertTrue(registered.await().success);
	}

	private static Callable<Boolean> heardSomething(final Heard heard) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Ends the wait as soon as the first result arrives, whether success or failure.
				return !heard.results.isEmpty();
			}
		};
	}
}
