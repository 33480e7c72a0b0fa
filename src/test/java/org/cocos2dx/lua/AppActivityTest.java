/*
 * Checks the first start of the game: building AppActivity through Robolectric must register it as
 * the game activity, mark it visible, and fill DeviceInfo, DataUtils and DeviceUuidFactory from
 * the package and the device.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@After
	public void tearDown() {
		// DeviceInfo keeps static state that the activity fills, so it is purged after each test
		// to keep one test's values out of the next.
		DeviceInfo.purge();
	}

	@Test
	public void gameStartsWithDeviceInfoAndSettings() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

		assertEquals(activity, AppActivity.gameActivity);
		assertTrue(AppActivity.isVisible);
		assertEquals("1.0", DeviceInfo.getVersionName());
		assertEquals(1, DeviceInfo.getVersionCode());
		assertEquals("com.benmangguo.battleship", DeviceInfo.getPackageName());
		assertEquals("Battleship", DeviceInfo.getAppName());
		assertTrue(DeviceInfo.getScreenWidth() > 0 && DeviceInfo.getScreenHeight() > 0);
		assertEquals(Locale.getDefault().getLanguage(), DeviceInfo.getLanguage());
		assertNotNull(DataUtils.getSharedPreferences());
		// Each Robolectric test starts with empty app data, so this start is expected to count as
		// the first install.
		assertTrue(DataUtils.isFirstInstall());
		assertNotNull(DeviceUuidFactory.uuid);
	}
}
