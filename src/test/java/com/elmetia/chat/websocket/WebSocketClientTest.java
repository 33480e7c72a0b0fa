/*
 * Tests WebSocketClient against a local chat server that is started before each test and stopped
 * after it. The tests drive the client from the JUnit thread and poll with waitFor until a Heard
 * listener has recorded the expected event. waitFor idles the Robolectric main looper on every
 * round, which lets pending listener callbacks run there. A client must report open before it
 * sends its JSON login, and every frame is matched by its "cmd" field.
 */
package com.elmetia.chat.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
	private SdkServer server;

	static class Heard implements ConnectionListener {
		boolean open;
		boolean closed;
		/**
		 * Starts true and is ANDed in each callback, so a single callback off the main looper
		 * leaves it false for the rest of the test.
		 */
		boolean onMainThread = true;
		final List<JSONObject> messages = new ArrayList<JSONObject>();

		@Override
		public void onOpen() {
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			open = true;
		}

		@Override
		public void onMessage(String text) {
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			try {
				messages.add(new JSONObject(text));
			} catch (Exception e) {
				// Text that is not JSON fails the test, with the raw text as the message.
				throw new AssertionError(text);
			}
		}

		@Override
		public void onClose(String reason) {
			closed = true;
		}

		/**
		 * Scans from newest to oldest, so a repeated cmd returns its latest frame; returns null
		 * when no frame has that cmd.
		 */
		JSONObject last(String cmd) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (cmd.equals(messages.get(i).optString("cmd"))) {
					return messages.get(i);
				}
			}
			return null;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls at most 200 rounds of 25 ms, about 5 seconds; "open" and "closed" check the flags, and
	 * any other word is treated as a cmd name.
	 */
	private static void waitFor(Heard heard, String what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if ("open".equals(what) ? heard.open : "closed".equals(what) ? heard.closed : heard.last(what) != null) {
				return;
			}
			Thread.sleep(25);
		}
		fail("no " + what);
	}

	private WebSocketClient loggedIn(String uid, Heard heard) throws Exception {
		WebSocketClient client = new WebSocketClient();
		client.connect(server.chat().address(), heard);
		waitFor(heard, "open");
		assertTrue(client.isOpen());
		// The token is "t" followed by the uid, e.g. "t7" for uid "7".
		client.send(new JSONObject().put("cmd", "login").put("uid", uid).put("token", "t" + uid).toString());
		waitFor(heard, "login_ret");
		return client;
	}

	@Test
	public void messageSentOnOneSocketArrivesOnTheReceiversListener() throws Exception {
		Heard sender = new Heard();
		Heard receiver = new Heard();
		WebSocketClient a = loggedIn("7", sender);
		WebSocketClient b = loggedIn("9", receiver);

		// The value 3 in "r" must come back unchanged in the sender's msg_ret, as checked below.
		a.send(new JSONObject().put("cmd", "msg").put("to_uid", 9).put("type", 1).put("msg", "hello").put("r", 3).toString());
		waitFor(receiver, "msg_rec");
		waitFor(sender, "msg_ret");
		JSONObject rec = receiver.last("msg_rec");
		assertEquals("7", rec.getString("from_uid"));
		assertEquals("hello", rec.getString("msg"));
		// An equal mid ties the receiver's msg_rec to the sender's acknowledgement.
		assertEquals(rec.getString("mid"), sender.last("msg_ret").getString("mid"));
		assertEquals(3, sender.last("msg_ret").getInt("r"));
		assertTrue(sender.onMainThread && receiver.onMainThread);

		// a released client hears nothing more, even of its closing
		b.release();
		assertFalse(b.isOpen());
		a.close();
		waitFor(sender, "closed");
		// The receiver's listener belongs to the released client b, so it must not have heard a
		// close.
		assertFalse(receiver.closed);
	}

	@Test
	public void noNetworkNoConnection() {
		WebSocketClient client = new WebSocketClient();
		client.setConnectionChecker(new ConnectionChecker() {
			@Override
			public boolean isNetworkAvailable() {
				return false;
			}
		});
		try {
			client.connect(server.chat().address(), new Heard());
			// Reaching this line means connect returned without throwing.
			fail("connected without a network");
		} catch (ConnectionException expected) {
		}
		assertFalse(client.isOpen());
	}
}
