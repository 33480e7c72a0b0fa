package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.net.ChatConnection;
import com.elmetia.chat.ui.ConversationListPage;
import com.elmetia.chat.websocket.ConnectionListener;
import com.elmetia.chat.websocket.WebSocketClient;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupDialog;
import com.elmetia.friends2.FriendsLoginPage;
import com.elmetia.hot.HotPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CommunityTopicListPage;
import com.elmetia.widget.OriginController;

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

import java.time.Duration;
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
		ClickListener.globalLastClickTime = 0;
		Badges.setBadge(2048, false);
	}

	@After
	public void tearDown() {
		PanelController.dismissPanel();
		if (other != null) {
			other.release();
		}
		KTChat.logout(false);
		if (KTChat.database != null) {
			KTChat.database.close();
		}
		KTChat.database = null;
		LoginManager.loginUser = null;
		Badges.setBadge(2048, false);
		GameConfig.initialized = false;
		GameConfig.appName = null;
		server.stop();
	}

	/** Starts the game's activity, which starts the SDK, and waits for the game's configuration. */
	private Activity startGame() throws Exception {
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GameConfig.isInitialized();
			}
		});
		return activity;
	}

	private static Dialog open() {
		BMGWrapper.showElmeTia();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ElmeTia.isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PopupDialog);
		assertTrue(dialog.isShowing());
		return dialog;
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
		assertEquals(AppContext.getAppKey(), server.calls().get(server.calls().size() - 1).param("app_key"));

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
		assertSame(dialog, PanelController.getHostCallback());
		ViewGroup tabs = (ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
		assertEquals(5, tabs.getChildCount());
		// the hot tab (hot, topics, users, chat, profile)
		assertTrue(tabs.getChildAt(0).isSelected());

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
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ElmeTia.isShowing());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void showOpensNothingBeforeTheGameConfigurationIsLoaded() {
		server.stop();
		Robolectric.buildActivity(AppActivity.class).setup();
		ElmeTia.show();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ElmeTia.isShowing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Idles the main looper until the condition holds, for at most 10 seconds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the tab's indicator, a second after the last click, and returns the page shown then. */
	private static Object showTab(Dialog dialog, int index, final Class<?> firstPage) throws Exception {
		ViewGroup tabs = (ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tabs.getChildAt(index).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return firstPage.isInstance(PanelController.getCurrentContainer().getCurrentPage());
			}
		});
		for (int i = 0; i < tabs.getChildCount(); i++) {
			assertEquals(i == index, tabs.getChildAt(i).isSelected());
		}
		OriginController page = PanelController.getCurrentContainer().getCurrentPage();
		assertTrue(String.valueOf(page), firstPage.isInstance(page));
		return page;
	}

	private static User register(String name) {
		Outcome registered = new Outcome();
		AccountApi.registerByNickname(name, "secret1", registered);
		return (User) registered.ok();
	}

	@Test
	public void eachTabShowsItsFirstPageAndTheChatTabsBadgeShowsAnUnreadMessage() throws Exception {
		startGame();
		Dialog dialog = open();
		showTab(dialog, 1, CommunityTopicListPage.class);
		showTab(dialog, 2, FriendsLoginPage.class);
		showTab(dialog, 3, ConversationListPage.class);
		showTab(dialog, 4, LoginLandingPage.class);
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

		User bo = register("bo");
		LoginManager.loginUser = register("ann");
		final View chatBadge = ((ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview))
				.getChildAt(3).findViewById(R.id.kt_newmsg);
		assertEquals(View.GONE, chatBadge.getVisibility());
		// the chat tab logs the player in to the chat
		showTab(dialog, 3, ConversationListPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ChatConnection.loggedIn;
			}
		});
		assertTrue(ChatConnection.loggedIn);
		other = new WebSocketClient();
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
		other.send(new JSONObject().put("cmd", "login").put("uid", bo.userId).put("token", bo.userToken).toString());
		other.send(new JSONObject().put("cmd", "msg").put("to_uid", LoginManager.loginUser.userId).put("type", 1)
				.put("msg", "hi").toString());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chatBadge.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, chatBadge.getVisibility());
	}
}
