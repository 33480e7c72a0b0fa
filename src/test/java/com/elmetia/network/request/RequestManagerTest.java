/*
 * Sends requests through RequestManager to an SdkServer started for each test. It checks, from
 * both the server's recorded calls and the listener's Outcome, how parameters, headers, files and
 * answers travel. send fires a request and waits until its listener ran on the main thread, and
 * failure adds the checks of a failed request. Endpoints are registered by path with server.on
 * before a request is sent, and a path with no endpoint answers 404.
 */
package com.elmetia.network.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.core.ApiUrls;
import com.elmetia.model.GameInfo;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.TextContent;
import com.elmetia.open.KTError;
import com.lanvotec.net.HttpCache;
import com.lanvotec.net.KTNetRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// Answers the text it was sent; a list endpoint answers one game per file it received.
		server.on("v3/test/echo", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return new JSONObject().put("content", call.param("text"));
			}
		});
		server.on("test/files", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				JSONArray games = new JSONArray();
				for (Map.Entry<String, byte[]> file : call.files.entrySet()) {
					// The file's part name becomes the id and the title parameter becomes the
					// name, so the upload's answer shows what the server received.
					games.put(new JSONObject().put("id", file.getKey()).put("name", call.param("title")));
				}
				return new JSONObject().put("total", games.length()).put("games", games);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Outcome send(KTNetRequest request, Outcome outcome) {
		RequestManager.sendRequest(request);
		// Fails when the completion was delivered on another thread than the main one.
		assertTrue(outcome.await().onMainThread);
		return outcome;
	}

	private static KTError failure(String url) {
		Outcome outcome = new Outcome();
		send(RequestManager.newRequest(url, false, outcome), outcome);
		assertFalse(outcome.success);
		assertNull(outcome.result);
		return (KTError) outcome.error;
	}

	@Test
	public void requestsArriveAsSetAndTheirAnswersAreParsed() throws Exception {
		Outcome got = new Outcome();
		// buildUrl with 3 reaches the path registered as v3/test/echo, as the calls looked up
		// below show.
		KTNetRequest get = RequestManager.newRequest(ApiUrls.buildUrl("test/echo", 3), false, got);
		// A space, an ampersand, an equals sign and a non-ASCII letter must survive encoding and
		// come back unchanged, and the int 5 arrives as the text "5".
		get.addParameter("text", "a b&c=é");
		get.addParameter("count", 5);
		// With a success class the answer is parsed into a TextContent, while the POST below sets
		// none and gets the raw JSONObject.
		get.setSuccessClass(TextContent.class);
		send(get, got);
		assertTrue(got.success);
		assertEquals("a b&c=é", ((TextContent) got.result).content);
		SdkServer.Call call = server.calls("v3/test/echo").get(0);
		assertEquals("GET", call.method);
		assertEquals("5", call.param("count"));

		Outcome posted = new Outcome();
		KTNetRequest post = RequestManager.newRequest(ApiUrls.buildUrl("test/echo", 3), false, posted);
		post.addParameter("text", "posted");
		// Method 1 arrives as a POST with a form-encoded body, as the asserts below check.
		post.setHttpMethod(1);
		post.addHttpHeader("X-Test", "yes");
		send(post, posted);
		assertEquals("posted", ((JSONObject) posted.result).getString("content"));
		call = server.calls("v3/test/echo").get(1);
		assertEquals("POST", call.method);
		// The server keeps header names in lower case, so they are looked up that way.
		assertTrue(call.headers.get("content-type").startsWith("application/x-www-form-urlencoded"));
		assertEquals("yes", call.headers.get("x-test"));

		Outcome uploaded = new Outcome();
		KTNetRequest upload = RequestManager.newRequest(ApiUrls.buildUrl("test/files"), true, uploaded);
		byte[] image = new byte[20000];
		// Bytes 0 to 255 repeat, so a dropped or shifted byte makes the array comparison fail.
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		upload.addParameter("title", "shots");
		upload.addFile("images0", image);
		upload.setHttpMethod(1);
		ListResponseSpec list = new ListResponseSpec("games", GameInfo.class);
		// The answer is parsed into this very object: the result is the same instance, with total
		// 1 and one GameInfo per uploaded file.
		upload.setSuccessObject(list);
		send(upload, uploaded);
		call = server.calls("test/files").get(0);
		assertArrayEquals(image, call.files.get("images0"));
		assertEquals("shots", call.param("title"));
		assertSame(list, uploaded.result);
		assertEquals(1, list.total);
		assertEquals("images0", ((GameInfo) list.getItems().get(0)).id);
		assertEquals("shots", ((GameInfo) list.getItems().get(0)).name);
	}

	@Test
	public void failuresReachTheListenerWithTheirError() throws Exception {
		server.on("test/removed", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) {
				// A Failure carries its code and description into the client's KTError.
				throw new SdkServer.Failure(150103, "removed");
			}
		});
		server.on("test/broken", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) {
				throw new IllegalStateException("broken");
			}
		});
		KTError error = failure(ApiUrls.buildUrl("test/removed"));
		assertEquals(150103, error.code);
		assertEquals("removed", error.description);
		// An unregistered path answers 404 and an endpoint that throws anything else answers 500,
		// and both arrive as the error's code.
		assertEquals(404, failure(ApiUrls.buildUrl("test/nothing")).code);
		assertEquals(500, failure(ApiUrls.buildUrl("test/broken")).code);

		// Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
		// request cannot connect and the listener gets NETWORK_ERROR.
		ServerSocket socket = new ServerSocket(0);
		String closed = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		// buildUrl reads this property, so the next URL points at the closed port.
		System.setProperty(ApiUrls.SERVER_PROPERTY, closed);
		assertEquals(RequestManager.NETWORK_ERROR, failure(ApiUrls.buildUrl("test/removed")).code);
	}

	@Test
	public void cancellingByTagDropsTheAnswer() throws Exception {
		Outcome outcome = new Outcome();
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("test/echo", 3), false, outcome);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// A single-thread executor of the test's own, so shutting it down and awaiting its end
		// waits for the request's work.
		request.setExecuteService(executor);
		// Cancels by the tag that sendRequest returned, right after sending.
		RequestManager.cancelRequestsByTag(RequestManager.sendRequest(request));
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// The request still reached the server once, but its answer never reached the listener,
		// even after the main looper ran.
		assertEquals(1, server.calls("v3/test/echo").size());
		assertFalse(outcome.done);
	}

	@Test
	public void aCacheableAnswerIsReusedUntilInvalidated() throws Exception {
		server.on("user/account/profile", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				call.maxAge = 60;
				// The count includes this call, so the first answer is "answer 1", and the 60 s
				// max age lets the client keep it.
				return new JSONObject().put("content", "answer " + server.calls("user/account/profile").size());
			}
		});
		String url = ApiUrls.buildUrl("user/account/profile");
		String[] answers = new String[3];
		for (int i = 0; i < 3; i++) {
			// Only before the third request, so the second one is served from the cache and the
			// server's count stays at 1 until then.
			if (i == 2) {
				HttpCache.invalidate(url);
			}
			Outcome outcome = new Outcome();
			KTNetRequest request = RequestManager.newRequest(url, false, outcome);
			request.addParameter("user_id", "u1");
			request.setSuccessClass(TextContent.class);
			answers[i] = ((TextContent) send(request, outcome).result).content;
		}
		assertEquals("answer 1", answers[0]);
		assertEquals("answer 1", answers[1]);
		// After invalidation the third request reaches the server, which now counts 2 calls.
		assertEquals("answer 2", answers[2]);
	}
}
