/*
 * Calls BMGFacebook.login with a Facebook profile set or unset, then checks what reaches Lua
 * through LuaCalls and which player id and name BMGFacebook reports. Each test idles the main
 * looper after login so that queued work runs before the asserts.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BMGFacebookTest {
	private LuaCalls lua;

	@Before
	public void setUp() {
		Robolectric.buildActivity(AppActivity.class).setup();
		lua = new LuaCalls();
	}

	@After
	public void tearDown() {
		lua.stop();
		// The current profile is static, so it is cleared here to keep a signed-in player out of
		// the next test.
		Profile.setCurrentProfile(null);
		DeviceInfo.purge();
	}

	@Test
	public void loginReachesLuaWithThePlayer() {
		Profile.setCurrentProfile(new Profile("1001", "Ann", "Ann Lee"));

		BMGFacebook.login(42);
		shadowOf(Looper.getMainLooper()).idle();

		// 42 is the Lua function id given to login; the value after the colon is empty, so the
		// call carries no data and the player is read through the getters.
		assertEquals("[42:]", lua.calls.toString());
		assertEquals("1001", BMGFacebook.getPlayerId());
		assertEquals("Ann Lee", BMGFacebook.getNickname());
	}

	@Test
	public void cancelledLoginLeavesThePlayerEmpty() {
		// No profile is set, so the login is expected to end with no player and no call to Lua.
		BMGFacebook.login(42);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(lua.calls.isEmpty());
		assertNull(BMGFacebook.getPlayerId());
		assertNull(BMGFacebook.getNickname());
	}
}
