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
import android.view.ViewGroup;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupDialog;
import com.elmetia.model.GameConfig;
import com.elmetia.sdk.R;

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
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.init(activity, "key", "secret");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GameConfig.enabled = true;
		GameConfig.initialized = true;
	}

	@After
	public void tearDown() {
		PanelController.dismissPanel();
		GameConfig.initialized = false;
		server.stop();
	}

	@Test
	public void showOpensTheCommunityWindowWithItsTabsAndDismissClosesIt() {
		ElmeTia.show();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ElmeTia.isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PopupDialog);
		assertTrue(dialog.isShowing());
		// The frame's root view is the dialog's content, with one indicator per tab: hot, topics,
		// users, chat and the profile.
		assertSame(dialog, PanelController.getHostCallback());
		ViewGroup tabs = (ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
		assertEquals(5, tabs.getChildCount());

		ElmeTia.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ElmeTia.isShowing());
		assertFalse(dialog.isShowing());
		assertNull(PanelController.getHostCallback());
	}

	@Test
	public void showOpensNothingBeforeTheGameConfigurationIsLoaded() {
		GameConfig.initialized = false;
		ElmeTia.show();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ElmeTia.isShowing());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
