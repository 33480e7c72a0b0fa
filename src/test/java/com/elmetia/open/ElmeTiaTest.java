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
import android.view.ViewGroup;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupDialog;
import com.elmetia.model.GameConfig;
import com.elmetia.sdk.R;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.BMGWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ElmeTiaTest {

	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		PanelController.dismissPanel();
		GameConfig.initialized = false;
		GameConfig.appName = null;
		server.stop();
	}

	/** Starts the game's activity, which starts the SDK, and waits for the game's configuration. */
	private Activity startGame() {
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		long end = System.currentTimeMillis() + 10000;
		while (!GameConfig.isInitialized() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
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
	public void theSdkStartsWithTheGameAndAStartWithoutServerUsesTheKeptConfiguration() {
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
	public void showElmeTiaOpensTheWindowAndDismissTheCloseButtonAndTheBackKeyCloseIt() {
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
}
