/*
 * Starts the service through Robolectric, calls onTokenRefresh, and checks that the service's log
 * tag holds the line "Refreshed token: " followed by the token that FirebaseInstanceId returns.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GFFirebaseInstanceIDServiceTest {

	@Test
	public void tokenRefreshReadsTheToken() {
		Robolectric.setupService(GFFirebaseInstanceIDService.class).onTokenRefresh();

		String token = FirebaseInstanceId.getInstance().getToken();
		boolean logged = false;
		// Any entry under the tag may match, and the flag is OR-ed, so other entries or their
		// order do not matter.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GFFirebaseInstanceIDService")) {
			logged |= item.msg.equals("Refreshed token: " + token);
		}
		assertTrue(logged);
	}
}
