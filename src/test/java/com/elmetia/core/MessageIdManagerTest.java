/*
 * Feeds MessageIdManager.handleQueryResult three results in turn and checks the stored last
 * message id and badge bit 1 after each; every step depends on the state the previous one left.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.open.KTError;
import com.lanvotec.util.KTPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageIdManagerTest {

	@Test
	public void theNewestMessageIdIsKeptAndANewMessageSetsTheBadge() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
		MessageIdManager manager = MessageIdManager.getInstance();

		// A successful result with has_new 1 stores last_msg_id in KTPreferences under
		// kt_query_last_msgid and sets badge 1.
		manager.handleQueryResult(true, new JSONObject().put("has_new", 1).put("last_msg_id", "77"), null);
		assertEquals("77", KTPreferences.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", null));
		assertTrue(Badges.hasBadge(1));

		// A failed query leaves the badge as it was.
		manager.handleQueryResult(false, null, new KTError(500, "down"));
		assertTrue(Badges.hasBadge(1));

		// has_new 0 clears badge 1 even though the message id is unchanged.
		manager.handleQueryResult(true, new JSONObject().put("has_new", 0).put("last_msg_id", "77"), null);
		assertFalse(Badges.hasBadge(1));
	}
}
