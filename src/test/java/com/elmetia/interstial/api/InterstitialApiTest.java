/*
 * Checks interstitial ads end to end against a local SdkServer. A topic and a collection are
 * created, an interstitial is added for each of two points, and InterstitialApi is asked for each
 * point, told that each was shown, and made to act. Acting opens the community window on the topic
 * or on the collection. The server counts every show and click, and the test polls for these
 * counts because they arrive asynchronously.
 */
package com.elmetia.interstial.api;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.jpeg;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elmetia.login.LoginManager;
import com.elmetia.model.InterstitialAd;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.GameWindow;
import com.elmetia.social.action.CollectionsDetailController;
import com.elmetia.social.action.TopicPage;
import com.elmetia.topic.TopicApi;

import org.cocos2dx.lua.BMGWrapper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.SdkServer;
import standin.Topics;

@RunWith(RobolectricTestRunner.class)
public class InterstitialApiTest {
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

	/** The game asks for the interstitial of its point. */
	private static InterstitialAd query(String point) {
		Outcome queried = new Outcome();
		InterstitialApi.queryInterstitial(point, queried);
		// ok returns the parsed ad; a point with no interstitial still yields an ad, whose id is
		// null.
		return (InterstitialAd) queried.ok();
	}

	/** Has the interstitial act, as the game's view of it does when clicked: the window opens. */
	private static void perform(InterstitialAd ad) throws Exception {
		// performAction is what the game's own view calls on a click, and the window opening shows
		// that it acted.
		ad.performAction();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ElmeTia.isShowing();
			}
		});
	}

	/** Waits until the stand-in counted the interstitial's show or click once. */
	private void tracked(final String kind, final String id) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.ads().tracked(kind, id) == 1;
			}
		});
		// After the wait, the count must still be exactly one, so a repeated show or click of the
		// same id fails the test.
		assertEquals(1, server.ads().tracked(kind, id));
	}

	@Test
	public void theInterstitialsOfTwoPointsAreShownAndOpenTheirTopicAndCollectionInTheWindow() throws Exception {
		startGame();
		// Logged in only to create the topic, and logged out again before the ads are queried.
		LoginManager.loginUser = register("bo");
		Outcome created = new Outcome();
		TopicApi.createTopic("Convoy tactics", "Stay close", 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		long topic = ((JSONObject) created.ok()).getLong("topic_id");
		// addCollection creates the collection holding the new topic directly on the server and
		// returns its id.
		String collection = Topics.of(server).addCollection("Best of May", "Picked", jpeg(0xff00ff00, 60, 40), topic);
		LoginManager.loginUser = null;
		// Action 3 names a topic by its id and action 4 a collection by its id, as the pages
		// opened below confirm.
		String onTopic = server.ads().addInterstitial("level_end", new JSONObject().put("title", "New tactics")
				.put("content", "Read the convoy guide").put("button_title", "Read").put("action", 3)
				.put("action_value", String.valueOf(topic)).put("end_time", 5));
		String onCollection = server.ads().addInterstitial("shop", new JSONObject().put("title", "Best of May")
				.put("action", 4).put("action_value", collection));

		InterstitialAd ad = query("level_end");
		assertEquals(onTopic, ad.interstitialId);
		assertEquals("New tactics", ad.title);
		assertEquals("Read the convoy guide", ad.content);
		assertEquals("Read", ad.buttonTitle);
		assertEquals(3, ad.action);
		// end_time is given in seconds and exposed in milliseconds: 5 becomes 5000.
		assertEquals(5000, ad.endTime);
		InterstitialAd other = query("shop");
		assertEquals(onCollection, other.interstitialId);
		assertEquals("Best of May", other.title);
		assertEquals(4, other.action);
		// a point without one
		assertNull(query("menu").interstitialId);

		// Reporting a show takes the ad's id and its point; no Outcome is passed.
		InterstitialApi.showInterstitial(ad.interstitialId, "level_end", null);
		InterstitialApi.showInterstitial(other.interstitialId, "shop", null);
		tracked("show", onTopic);
		tracked("show", onCollection);

		perform(ad);
		final TopicPage page = awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// replyItems is set once the topic's replies have loaded, and by then the title is
				// on the page.
				return page.replyItems != null;
			}
		});
		assertEquals(topic, page.topic.topicId);
		assertNotNull(findText(page.getRootView(), "Convoy tactics"));
		tracked("click", onTopic);

		// The window is closed before the second ad acts, so it opens afresh on the collection.
		BMGWrapper.dismissElmeTia();
		perform(other);
		final CollectionsDetailController shown = awaitPage(CollectionsDetailController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Picked is the collection's description, shown once its details have loaded.
				return findText(shown.getRootView(), "Picked") != null;
			}
		});
		assertNotNull(findText(shown.getRootView(), "Picked"));
		tracked("click", onCollection);
	}
}
