/*
 * Pushes a batch of notices into a fresh NoticeStack and checks the list it keeps and the Badges
 * flags it raises. It then checks that clear empties the list and drops one of those flags.
 */
package com.elmetia.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmetia.core.Badges;
import com.elmetia.model.JsonModel;
import com.elmetia.model.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NoticeStackTest {

	private static MessageItem notice(String id, int alertLevel) {
		MessageItem item = new MessageItem();
		item.msgId = id;
		item.alertLevel = alertLevel;
		return item;
	}

	@Test
	public void noticesRaiseTheirBadgesAndOpeningTheListClearsIt() {
		// Set to null so getInstance builds a new stack. The finally block drops it again and
		// clears both flags, so other tests start without them.
		NoticeStack.INSTANCE = null;
		try {
			ArrayList<JsonModel> batch = new ArrayList<JsonModel>();
			batch.add(notice("1", 1));
			batch.add(notice("2", 0));
			// Of the two notices, with levels 1 and 0, the stack keeps one, and both 64 and 128
			// end up set.
			NoticeStack.getInstance().push(batch);
			assertEquals(1, NoticeStack.getInstance().getNotices().size());
			assertTrue(Badges.hasBadge(64));
			assertTrue(Badges.hasBadge(128));

			NoticeStack.getInstance().clear(1);
			assertTrue(NoticeStack.getInstance().getNotices().isEmpty());
			assertFalse(Badges.hasBadge(64));
		} finally {
			NoticeStack.INSTANCE = null;
			Badges.setBadge(64 | 128, false);
		}
	}
}
