/*
 * Builds AppActivity and drives BMGWrapper's static entry points the way Lua calls them. It then
 * checks the results in the recorders of this build: AppsFlyer's event list, the activity's
 * Facebook logger, the Helpshift screens opened, the leaderboard scores submitted, and the
 * Robolectric shadows of alarms, notifications and started activities. The recorders are static,
 * so they are emptied before each activity is built. DeviceInfo is purged afterwards.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.games.Games;
import com.helpshift.support.Support;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BMGWrapperTest {
	private ActivityController<AppActivity> game;

	@Before
	public void setUp() {
		// These lists outlive a single test, so each one is cleared before the activity is built,
		// so that each test counts only its own calls.
		AppsFlyerLib.getInstance().getEvents().clear();
		Support.getOpened().clear();
		Games.Leaderboards.getSubmittedScores().clear();
		// The controller is kept so the tests can pause the activity and reach its shadow.
		game = Robolectric.buildActivity(AppActivity.class).setup();
	}

	@After
	public void tearDown() {
		DeviceInfo.purge();
	}

	@Test
	public void deviceQueriesAnswerFromTheDevice() throws Exception {
		// ShadowBuild sets Build.MODEL and Build.VERSION.RELEASE, which getDeviceName and
		// getSystemVersion are expected to return unchanged.
		ShadowBuild.setModel("Pixel 9");
		ShadowBuild.setVersionRelease("15");

		assertEquals("1.0", BMGWrapper.getVersion());
		assertEquals("com.benmangguo.battleship", BMGWrapper.getBundleIdentifier());
		assertEquals(Locale.getDefault().getCountry(), BMGWrapper.getCountry());
		assertEquals("15", BMGWrapper.getSystemVersion());
		assertEquals("Pixel 9", BMGWrapper.getDeviceName());
		// getMemorySize returns a decimal string; the test only checks that it parses to a
		// positive long.
		assertTrue(Long.parseLong(BMGWrapper.getMemorySize()) > 0);
		assertEquals(DeviceUuidFactory.uuid.toString(), BMGWrapper.getUDID());

		// The advertising id is filled in later, so the test polls up to 100 times at 20 ms, about
		// 2 s, until getIDFA is no longer empty.
		BMGWrapper.startInitIDFA();
		for (int i = 0; i < 100 && BMGWrapper.getIDFA().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game.get()).getId(), BMGWrapper.getIDFA());
	}

	@Test
	public void accountKeepsAndForgetsItsPassword() {
		assertTrue(BMGWrapper.addAccount("battleship", "ann", "s3cret"));
		assertEquals("s3cret", BMGWrapper.getPassword("battleship", "ann"));
		// An unknown user, like a deleted one below, gives an empty string rather than null.
		assertEquals("", BMGWrapper.getPassword("battleship", "bob"));

		assertTrue(BMGWrapper.delAccount("battleship", "ann"));
		assertEquals("", BMGWrapper.getPassword("battleship", "ann"));
	}

	@Test
	public void localNotificationAlarmShowsTheMessageAndCancelRemovesIt() throws Exception {
		Context context = game.get().getApplicationContext();
		// The alarm shadow lets the test read the alarms that sendLocalNotification sets.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Taken before the call, so a trigger time of at least before + 60000 shows that the delay
		// is in seconds: 60 × 1000 = 60000 ms.
		long before = System.currentTimeMillis();
		BMGWrapper.sendLocalNotification(60, "Your energy is full", "energy");
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertTrue(scheduled.get(0).triggerAtTime >= before + 60000);

		// Paused first because the receiver shows a notification only while the game is in the
		// background, as LocalNotificationReceiverTest checks.
		game.pause();
		// Sending the PendingIntent by hand plays the alarm going off, and idling the looper
		// delivers the broadcast to the receiver.
		scheduled.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is found by the tag given to sendLocalNotification and by id 0.
		Notification n = shadowOf(nm).getNotification("energy", 0);
		assertNotNull(n);
		assertEquals("Your energy is full", shadowOf(n).getContentText().toString());
		// The alarm that has gone off must no longer be scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		BMGWrapper.sendLocalNotification(60, "Come back", "daily");
		assertNotNull(alarms.peekNextScheduledAlarm());
		// The tag is the key: cancelling "daily" must remove the alarm set under that tag.
		BMGWrapper.cancelLocalNotification("daily");
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void trackCallsReachAppsFlyerAndFacebook() {
		// This is the recorder's own list, not a copy, so it already holds the events when it is
		// read after the calls.
		List<AppsFlyerLib.Event> af = AppsFlyerLib.getInstance().getEvents();
		List<AppEventsLogger.Event> fb = AppActivity.fbLogger.getEvents();

		// Six calls go to AppsFlyer but only four reach Facebook: according to the asserts below,
		// the login and the custom event are not logged there.
		BMGWrapper.trackCompleteRegistration();
		BMGWrapper.trackTutorialCompletion();
		BMGWrapper.trackLogin();
		BMGWrapper.trackPurchase("gems_100", "4.99", "EUR");
		BMGWrapper.trackLevelAchieved("7");
		BMGWrapper.trackCustomEvent("battle_won", "3");

		assertEquals(6, af.size());
		assertEquals("af_complete_registration", af.get(0).name);
		assertEquals("af_tutorial_completion", af.get(1).name);
		assertEquals("af_login", af.get(2).name);
		assertEquals("af_purchase", af.get(3).name);
		// In AppsFlyer the revenue stays the string "4.99"; Facebook gets it below as a BigDecimal
		// with a Currency.
		assertEquals("4.99", af.get(3).values.get("af_revenue"));
		assertEquals("gems_100", af.get(3).values.get("af_content_id"));
		assertEquals("EUR", af.get(3).values.get("af_currency"));
		assertEquals("7", af.get(4).values.get("af_level"));
		assertEquals("battle_won", af.get(5).name);
		// The custom event is named after its first argument and carries the second argument under
		// that same name.
		assertEquals("3", af.get(5).values.get("battle_won"));

		assertEquals(4, fb.size());
		assertEquals("fb_mobile_complete_registration", fb.get(0).name);
		assertEquals("fb_mobile_tutorial_completion", fb.get(1).name);
		assertEquals(new BigDecimal("4.99"), fb.get(2).value);
		assertEquals("EUR", fb.get(2).currency.getCurrencyCode());
		assertEquals("gems_100", fb.get(2).parameters.getString("fb_content_id"));
		// According to the asserts, trackLevelAchieved("7") reaches Facebook as the int 7 under
		// the key "fb_currency".
		assertEquals(7, fb.get(3).parameters.getInt("fb_currency"));
	}

	@Test
	public void helpshiftCallsOpenTheirScreens() {
		// The conversation entry should hold each argument as a key=value pair, plus two fixed
		// flags: requireEmail and gotoConversationAfterContactUs.
		BMGWrapper.showHSConversation("Ann", "S1", "facebook", "1001", "dev-1", "1.0");
		BMGWrapper.showHSFAQ();
		BMGWrapper.showSingleFAQ("42");
		BMGWrapper.showFAQSection("7");

		List<String> opened = Support.getOpened();
		assertEquals(4, opened.size());
		assertTrue(opened.get(0).startsWith("conversation "));
		for (String s : new String[] {"userName=Ann", "serverName=S1", "loginType=facebook", "loginId=1001",
				"deviceId=dev-1", "version=1.0", "requireEmail=true", "gotoConversationAfterContactUs=true"}) {
			assertTrue(s, opened.get(0).contains(s));
		}
		assertEquals("faqs", opened.get(1));
		assertEquals("faq 42", opened.get(2));
		assertEquals("faq-section 7", opened.get(3));
	}

	@Test
	public void leaderboardsSignInThenShowAndTakeScores() {
		// Before sign-in the score is not submitted but held back: after refreshLeaderboardScore,
		// 120 is the first score sent.
		BMGWrapper.updateLeaderboard(120);
		assertTrue(Games.Leaderboards.getSubmittedScores().isEmpty());

		// The first call only connects the Google API client and starts no leaderboard screen.
		BMGWrapper.showLeaderboards();
		assertTrue(AppActivity.mGoogleApiClient.isConnected());
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());

		// refreshLeaderboardScore sends the held 120. Once connected, updateLeaderboard(150)
		// submits at once, which gives two entries in this order.
		BMGWrapper.refreshLeaderboardScore();
		BMGWrapper.updateLeaderboard(150);
		assertEquals("[CgkIypXxtbkFEAIQAQ:120, CgkIypXxtbkFEAIQAQ:150]", Games.Leaderboards.getSubmittedScores().toString());

		// Once connected, the same call starts the leaderboard screen for a result, showing the
		// same leaderboard id.
		BMGWrapper.showLeaderboards();
		Intent shown = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		assertEquals(Games.LeaderboardsClient.ACTION_SHOW_LEADERBOARD, shown.getAction());
		assertEquals("CgkIypXxtbkFEAIQAQ", shown.getStringExtra(Games.LeaderboardsClient.EXTRA_LEADERBOARD_ID));
	}
}
