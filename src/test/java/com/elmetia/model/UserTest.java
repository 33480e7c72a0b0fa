/*
 * Parses one full user JSON with User.parse and checks each field the pages read, including values
 * the parser changes: the nickname is trimmed, a gender of 4 comes back as 0, the last like date
 * is multiplied by 1000 and a negative influence score becomes 0. It then round-trips the user
 * through toJson and parse. Finally it reparses the user with fromJSON from a near-empty object,
 * to show that fields missing from the new JSON are reset rather than kept.
 */
package com.elmetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	@Test
	public void theServersUserFillsTheFieldsThePagesRead() throws Exception {
		JSONObject json = new JSONObject()
				.put("user_id", "7").put("user_token", "t7").put("nickname", "  Ann ").put("username", "ann")
				.put("email", "ann@example.com").put("email_active", 1).put("gender", 4).put("password", 1)
				.put("head_url", "http://127.0.0.1/h.jpg").put("phone_number", "13800000000").put("phone_regioncode", "86")
				.put("last_like_date", 1500).put("is_follow", 1).put("follower_count", 3)
				.put("friends", new JSONObject().put("count", 2))
				.put("sns_list", new JSONObject().put("facebook", "Ann F").put("twitter", ""))
				.put("influence", new JSONObject().put("score", 5))
				.put("influence_status", new JSONObject().put("rate", 60)
						.put("all", new JSONObject().put("score", -3).put("rank", 9))
						.put("today", new JSONObject().put("score", 4)))
				.put("like_content", new JSONObject().put("type", "reply").put("reply", new JSONObject()));
		User user = User.parse(json);

		assertEquals("7", user.userId);
		assertEquals("t7", user.userToken);
		assertEquals("Ann", user.nickname);
		assertEquals("ann", user.username);
		assertTrue(user.emailVerified);
		assertTrue(user.hasPassword());
		assertEquals(0, user.gender);
		assertEquals("http://127.0.0.1/h.jpg", user.avatar());
		// 1500 in the JSON becomes 1500000, a factor of 1000.
		assertEquals(1500000L, user.lastLikeTime);
		assertTrue(user.following);
		// Only is_follow is sent, so following is true while follower stays false.
		assertFalse(user.follower);
		assertEquals(3, user.followerCount);
		assertEquals(2, user.friendCount);
		// The twitter entry is empty, so only facebook counts and snsCount is 1.
		assertEquals(1, user.snsCount);
		assertEquals("Ann F", user.snsList.get("facebook"));
		assertEquals(60, user.influenceRate);
		// The all score of -3 comes back as 0, while its rank of 9 is kept.
		assertEquals(0, user.influence.score);
		assertEquals(9, user.influence.rank);
		assertEquals(4, user.influenceToday.score);
		assertEquals("reply", user.likeContent.type);

		// toJson keeps the token, the phone region code and the SNS list, so parsing it gives them
		// back.
		User kept = User.parse(user.toJson());
		assertEquals("t7", kept.userToken);
		assertEquals("86", kept.phoneRegionCode);
		assertEquals("Ann F", kept.snsList.get("facebook"));
		// A reparse drops what the new JSON lacks, and a bindable email stays unverified.
		kept.fromJSON(new JSONObject().put("user_id", "7").put("email_active", 0), null);
		assertEquals(0, kept.snsCount);
		assertFalse(kept.emailVerified);
		assertTrue(kept.emailBindable);
	}
}
