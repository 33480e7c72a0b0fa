/*
 * Robolectric tests that check the SDK's Tagging sends usage, activation and community-window
 * events to the SdkServer's data-stats endpoint. Each test starts AppActivity through startGame,
 * which gives the device an ANDROID_ID, grants storage permissions and waits until GameConfig is
 * initialized and the preferences hold tagging_account_id. Events are then read from
 * server.stats().events: find does one locked pass, event repeats find under waitFor, and count
 * tallies one action. setUp clears Tagging's static fields so an earlier test's pending batch,
 * timers, device id or sending flag cannot reach this test's server.
 */
package com.elmetia.tagging;

import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.provider.Settings;

import com.elmetia.model.GameConfig;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.lanvotec.util.KTPreferences;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.SdkServer;

/** The SDK's tagging of the game, as the game's start, pause and the community window send it. */
@RunWith(RobolectricTestRunner.class)
public class TaggingTest {
	/**
	 * Started fresh in setUp and stopped in tearDown, so each test sees only its own events.
	 */
	private SdkServer server;
	/**
	 * Reassigned by every startGame call, so after a second start it controls the new activity,
	 * not the destroyed one.
	 */
	private ActivityController<AppActivity> game;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// the tagging of earlier tests' games
		Tagging.pendingEvents = null;
		Tagging.timers.clear();
		Tagging.deviceId = null;
		Tagging.sending = false;
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		server.stop();
	}

	/** Starts the game and waits until its device is registered on the data-stats server. */
	private void startGame() throws Exception {
		// the device's own id, which a device has (Robolectric's has none)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"5f2d6c0e9a7b4c31");
		// setup() takes the activity through create, start and resume, which is where the game and
		// its tagging start.
		game = Robolectric.buildActivity(AppActivity.class).setup();
		shadowOf(game.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GameConfig.isInitialized()
						&& KTPreferences.getPreferences(game.get()).contains("tagging_account_id");
			}
		});
		assertTrue(KTPreferences.getPreferences(game.get()).contains("tagging_account_id"));
	}

	/** The events the data-stats server received, the action's first one, once it arrived. */
	private JSONObject event(final String action, final String key) throws Exception {
		// Waits until a matching event exists, then runs find again to return it; a null key
		// matches any event of the action.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return find(action, key) != null;
			}
		});
		return find(action, key);
	}

	private JSONObject find(String action, String key) throws Exception {
		// Iteration holds the stats object's monitor, so it does not interleave with other code
		// that changes events under the same lock.
		synchronized (server.stats()) {
			for (JSONObject event : server.stats().events) {
				// An event matches when its action is equal and, for a non-null key, params.key is
				// equal too; the first match in arrival order wins.
				if (event.getString("action").equals(action)
						&& (key == null || key.equals(event.getJSONObject("params").optString("key")))) {
					return event;
				}
			}
		}
		return null;
	}

	/** How many of the action's events the data-stats server received. */
	private int count(String action) throws Exception {
		int count = 0;
		synchronized (server.stats()) {
			for (JSONObject event : server.stats().events) {
				// Counts by action only and ignores params, so activations from both starts are
				// added up.
				count += event.getString("action").equals(action) ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void theFirstStartsActivationIsKeptAndSentWithTheNextStarts() throws Exception {
		startGame();
		game.pause();
		// Pausing ends the session, and its usage event must carry a duration of at least one.
		assertTrue(event("usage", null).getJSONObject("params").getLong("duration") >= 1);
		// sent before the device was registered: kept for the next batch
		assertEquals(0, count("activate"));
		// the batch's answer handled, the game is started again
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !Tagging.sending;
			}
		});
		// The first activity is stopped and destroyed before startGame builds the second one.
		game.stop().destroy();

		startGame();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Two activations are expected: the one kept from the first start, plus the second
				// start's own.
				return count("activate") == 2;
			}
		});
		assertEquals(2, count("activate"));
	}

	@Test
	public void aCommunityOpenIsSentWithHowLongTheWindowWasOpen() throws Exception {
		startGame();
		// open() shows the community dialog, and clicking kt_close closes it before the pause.
		Dialog dialog = open();
		GameWindow.click(dialog.findViewById(R.id.kt_close));
		game.pause();
		// Opening the window sends a calculate event with key community_open, and details.from is
		// "show".
		JSONObject opened = event("calculate", "community_open").getJSONObject("params");
		assertEquals("show", opened.getJSONObject("details").getString("from"));
		// Closing sends a keyusage event with the same key and origin, plus the time the window
		// was open.
		JSONObject closed = event("keyusage", "community_open").getJSONObject("params");
		assertEquals("show", closed.getJSONObject("details").getString("from"));
		assertTrue(closed.has("duration"));
	}
}
