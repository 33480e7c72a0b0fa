/*
 * Drives the SDK as the game does, through GameWindow's helpers, against an SdkServer started for
 * each test. It starts the activity, opens and closes the window, switches tabs and receives a
 * chat message. setUp and tearDown put the shared static state back, so the tests do not depend on
 * each other's order. tearDown releases the second chat socket before GameWindow.reset and stops
 * the server last, so the work reset waits for can still reach it.
 */
package com.elmetia.open;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.chat.net.ChatConnection;
import com.elmetia.chat.ui.ConversationListPage;
import com.elmetia.chat.websocket.ConnectionListener;
import com.elmetia.chat.websocket.WebSocketClient;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.SearchTabPage;
import com.elmetia.friends2.FriendsLoginPage;
import com.elmetia.hot.HotPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CommunityTopicListPage;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.BMGWrapper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ElmeTiaTest {

	private SdkServer server;
	/** The other player, on the stand-in's chat socket. */
	private WebSocketClient other;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// Each test starts with no click on record and badge 2048 cleared.
		ClickListener.globalLastClickTime = 0;
		Badges.setBadge(2048, false);
	}

	@After
	public void tearDown() {
		// Set only by the chat test, and closed before the reset logs the player out of the chat.
		if (other != null) {
			other.release();
		}
		GameWindow.reset();
		server.stop();
	}

	@Test
	public void theSdkStartsWithTheGameAndAStartWithoutServerUsesTheKeptConfiguration() throws Exception {
		Activity activity = startGame();
		assertTrue(GameConfig.isInitialized());
		assertTrue(ElmeTia.isEnabled());
		assertSame(activity, AppContext.getContext());
		assertEquals(activity.getString(com.benmangguo.battleship.R.string.elmetia_app_key), AppContext.getAppKey());
		assertEquals("Battleship", GameConfig.appName);
		assertEquals(3, GameConfig.topicCategories.size());
		// the configuration asked for with the game's key (the analytics' calls may follow it)
		assertEquals(AppContext.getAppKey(), server.calls().get(0).param("app_key"));
		assertEquals("game/config", server.calls().get(0).path);

		// With the server gone and the loaded configuration cleared, a new activity still ends up
		// initialized with the same app name, so that name comes from the configuration the first
		// start kept.
		server.stop();
		GameConfig.initialized = false;
		GameConfig.appName = null;
		Robolectric.buildActivity(AppActivity.class).setup();
		assertTrue(GameConfig.isInitialized());
		assertEquals("Battleship", GameConfig.appName);
	}

	@Test
	public void showElmeTiaOpensTheWindowAndDismissTheCloseButtonAndTheBackKeyCloseIt() throws Exception {
		startGame();
		Dialog dialog = open();
		// While the window is shown, the dialog is the panel's host, and dismissing it clears the
		// host.
		assertSame(dialog, PanelController.getHostCallback());
		ViewGroup tabs = (ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
		assertEquals(5, tabs.getChildCount());
		// the hot tab (hot, topics, users, chat, profile)
		assertTrue(tabs.getChildAt(0).isSelected());

		// The dismissal takes effect once the main looper runs, so the asserts come after the
		// idle.
		BMGWrapper.dismissElmeTia();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ElmeTia.isShowing());
		assertFalse(dialog.isShowing());
		assertNull(PanelController.getHostCallback());

		dialog = open();
		dialog.findViewById(R.id.kt_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ElmeTia.isShowing());
		assertFalse(dialog.isShowing());

		dialog = open();
		pressBack(dialog);
		assertFalse(ElmeTia.isShowing());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aTabShowsOnlyItsStartPageAndBackFromItClosesTheWindow() throws Exception {
		startGame();
		Dialog dialog = open();
		// Tab 1 starts on the topic list, and the title bar's search button pushes a second page
		// onto the same container.
		CommunityTopicListPage topics = showTab(dialog, 1, CommunityTopicListPage.class);
		ViewGroup buttons = (ViewGroup) topics.getTitleBar().findViewById(R.id.lanvotec_title_addbutton);
		// the title bar's search button
		click(buttons.getChildAt(1));
		awaitPage(SearchTabPage.class);
		assertEquals(2, PanelController.getCurrentContainer().getPageCount());

		// Two rounds, so leaving and coming back is checked again on the page rebuilt in the first
		// round. The other tab's start page replaces the whole stack and destroys the old topic
		// page, and coming back shows a new topic page on its own.
		for (int round = 0; round < 2; round++) {
			showTab(dialog, 3, ConversationListPage.class);
			assertEquals(1, PanelController.getCurrentContainer().getPageCount());
			assertTrue(topics.isDestroyed());
			topics = showTab(dialog, 1, CommunityTopicListPage.class);
			assertEquals(1, PanelController.getCurrentContainer().getPageCount());
		}
		// Back from a tab's only page closes the whole window.
		pressBack(dialog);
		assertFalse(ElmeTia.isShowing());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void showOpensNothingBeforeTheGameConfigurationIsLoaded() {
		// Stopped before the activity starts, so the configuration never loads.
		server.stop();
		Robolectric.buildActivity(AppActivity.class).setup();
		ElmeTia.show();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ElmeTia.isShowing());
		// No dialog was created at all, not just one left hidden.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void eachTabShowsItsFirstPageAndTheChatTabsBadgeShowsAnUnreadMessage() throws Exception {
		startGame();
		Dialog dialog = open();
		showTab(dialog, 1, CommunityTopicListPage.class);
		showTab(dialog, 2, FriendsLoginPage.class);
		showTab(dialog, 3, ConversationListPage.class);
		showTab(dialog, 4, LoginLandingPage.class);
		// The hot tab is shown last, after a round of the others, and its categories come from its
		// own answer, so the test waits for them.
		final HotPage hot = (HotPage) showTab(dialog, 0, HotPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hot.categories.size() > 0;
			}
		});
		// the game's topic categories, from the hot page's answer
		assertEquals(GameConfig.topicCategories.size(), hot.categories.size());
		assertEquals(View.VISIBLE, hot.getRootView().findViewById(R.id.lanvotec_hot_categories_layout).getVisibility());

		// Two players: ann is the one logged in, and bo sends from the second socket.
		User bo = register("bo");
		LoginManager.loginUser = register("ann");
		final View chatBadge = ((ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview))
				.getChildAt(3).findViewById(R.id.kt_newmsg);
		// No unread message yet, so the chat tab's badge is hidden.
		assertEquals(View.GONE, chatBadge.getVisibility());
		// the chat tab logs the player in to the chat
		showTab(dialog, 3, ConversationListPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ChatConnection.loggedIn;
			}
		});
		// waitFor returns even when its time runs out, so this assert is what fails a test whose
		// condition never held.
		assertTrue(ChatConnection.loggedIn);
		other = new WebSocketClient();
		// The listener ignores everything, since this socket is only used to send.
		other.connect(server.chat().address(), new ConnectionListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onMessage(String text) {
			}

			@Override
			public void onClose(String reason) {
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return other.isOpen();
			}
		});
		// Logs in as bo with the token that registration returned, then sends ann a type 1 message
		// with the text "hi".
		other.send(new JSONObject().put("cmd", "login").put("uid", bo.userId).put("token", bo.userToken).toString());
		other.send(new JSONObject().put("cmd", "msg").put("to_uid", LoginManager.loginUser.userId).put("type", 1)
				.put("msg", "hi").toString());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chatBadge.getVisibility() == View.VISIBLE;
			}
		});
		// The badge shows even though the chat tab is the one selected.
		assertEquals(View.VISIBLE, chatBadge.getVisibility());
	}
}
