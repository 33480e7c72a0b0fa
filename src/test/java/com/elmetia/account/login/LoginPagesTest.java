package com.elmetia.account.login;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.elmetia.core.page.TermsPage;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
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

	@Test
	public void theTermsLinkOfTheLoginPageShowsTheTermsText() throws Exception {
		startGame();
		Dialog dialog = open();
		LoginLandingPage landing = showTab(dialog, 4, LoginLandingPage.class);
		TextView terms = (TextView) landing.getRootView().findViewById(R.id.lanvotec_loginorregister_privacy);
		Spanned text = (Spanned) terms.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(terms);
		TermsPage page = awaitPage(TermsPage.class);
		assertNotNull(findText(page.getRootView(), Accounts.privacyPolicy));
		assertNotNull(findText(page.getTitleBar(), dialog.getContext().getString(R.string.kt_terms_agreement_link)));
	}
}
