/*
 * Exercises KTChat's sending, receiving, storage and conversation counts against the SdkServer's
 * chat socket, with no UI. setUp logs in user 7, starts KTChat and waits for its login
 * notification. It then connects a bare WebSocketClient as user 9, whose received JSON lands in
 * otherHeard. Notifications from NotificationCenter are collected by observer into posted, and
 * waitFor takes them out one at a time while idling the main looper. tearDown undoes the static
 * state: the observer, the other socket, KTChat's login and database, and the login user.
 */
package com.elmetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.chat.net.ChatConnection;
import com.elmetia.chat.websocket.ConnectionListener;
import com.elmetia.chat.websocket.WebSocketClient;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class KTChatTest {
	private SdkServer server;
	/**
	 * Filled by observer; waitFor removes each entry it matches, so a second wait for the same
	 * name needs a second notification.
	 */
	private final List<Notification> posted = new ArrayList<Notification>();
	private final Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			posted.add((Notification) data);
		}
	};
	/** The other player (id 9), on the stand-in's socket. */
	private WebSocketClient other;
	private final List<JSONObject> otherHeard = new ArrayList<JSONObject>();

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
		// Only these five names are observed; any other notification never reaches posted.
		for (String name : new String[]{"kt.chat.message.send.success", "kt.chat.message.receive_success",
				"kt.chat.recevier.stranger.message", "kt.chat.messages.load.success", "kt.chat.user.login.success"}) {
			NotificationCenter.addObserver(observer, name);
		}
		User me = new User();
		me.userId = "7";
		me.userToken = "token7";
		LoginManager.loginUser = me;
		KTChat.init();
		// User 9 connects only after KTChat's login succeeded, so user 7 is online by the time 9
		// sends.
		waitFor("kt.chat.user.login.success");
		other = connect("9");
	}

	@After
	public void tearDown() {
		NotificationCenter.removeObserver(observer);
		other.release();
		KTChat.logout(false);
		// The static database reference is cleared so the next test does not start with this
		// one's.
		KTChat.database = null;
		LoginManager.loginUser = null;
		server.stop();
	}

	private WebSocketClient connect(String uid) throws Exception {
		WebSocketClient client = new WebSocketClient();
		client.connect(server.chat().address(), new ConnectionListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onMessage(String text) {
				try {
					otherHeard.add(new JSONObject(text));
				} catch (Exception e) {
					throw new AssertionError(text);
				}
			}

			@Override
			public void onClose(String reason) {
			}
		});
		// Allows up to 200 × 25 ms = 5 s for the socket to open; if it doesn't, the login is still
		// sent and the test fails later.
		for (int i = 0; i < 200 && !client.isOpen(); i++) {
			Thread.sleep(25);
		}
		// The token is built as token plus uid, the same pattern as user 7's token7.
		client.send(new JSONObject().put("cmd", "login").put("uid", uid).put("token", "token" + uid).toString());
		return client;
	}

	/** Waits for the next notification of that name and returns it. */
	private Notification waitFor(String name) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			// Queued main-looper work runs each round so notifications posted there reach the
			// observer before posted is scanned.
			shadowOf(Looper.getMainLooper()).idle();
			for (Notification n : posted) {
				if (n.matchesName(name)) {
					// Removing inside the for-each is harmless because the method returns at once,
					// without another iteration.
					posted.remove(n);
					return n;
				}
			}
			Thread.sleep(25);
		}
		// After 200 rounds of 25 ms (about 5 s) the test fails with the missing name.
		fail("no " + name);
		return null;
	}

	private void otherSends(String text) throws Exception {
		// A type 1 message from 9 to user 7, the player logged in by setUp.
		other.send(new JSONObject().put("cmd", "msg").put("to_uid", 7).put("type", 1).put("msg", text).toString());
	}

	private JSONObject otherReceived() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (JSONObject heard : otherHeard) {
				// The first msg_rec is returned but not removed, so a second call would return the
				// same one.
				if ("msg_rec".equals(heard.optString("cmd"))) {
					return heard;
				}
			}
			Thread.sleep(25);
		}
		fail("nothing delivered");
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<KTChatMessage> history(String userId) throws InterruptedException {
		// The page's result arrives as the obj of a load.success notification, which waitFor takes
		// from posted.
		KTChat.loadNextPage(userId, null);
		return (List<KTChatMessage>) waitFor("kt.chat.messages.load.success").obj;
	}

	@Test
	public void sentMessageReachesTheServerAndTheAnswerIsStored() throws Exception {
		KTChatMessage sent = new KTChatMessage();
		sent.type = 1;
		sent.mText = "hi";
		sent.mSenderId = 7;
		sent.mReceiverId = 9;
		sent.mTargetType = 1;
		// Status 3 before the send; the success notification leaves it at 4, and received unread
		// messages are stored with 1, as asserted below.
		sent.status = 3;
		sent.time = System.currentTimeMillis();
		// The message is registered under conversation 9 before it is sent, which makes 9 a
		// conversation rather than a stranger.
		KTChat.onNewInstantMessage("9", sent);
		KTChat.sendMessage(sent);

		assertEquals(sent, waitFor("kt.chat.message.send.success").obj);
		assertEquals(4, sent.status);
		assertNotNull(sent.messageId);
		JSONObject rec = otherReceived();
		assertEquals("7", rec.getString("from_uid"));
		assertEquals("hi", rec.getString("msg"));

		otherSends("hello");
		KTChatMessage received = (KTChatMessage) waitFor("kt.chat.message.receive_success").obj;
		assertEquals(9, received.mSenderId);
		assertEquals("hello", received.mText);

		// both are in the database, oldest first, and the conversation shows the unread answer
		List<KTChatMessage> stored = history("9");
		// Two rows, oldest first: the sent hi with status 4 and the server's messageId, then hello
		// with status 1.
		assertEquals(2, stored.size());
		assertEquals("hi", stored.get(0).mText);
		assertEquals(4, stored.get(0).status);
		assertEquals(sent.messageId, stored.get(0).messageId);
		assertEquals("hello", stored.get(1).mText);
		assertEquals(1, stored.get(1).status);
		List<ConversationRef> conversations = MessageHelper.getConversations();
		assertEquals(1, conversations.size());
		assertEquals("9", conversations.get(0).conversationId);
		assertEquals("hello", conversations.get(0).lastMessageText);
		// One unread, because no chat with 9 was made active.
		assertEquals(1, conversations.get(0).unreadCount);
	}

	@Test
	public void conversationsUnreadCountsAndDeletion() throws Exception {
		// someone the player never wrote to is a stranger: not in the conversation list
		otherSends("first");
		// User 9 writes before 7 ever has, so the message is flagged isStranger and counted only
		// on latestStranger.
		assertTrue(((KTChatMessage) waitFor("kt.chat.recevier.stranger.message").obj).isStranger);
		assertTrue(MessageHelper.getConversations().isEmpty());
		assertEquals(1, MessageHelper.latestStranger.unreadCount);
		// After resetStrangerState, the next getConversations reports the stranger count as 0.
		MessageHelper.resetStrangerState();
		MessageHelper.getConversations();
		assertEquals(0, MessageHelper.latestStranger.unreadCount);

		// once the player answers, the user has a conversation; its unread count grows with each
		// message and the opened chat reads them
		KTChatMessage answer = new KTChatMessage();
		answer.type = 1;
		answer.mText = "who?";
		answer.mSenderId = 7;
		answer.mReceiverId = 9;
		answer.status = 3;
		KTChat.onNewInstantMessage("9", answer);
		KTChat.sendMessage(answer);
		waitFor("kt.chat.message.send.success");
		otherSends("me");
		waitFor("kt.chat.message.receive_success");
		otherSends("again");
		KTChatMessage last = (KTChatMessage) waitFor("kt.chat.message.receive_success").obj;
		assertFalse(last.isStranger);
		ConversationRef conversation = MessageHelper.getConversations().get(0);
		// The two messages received after the answer are unread; the sent answer is not counted.
		assertEquals(2, conversation.unreadCount);
		assertEquals("again", conversation.lastMessageText);
		// With 9 as the active chat, the next getConversations reads the unread count as 0.
		MessageHelper.setActiveChatId("9");
		assertEquals(0, MessageHelper.getConversations().get(0).unreadCount);

		// a deleted message leaves the history and the conversation shows the one before it
		KTChat.deleteMessage(last, false);
		assertEquals("me", MessageHelper.getConversations().get(0).lastMessageText);
		// Three remain for 9: the stranger's first, who? and me.
		assertEquals(3, history("9").size());

		// a deleted conversation leaves the list and its messages the history
		KTChat.deleteConversation(conversation);
		assertTrue(MessageHelper.getConversations().isEmpty());
		assertTrue(history("9").isEmpty());
		// Nothing is left stored once the only conversation is gone.
		assertFalse(MessageHelper.hasMessages());
	}
}
