/*
 * Builds the tagging server's POST requests. Each one goes through Requests.newRequest, which
 * joins url and the path, attaches the shared parser and keeps the reply off the main thread. The
 * public methods then add their parameters and send the request through RequestManager.
 * bindAccount takes a device id, and submitEvents takes a device id and an account id: the ids
 * that the answers of register and bindAccount carry.
 */
package com.elmetia.tagging;

import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.elmetia.network.request.RequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tagging server's requests. Its address (Requests.url) comes with the tagging config. It
 * answers a JSON object whose "code" is 0 on success, with its fields under "data"; the listeners
 * get that object as the success model, and as the failure model when the code is another one
 * (null when no answer came). The answers are handled on the network's thread, as the analytics
 * uploader's are, so a batch in flight never waits on the main thread.
 */
public class TaggingApi {

	static final KTNetModelParser parser = new KTNetModelParser() {
		@Override
		public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {
			// A reply that is not a JSON object, or that has no "code" (read as -1), is a failure.
			return mimeObj instanceof JSONObject && ((JSONObject) mimeObj).optInt("code", -1) == 0;
		}

		@Override
		public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
			return mimeObj;
		}

		@Override
		public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
			// The failure model is the whole reply object, so a listener can read its code; a
			// reply that did not parse as a JSON object gives null.
			return mimeObj instanceof JSONObject ? mimeObj : null;
		}
	};

	public static class Requests {
		/**
		 * Must be set before any request is built. It is read on every call of newRequest, so
		 * changing it sends later requests elsewhere.
		 */
		public static String url;

		static KTNetRequest newRequest(String path, KTNetRequestListener listener) {
			KTNetRequest request = RequestManager.newRequest(url + "/" + path, false, listener);
			request.setModelParser(parser);
			request.setHttpMethod(KTNetRequest.POST);
			// Listeners are called on the network thread and must move any UI work to the main
			// thread themselves.
			request.setDispatchResponseInMainThread(false);
			return request;
		}

		/**
		 * Registers this device with the tagging app; the answer's data holds the device_id.
		 */
		public static void register(String appId, String deviceId, String deviceName, String gameId, String versionName,
				KTNetRequestListener listener) {
			KTNetRequest request = newRequest("device/register", listener);
			request.addParameter("app_id", appId);
			request.addParameter("device_id", deviceId);
			request.addParameter("device_name", deviceName);
			request.addParameter("game_id", gameId);
			request.addParameter("version_name", versionName);
			RequestManager.sendRequest(request);
		}

		/**
		 * Binds an account (type 0: the device's own id) to the registered device; the answer's
		 * data holds the account_id.
		 */
		public static void bindAccount(String deviceId, int type, String account, String versionName,
				KTNetRequestListener listener) {
			KTNetRequest request = newRequest("account/bind", listener);
			request.addParameter("device_id", deviceId);
			request.addParameter("type", type);
			request.addParameter("account", account);
			request.addParameter("version_name", versionName);
			RequestManager.sendRequest(request);
		}

		public static void submitEvents(String deviceId, String accountId, String versionName, JSONArray events,
				KTNetRequestListener listener) {
			KTNetRequest request = newRequest("events/submit", listener);
			request.addParameter("device_id", deviceId);
			request.addParameter("account_id", accountId);
			request.addParameter("version_name", versionName);
			// The whole batch goes as one parameter holding the array's JSON text; events must not
			// be null.
			request.addParameter("events", events.toString());
			RequestManager.sendRequest(request);
		}
	}
}
