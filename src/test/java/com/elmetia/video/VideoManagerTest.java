/*
 * Drives a full video upload against an SdkServer started for each test. First createVideo asks
 * the server for an upload token and key, then upload sends a temp file with them. The Handler
 * collects every message VideoManager posts, and waitForEnd pumps the main looper until a
 * finishing message turns up. The test then checks the storage answer against the file's own SHA-1
 * and the call the server recorded. Two more uploads check the failures: one with a token the
 * server refuses, and one with a malformed token that never reaches the server.
 */
package com.elmetia.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elmetia.core.ApiUrls;
import com.elmetia.network.request.RequestManager;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.plugin.KTPluginError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {
	private SdkServer server;
	/**
	 * Every message the handler received, in arrival order; the second-to-last entry is read as
	 * the final progress report.
	 */
	private final List<Message> heard = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The Looper recycles a Message once handleMessage returns, so a copy is kept; storing
			// msg itself would leave blank entries.
			heard.add(Message.obtain(msg));
			return true;
		}
	});

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The video record TopicApi.createVideo asks for: its upload token and key. */
	private JSONObject createVideo() throws Exception {
		// A one-slot array lets the anonymous callback hand its result back, since a captured
		// local must be effectively final.
		final JSONObject[] answer = new JSONObject[1];
		KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/video/create/qiniu"), true,
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
						answer[0] = (JSONObject) result;
					}
				});
		request.addParameter("duration", 12);
		request.addParameter("length", 5);
		request.setHttpMethod(KTNetRequest.POST);
		RequestManager.sendRequest(request);
		// Polls for at most 200 × 25 ms, five seconds, idling the main looper each pass so the
		// request callback can run.
		for (int i = 0; i < 200 && answer[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// If no answer arrived in time, answer[0] is still null and the test fails here with a
		// NullPointerException.
		return answer[0].getJSONObject("source_data");
	}

	/**
	 * Treats what 1 and what 2 as the two ways an upload ends, and passes over any other message
	 * such as the what 3 progress ones. It scans the whole list each pass, so callers clear heard
	 * before every new upload. Otherwise an ending left by the previous upload would match at
	 * once.
	 */
	private Message waitForEnd() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : heard) {
				if (m.what == 1 || m.what == 2) {
					return m;
				}
			}
			Thread.sleep(25);
		}
		fail("the upload did not end");
		return null;
	}

	/**
	 * Writes the bytes to a new temp file and builds a VideoRequest for it; each call makes its
	 * own file.
	 */
	private VideoManager.VideoRequest request(String token, String key, byte[] data) throws Exception {
		File file = File.createTempFile("video", ".mp4");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		VideoManager.VideoRequest request = new VideoManager.VideoRequest();
		request.session = VideoSession.current();
		request.filePath = file.getPath();
		request.token = token;
		request.key = key;
		// The server must echo this back as the x:app_id form field, as the string "5".
		request.appId = 5;
		return request;
	}

	@Test
	public void uploadSendsTheFileWithItsTokenAndHandsOnTheStorageAnswer() throws Exception {
		JSONObject source = createVideo();
		byte[] data = "a short video".getBytes("UTF-8");
		VideoManager.upload(RuntimeEnvironment.getApplication(), request(source.getString("token"), source.getString("key"), data), handler);

		Message end = waitForEnd();
		assertEquals(1, end.what);
		Map<String, Object> response = (Map<String, Object>) ((Map<String, Object>) end.obj).get("response");
		StringBuilder sha1 = new StringBuilder();
		// Builds the lowercase hex SHA-1 of the sent bytes: two digits per byte, and masking with
		// 0xff keeps negative bytes from widening to ffffff…
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			sha1.append(String.format("%02x", b & 0xff));
		}
		assertEquals(sha1.toString(), response.get("hash"));
		assertEquals(source.getString("key"), response.get("key"));
		// The message just before the end must be what 3 carrying 100, so progress reached full
		// before success was posted.
		assertEquals(3, heard.get(heard.size() - 2).what);
		assertEquals(100, heard.get(heard.size() - 2).obj);
		SdkServer.Call upload = server.calls().get(server.calls().size() - 1);
		assertEquals("video/upload", upload.path);
		assertEquals("5", upload.param("x:app_id"));
		assertArrayEquals(data, upload.files.get("file"));

		// A token the storage did not issue is refused by it; one that is no upload token at all
		// fails before anything is sent.
		heard.clear();
		// Swaps the token's prefix so it no longer matches what the server issued; the server
		// answers 401 and the error context still carries the key.
		String otherToken = source.getString("token").replace("standin:", "other:");
		VideoManager.upload(RuntimeEnvironment.getApplication(), request(otherToken, source.getString("key"), data), handler);
		end = waitForEnd();
		assertEquals(2, end.what);
		assertEquals(401, ((KTPluginError) end.obj).code);
		assertEquals(source.getString("key"), ((Map<String, Object>) ((KTPluginError) end.obj).context).get("key"));

		heard.clear();
		// Records the call count so the last check can prove the malformed token made no request
		// at all.
		int calls = server.calls().size();
		VideoManager.upload(RuntimeEnvironment.getApplication(), request("not a token", source.getString("key"), data), handler);
		end = waitForEnd();
		assertEquals(2, end.what);
		assertTrue(server.calls().size() == calls);
	}
}
