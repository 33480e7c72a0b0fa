/*
 * Drives the message box through the SDK's own screens: each test starts the game, seeds messages,
 * topics or rewards on an SdkServer, opens the dialog and clicks as a player would. The inbox is
 * reached from the chat tab's message box row, and the replies lists from rows on the me tab. The
 * inbox and replies helpers wait until the adapter holds the expected rows and the ListView has
 * built them, so getChildAt can be indexed. Server calls are checked through lastCall, and rewards
 * through a Lua bridge listener that records every global Lua call.
 */
package com.elmetia.msgbox;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.idle;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.scroll;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.chat.ui.ConversationListPage;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.api.ActionApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ActionResult;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.profile.settings.ProfileController;
import com.elmetia.reward.RewardClaimer;
import com.elmetia.profile.settings.UserInfoEditController;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CollectionsDetailController;
import com.elmetia.social.action.ReplyPage;
import com.elmetia.social.action.SubReplyPage;
import com.elmetia.social.action.TopicPage;
import com.elmetia.social.action.TopicPageTest;
import com.elmetia.topic.TopicApi;

import com.lanvotec.notification.NotificationCenter;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.BMGWrapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CoreEndpoints;
import standin.SdkServer;
import standin.Topics;

@RunWith(RobolectricTestRunner.class)
public class MsgBoxListPageTest {
	private SdkServer server;
	/**
	 * Stays null unless the reward test sets it.
	 */
	private Cocos2dxLuaJavaBridge.LuaListener bridge;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		Cocos2dxLuaJavaBridge.removeListener(bridge);
		GameWindow.reset();
		// a claim waiting for the player's binding
		NotificationCenter.removeObserver(RewardClaimer.profileObserver);
		server.stop();
	}

	/** Puts a message in the player's message box on the stand-in; returns its id. */
	private String message(User player, String type, String title, String clickValue) throws Exception {
		// Each message's content is About plus its title, which the tests read back from the rows
		// and from the chat tab.
		return Topics.of(server).addMessage(player.userId, new JSONObject().put("type", type).put("title", title)
				.put("content", "About " + title).put("click_value", clickValue));
	}

	/** Opens the inbox from the chat tab's message box row and waits for its rows. */
	private static MsgBoxListPage inbox(Dialog dialog, final int rows) throws Exception {
		// Tab 3 of the dialog is the chat tab with the inbox row.
		final ConversationListPage chat = showTab(dialog, 3, ConversationListPage.class);
		click(chat.inboxLayout);
		final MsgBoxListPage page = awaitPage(MsgBoxListPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both counts are needed: the adapter can hold the rows before the ListView has
				// built the child views that getChildAt returns.
				return ItemAdapter.from(page.listView) != null && ItemAdapter.from(page.listView).getCount() == rows
						&& page.listView.getChildCount() >= rows;
			}
		});
		assertEquals(rows, ItemAdapter.from(page.listView).getCount());
		return page;
	}

	@Test
	public void theChatTabsInboxRowShowsTheNewestMessageAndOpensEveryMessageNewestFirst() throws Exception {
		startGame();
		User ann = register("ann");
		String welcome = message(ann, "notification", "Welcome", "");
		String maintenance = message(ann, "notification", "Maintenance", "");
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		final ConversationListPage chat = showTab(dialog, 3, ConversationListPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the newest message and the dot come from two answers, in either order
				return "Maintenance".equals(chat.inboxTitle.getText().toString()) && chat.inboxTitle.isShown()
						&& chat.getRootView().findViewById(R.id.kt_newmsg).getVisibility() == View.VISIBLE;
			}
		});
		// The row shows the newest message's content as well as its title.
		assertEquals("About Maintenance", chat.inboxLastMsg.getText().toString());
		assertEquals(View.VISIBLE, chat.getRootView().findViewById(R.id.kt_newmsg).getVisibility());

		MsgBoxListPage page = inbox(dialog, 2);
		ListView list = page.listView;
		// Rows come newest first, and Maintenance was added after Welcome.
		assertEquals("Maintenance", ((TextView) list.getChildAt(0).findViewById(R.id.kt_item_title)).getText().toString());
		assertEquals("Welcome", ((TextView) list.getChildAt(1).findViewById(R.id.kt_item_title)).getText().toString());
		// a notification without a link has no button
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.kt_action).getVisibility());
		assertNotNull(findText(list, "About Welcome"));
		// both reported read
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lastCall("message/box/read") != null;
			}
		});
		// The ids are sent newest first, joined with a leading comma: with Maintenance as 12 and
		// Welcome as 11, the parameter is ,12,11.
		assertEquals("," + maintenance + "," + welcome, lastCall("message/box/read").param("msg_ids"));
	}

	@Test
	public void aMessagesGoButtonOpensItsTopicOrCollectionAndOneWithoutTargetOpensNothing() throws Exception {
		startGame();
		User bo = register("bo");
		LoginManager.loginUser = bo;
		Outcome created = new Outcome();
		// bo creates the topic, so the messages below point at a topic another player wrote.
		TopicApi.createTopic("Convoy tactics", "Stay close", 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		long topic = ((JSONObject) created.ok()).getLong("topic_id");
		String collection = Topics.of(server).addCollection("Best of May", "Picked", GameWindow.jpeg(0xff00ff00, 60, 40), topic);
		User ann = register("ann");
		message(ann, "gotopic", "Hot topic", String.valueOf(topic));
		String collectionMessage = message(ann, "gocollection", "New collection", collection);
		// An empty click value leaves this gotopic message with no target.
		message(ann, "gotopic", "Removed topic", "");
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		// Newest first, the rows are the removed topic, the collection and the hot topic.
		MsgBoxListPage page = inbox(dialog, 3);

		// the topic-less one first (the newest): its Go stays on the inbox
		click(page.listView.getChildAt(0).findViewById(R.id.kt_action));
		assertSame(page, currentPage());

		// The oldest row, index 2, is the hot topic.
		click(page.listView.getChildAt(2).findViewById(R.id.kt_action));
		TopicPage topicPage = awaitPage(TopicPage.class);
		assertEquals(topic, topicPage.topic.topicId);
		pressBack(dialog);
		// Back returns to the same inbox instance, so the row indexes still hold.
		assertSame(page, awaitPage(MsgBoxListPage.class));

		click(page.listView.getChildAt(1).findViewById(R.id.kt_action));
		CollectionsDetailController collectionPage = awaitPage(CollectionsDetailController.class);
		assertEquals(collection, collectionPage.collection.collectionId);
		final String clicked = collectionMessage;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The click is reported asynchronously, so the test waits until the newest
				// message/box/click call names the collection message.
				return clicked.equals(lastCall("message/box/click").param("msg_id"));
			}
		});
		assertEquals(collectionMessage, lastCall("message/box/click").param("msg_id"));
	}

	@Test
	public void aRewardMessagesClaimHandsTheRewardToTheGameOnceAndStaysClaimed() throws Exception {
		final List<String> lua = new ArrayList<String>();
		// Only global calls are recorded; calls by function id are ignored here.
		bridge = new Cocos2dxLuaJavaBridge.LuaListener() {
			@Override
			public void onLuaCall(int luaFunctionId, String value) {
			}

			@Override
			public void onLuaGlobalCall(String luaFunctionName, String value) {
				lua.add(luaFunctionName + " " + value);
			}
		};
		Cocos2dxLuaJavaBridge.addListener(bridge);
		startGame();
		Outcome registered = new Outcome();
		// Registering by email gives ann a bound email, which the claim flow needs, as the bo test
		// below shows.
		AccountApi.registerByEmail("ann@example.com", "secret1", registered);
		User ann = (User) registered.ok();
		// two rewards, newest first, signed by the stand-in with the secret of the game it knows
		String[] msgIds = { rewardFor(ann, "78"), rewardFor(ann, "77") };
		Dialog dialog = open();
		MsgBoxListPage page = inbox(dialog, 2);
		for (int i = 0; i < 2; i++) {
			// 1 - i clicks the older reward first: row 1 holds the one for 78, made first, so the
			// i-th Lua call must match msgIds[i].
			final TextView claim = (TextView) page.listView.getChildAt(1 - i).findViewById(R.id.kt_action);
			assertEquals("Claim", claim.getText().toString());
			click(claim);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return "Claimed".equals(claim.getText().toString());
				}
			});
			assertFalse(claim.isEnabled());
			assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reward claimed."));
			// Each claim adds exactly one onCommunityReward call, and the value after its name is
			// the reward JSON.
			JSONObject reward = new JSONObject(lua.get(i).substring("onCommunityReward ".length()));
			assertEquals(i + 1, lua.size());
			assertEquals(msgIds[i], reward.getString("msg_id"));
			assertEquals(ann.userId, reward.getString("kt_user_id"));
			// Item 1 is Gems with a value of 2, as rewardFor sets up.
			assertEquals(2, reward.getJSONArray("items").getJSONObject(1).getInt("value"));
		}
		// The row's summary joins each item's name with x and its value: 5 Gold and 2 Gems give
		// this text.
		assertNotNull(findText(page.listView, "Gold x5, Gems x2"));

		// the inbox opened again shows them claimed, from the stand-in
		BMGWrapper.dismissElmeTia();
		// Idling lets the dismissal finish before the dialog is opened again.
		idle();
		page = inbox(open(), 2);
		for (int i = 0; i < 2; i++) {
			TextView button = (TextView) page.listView.getChildAt(i).findViewById(R.id.kt_action);
			// The claimed state now comes from the server's answer, not from the buttons clicked
			// before.
			assertEquals("Claimed", button.getText().toString());
			assertFalse(button.isEnabled());
		}
	}

	@Test
	public void aPlayerWithoutABoundEmailIsAskedToBindOneBeforeAClaim() throws Exception {
		startGame();
		// bo comes from register rather than registerByEmail; the claim below must open the
		// binding page and send no game/reward/claim call.
		rewardFor(register("bo"), "77");
		MsgBoxListPage page = inbox(open(), 1);
		click(page.listView.getChildAt(0).findViewById(R.id.kt_action));
		awaitPage(UserInfoEditController.class);
		assertNull(lastCall("game/reward/claim"));
	}

	@Test
	public void theMeTabListsTheRepliesToThePlayerAndThoseThePlayerSent() throws Exception {
		startGame();
		User bo = register("bo");
		LoginManager.loginUser = bo;
		Outcome created = new Outcome();
		TopicApi.createTopic("Convoy tactics", "Stay close", 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		long topic = ((JSONObject) created.ok()).getLong("topic_id");
		User ann = register("ann");
		// cy replies to bo's topic, and the answer Indeed below is made to cy's reply.
		long agreed = TopicPageTest.reply(register("cy"), topic, "Agreed", TopicPageTest.photos());
		TopicPageTest.reply(ann, topic, "Well played", TopicPageTest.photos());
		Outcome answered = new Outcome();
		TopicApi.createReplyAnswer(agreed, "Indeed", 0, answered);
		answered.ok();
		// bo, the topic's author, sees both replies under Replies to me.
		LoginManager.loginUser = bo;
		Dialog dialog = open();
		ListView list = replies(dialog, "Replies to me", 2);
		assertNotNull(findText(list, "Well played"));
		assertNotNull(findText(list, "Agreed"));

		BMGWrapper.dismissElmeTia();
		idle();
		LoginManager.loginUser = ann;
		// the row counts the player's replies; her reply and her answer open their threads with the photos
		dialog = open();
		list = replies(dialog, "Replies 1", 2);
		click(TopicPageTest.row(list, "Well played"));
		TopicPageTest.showsPhotos(awaitPage(SubReplyPage.class).headerView);
		pressBack(dialog);
		click(TopicPageTest.row(awaitPage(ReplyPage.class).listView, "Indeed"));
		// This SubReplyPage is the one in profile.settings, a different class from the
		// social.action one opened above, hence the full name.
		final com.elmetia.profile.settings.SubReplyPage answer = awaitPage(com.elmetia.profile.settings.SubReplyPage.class);
		// its head is built once the thread has loaded
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer.headerView != null;
			}
		});
		TopicPageTest.showsPhotos(answer.headerView);
	}

	/** Opens the me tab's list of that name and waits for its rows. */
	private static ListView replies(Dialog dialog, final String name, final int rows) throws Exception {
		// Tab 4 of the dialog is the me tab.
		final ProfileController me = showTab(dialog, 4, ProfileController.class);
		// scrolled down to the row
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scrolls one position at a time until the row's text is found or every position
				// is tried; each waitFor poll runs the scan again.
				for (int i = 0; findText(me.listView, name) == null && i < me.listView.getCount(); i++) {
					scroll(me.listView, i);
				}
				return findText(me.listView, name) != null;
			}
		});
		click(TopicPageTest.row(me.listView, name));
		final ReplyPage page = awaitPage(ReplyPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(page.listView) != null && ItemAdapter.from(page.listView).getCount() == rows
						&& page.listView.getChildCount() >= rows;
			}
		});
		assertEquals(rows, ItemAdapter.from(page.listView).getCount());
		return page.listView;
	}

	/**
	 * The player earns a share reward through the SDK's action API (a campaign on a topic the
	 * player shares); returns its message's id.
	 */
	private static String rewardFor(User player, String topic) throws Exception {
		// Sets up a campaign for 0 and this topic that grants 5 Gold and 2 Gems, the items the
		// claim test reads back.
		CoreEndpoints.current().campaign(0, topic, new JSONArray().put(new JSONObject().put("type_id", 1).put("value", 5).put("name", "Gold"))
				.put(new JSONObject().put("type_id", 2).put("value", 2).put("name", "Gems")));
		LoginManager.loginUser = player;
		Outcome shared = new Outcome();
		// The action is posted for player, since loginUser was set just before, and the returned
		// ActionResult's msgId names the reward message.
		ActionApi.postAction(0, topic, null, shared);
		return ((ActionResult) shared.ok()).msgId;
	}

	/** The last call the stand-in received on that path, or null. */
	private SdkServer.Call lastCall(String path) {
		List<SdkServer.Call> calls = server.calls(path);
		// Null when nothing arrived on the path, which the binding test uses to prove that no
		// claim was sent.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}
}
