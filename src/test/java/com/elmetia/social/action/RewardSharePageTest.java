/*
 * Checks the reward campaigns on shares: a topic's share earns a reward whose page claims it for
 * the game, and a collection's share earns nothing until the share app reports it done, with an
 * unclaimed reward waiting in the inbox. start registers the share apps as device activities and
 * registers a player by email. campaign sets a campaign up on the server, and shareTo picks an app
 * in the share menu and answers for it through KTShareActivity. The listener records each global
 * Lua call the game receives, so a claim shows up as one line in the lua list.
 */
package com.elmetia.social.action;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.idle;
import static com.elmetia.open.GameWindow.jpeg;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.KTShareActivity;
import com.elmetia.chat.ui.ConversationListPage;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.hot.HotPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.MessageItem;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.topic.TopicApi;
import com.elmetia.widget.DrawableSpan;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CoreEndpoints;
import standin.SdkServer;
import standin.Topics;

@RunWith(RobolectricTestRunner.class)
public class RewardSharePageTest {
	private SdkServer server;
	/**
	 * Holds one "name value" entry per global Lua call. The tests parse a claim's JSON from the
	 * part after the name.
	 */
	private final List<String> lua = new ArrayList<String>();
	private final Cocos2dxLuaJavaBridge.LuaListener bridge = new Cocos2dxLuaJavaBridge.LuaListener() {
		@Override
		public void onLuaCall(int luaFunctionId, String value) {
		}

		@Override
		public void onLuaGlobalCall(String luaFunctionName, String value) {
			lua.add(luaFunctionName + " " + value);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		Cocos2dxLuaJavaBridge.addListener(bridge);
	}

	@After
	public void tearDown() {
		Cocos2dxLuaJavaBridge.removeListener(bridge);
		GameWindow.reset();
		// Clears the static cache of share targets, so the next test sees the apps that its own
		// start registers.
		KTSNSUtils.shareTargetCache = null;
		server.stop();
	}

	/**
	 * Starts the game on a device with the apps of the configuration's share channels; returns a
	 * player whose email is bound.
	 */
	private User start() throws Exception {
		Activity game = startGame();
		// Each share app gets an activity that accepts ACTION_SEND with image or text data, so the
		// share menu lists it under its label.
		for (String[] app : new String[][] { { "com.twitter.android", "com.twitter.composer.ComposerActivity", "Twitter" },
				{ "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", "Facebook" } }) {
			ComponentName component = new ComponentName(app[0], app[1]);
			shadowOf(game.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = app[2];
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("image/*");
			filter.addDataType("text/plain");
			shadowOf(game.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
		Outcome registered = new Outcome();
		AccountApi.registerByEmail("ann@example.com", "secret1", registered);
		// The email registration returns a User, which the tests log in as ann after bo has
		// created the content.
		return (User) registered.ok();
	}

	/** Opens a reward campaign on the target of gold, with its icon, and gems, without one. */
	private void campaign(int type, String target) throws Exception {
		// Gold's icon is served from a file that the server keeps, and gems have none. This is why
		// the campaign text below carries exactly one DrawableSpan.
		CoreEndpoints.current().campaign(type, target, new JSONArray()
				.put(new JSONObject().put("type_id", 1).put("value", 5).put("name", "Gold")
						.put("icon", server.keep("files/reward/gold.jpg", jpeg(0xffffd700, 32, 32))))
				.put(new JSONObject().put("type_id", 2).put("value", 2).put("name", "Gems")));
	}

	/**
	 * Picks the app in the share menu, and has it come back from the share, done or not.
	 */
	private static void shareTo(String app, boolean done) throws Exception {
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// the activities an earlier share started
		while (application.getNextStartedActivity() != null) {
		}
		ListView menu = (ListView) PopupMenuHelper.popup.getContentView().findViewById(R.id.kt_menu_items);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// The views are built from the adapter, because the popup's list may not have laid out
			// its rows.
			View item = menu.getAdapter().getView(i, null, menu);
			if (app.equals(((TextView) item.findViewById(R.id.lanvotec_menuitem_title)).getText().toString())) {
				click(item);
			}
		}
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = application.getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(KTShareActivity.class.getName(), started[0].getComponent().getClassName());
		// KTShareActivity is built with the started intent. It starts the app for a result, and
		// then gets back RESULT_OK when done is true, or RESULT_CANCELED otherwise.
		KTShareActivity share = Robolectric.buildActivity(KTShareActivity.class, started[0]).setup().get();
		Intent toApp = shadowOf(share).getNextStartedActivityForResult().intent;
		shadowOf(share).receiveResult(toApp, done ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		idle();
	}

	@Test
	public void aTopicsShareEarnsItsRewardWhichTheRewardPageClaimsForTheGame() throws Exception {
		User ann = start();
		User bo = register("bo");
		LoginManager.loginUser = bo;
		Outcome created = new Outcome();
		TopicApi.createTopic("Convoy tactics", "Stay close", 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		long topic = ((JSONObject) created.ok()).getLong("topic_id");
		Outcome reply = new Outcome();
		TopicApi.createReply("Nice one", new ArrayList<byte[]>(), topic, reply);
		reply.ok();
		// Campaign type 0 targets a topic by its id as a string.
		campaign(0, String.valueOf(topic));
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		showTab(dialog, 1, CommunityTopicListPage.class);
		final ListView topics = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(topics, "Convoy tactics") != null;
			}
		});
		clickText(topics, "Convoy tactics");
		final TopicPage page = awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The page is ready once the campaign view is shown and the replies have been
				// loaded.
				return page.shareCampaignView != null && page.shareCampaignView.isShown() && page.replyItems != null;
			}
		});
		// the rewards by name and count, the gold's icon with them, then the topic and its reply
		CharSequence campaign = ((TextView) page.shareCampaignView.findViewById(R.id.kt_content)).getText();
		// Each reward is written as its name, an x and its value, such as Goldx5.
		assertTrue(campaign.toString(), campaign.toString().contains("Goldx5") && campaign.toString().contains("Gemsx2"));
		assertEquals(1, ((Spanned) campaign).getSpans(0, campaign.length(), DrawableSpan.class).length);
		assertEquals(View.VISIBLE, page.contentView.getVisibility());
		assertEquals(1, page.replyItems.size());
		click(page.shareCampaignView);
		shareTo("Twitter", true);
		final RewardSharePage reward = awaitPage(RewardSharePage.class);
		assertEquals(2, ItemAdapter.from(reward.listView).getCount());
		String msgId = reward.rewardModel.msgId;
		// The server marks the reward message finished after the done share, and the game still
		// gets no Lua call until the claim button is pressed.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CoreEndpoints.current().finished().contains(reward.rewardModel.msgId);
			}
		});
		assertTrue(lua.isEmpty());

		click(reward.getRootView().findViewById(R.id.kt_action));
		awaitPage(RewardCompletePage.class);
		assertEquals(1, lua.size());
		// The claim calls the global onCommunityReward with JSON carrying the msg_id and the
		// items, whose first item is the gold's value of 5.
		JSONObject claimed = new JSONObject(lua.get(0).substring("onCommunityReward ".length()));
		assertEquals(msgId, claimed.getString("msg_id"));
		assertEquals(5, claimed.getJSONArray("items").getJSONObject(0).getInt("value"));

		// back on the topic, whose campaign the player has earned
		clickText(currentPage().getRootView(), "Reward claimed.");
		assertSame(page, awaitPage(TopicPage.class));
		// After the claim the topic page drops its campaign view, because the player has earned
		// this campaign.
		assertNull(page.shareCampaignView);
	}

	@Test
	public void aCollectionsShareEarnsNothingUntilDoneAndItsRewardWaitsInTheInbox() throws Exception {
		User ann = start();
		User bo = register("bo");
		LoginManager.loginUser = bo;
		Outcome created = new Outcome();
		TopicApi.createTopic("Convoy tactics", "Stay close", 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		String collection = Topics.of(server).addCollection("Best of May", "Picked", jpeg(0xff00ff00, 60, 40),
				((JSONObject) created.ok()).getLong("topic_id"));
		// Campaign type 1 targets the collection whose id Topics.addCollection returned.
		campaign(1, collection);
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		final HotPage hot = awaitPage(HotPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(hot.getRootView(), "Best of May") != null;
			}
		});
		clickText(hot.getRootView(), "Best of May");
		final CollectionsDetailController page = awaitPage(CollectionsDetailController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.shareHeaderView != null && page.contentView.isShown();
			}
		});
		TopicListsTest.rows((ListView) page.getRootView().findViewById(R.id.lanvotec_collections_listview), 1);
		View share = ((ViewGroup) page.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0);

		// the share app's answer is checked for this channel: a share not done earns nothing
		click(share);
		shareTo("Facebook", false);
		assertSame(page, currentPage());
		// A cancelled share makes no game/action/post call and stays on the collection page.
		assertNull(lastCall("game/action/post"));

		click(share);
		shareTo("Facebook", true);
		RewardSharePage reward = awaitPage(RewardSharePage.class);
		// A done share posts an action with type 1 and opens the reward page, which is left
		// unclaimed by pressing back.
		assertEquals("1", lastCall("game/action/post").param("type"));
		pressBack(dialog);
		assertSame(page, awaitPage(CollectionsDetailController.class));

		// the reward not claimed there waits in the inbox
		ConversationListPage chat = showTab(dialog, 3, ConversationListPage.class);
		click(chat.inboxLayout);
		final MsgBoxListPage inbox = awaitPage(MsgBoxListPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return inbox.listView.getChildCount() > 0 && findText(inbox.listView, "Claim") != null;
			}
		});
		// The inbox's first message is the same reward message that the reward page held.
		assertEquals(reward.rewardModel.msgId, ((MessageItem) ItemAdapter.from(inbox.listView).getItem(0).getData()).msgId);
		// The inbox lists the rewards as their name, x and value, separated by commas.
		assertNotNull(findText(inbox.listView, "Gold x5, Gems x2"));
		clickText(inbox.listView, "Claim");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(inbox.listView, "Claimed") != null;
			}
		});
		// Claiming from the inbox makes the single Lua call, so the reward went to the game once.
		assertEquals(1, lua.size());
	}

	/** The last call the stand-in received on that path, or null. */
	private SdkServer.Call lastCall(String path) {
		List<SdkServer.Call> calls = server.calls(path);
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}
}
