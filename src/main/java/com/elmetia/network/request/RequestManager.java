/*
 * Every request goes through newRequest, which sets the JSON parser, the shared apiParser and the
 * user token, and then through sendRequest, which gives it a tag and dispatches it. sentRequests
 * maps tags to running requests so cancelRequestsByTag can reach them. A listener added at send
 * removes the entry when the request completes. apiParser decides success and builds the model
 * each listener receives.
 */
package com.elmetia.network.request;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.open.KTError;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Makes and sends the requests of the SDK's server API. The server answers a JSON object whose
 * "code" is 0 on success; otherwise "code" is the error code and "err" its text. A success is
 * parsed into the request's success object or a new instance of its success class (a JsonModel),
 * or else handed over as the JSONObject; a failure reaches the listener as a KTError.
 */
public class RequestManager {
	/**
	 * The error code of a request that got no answer (server unreachable, timeout).
	 */
	public static final int NETWORK_ERROR = 11009;

	/**
	 * Starts at 0, so the first tag is 1; it is increased only under the sentRequests lock.
	 */
	private static int lastTag;
	private static final HashMap<Integer, KTNetRequest> sentRequests = new HashMap<Integer, KTNetRequest>();

	/**
	 * How a request is sent: retryEnabled (default true) sends a request that got no answer once
	 * more; timeout in milliseconds (0 keeps the default).
	 */
	public static class RequestOptions {
		public boolean retryEnabled = true;
		public int timeout;
		public int flags;

		public static RequestOptions obtain() {
			return new RequestOptions();
		}

		public void addFlag(int flag) {
			flags |= flag;
		}
	}

	static final KTNetModelParser apiParser = new KTNetModelParser() {

		@Override
		public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {
			// optInt gives 0 for a missing "code", so a 2xx JSON object without one counts as a
			// success; a body that is not a JSON object always fails.
			return response.statusCode >= 200 && response.statusCode < 300 && mimeObj instanceof JSONObject
					&& ((JSONObject) mimeObj).optInt("code") == 0;
		}

		@Override
		public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
			// A success object set on the request takes priority over the success class and is
			// filled in place by fromJSON.
			Object model = request.getSuccessObject();
			if (model == null && request.getSuccessClass() != null) {
				try {
					// The class needs a public no-argument constructor; if it cannot be made,
					// listeners get null as the success model.
					model = request.getSuccessClass().newInstance();
				} catch (Exception e) {
					KTLog.e("KTNet", "cannot make " + request.getSuccessClass(), e);
					return null;
				}
			}
			if (model == null) {
				// With neither set, listeners receive the parsed JSONObject itself; a model that
				// is not a JsonModel is returned unfilled.
				return mimeObj;
			}
			if (model instanceof JsonModel) {
				((JsonModel) model).fromJSON((JSONObject) mimeObj, response.getText());
			}
			return model;
		}

		@Override
		public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
			if (response.exception != null) {
				return new KTError(NETWORK_ERROR, response.exception.toString());
			}
			// Example: HTTP 500 with an HTML body gives code 0 and ends as KTError(500, "HTTP
			// 500"); an answer {"code":7,"err":"x"} becomes KTError(7, "x").
			int code = mimeObj instanceof JSONObject ? ((JSONObject) mimeObj).optInt("code") : 0;
			if (code == LoginManager.createUnauthorizedError().code && LoginManager.isLoggedIn()) {
				// the logged-in user's token, which the call carried, is no longer valid: the login
				// ends, and the window asks for a new one
				LoginManager.logout();
				NotificationCenter.postNotification("kt.token.expired");
			}
			if (code != 0) {
				// code is non-zero only when mimeObj is a JSONObject, so this cast always holds.
				return new KTError(code, ((JSONObject) mimeObj).optString("err"));
			}
			return new KTError(response.statusCode, "HTTP " + response.statusCode);
		}
	};

	public static KTNetRequest newRequest(String url, boolean needsLogin, KTNetRequestListener listener) {
		return newRequest(url, needsLogin, null, listener);
	}

	/**
	 * needsLogin marks the calls that act for the logged-in user; every call made while a user is
	 * logged in carries that user's token (user_token), since the server answers some calls that
	 * do not need a login for the user who makes them.
	 */
	public static KTNetRequest newRequest(String url, boolean needsLogin, RequestOptions options,
			KTNetRequestListener listener) {
		KTNetRequest request = new KTNetRequest();
		request.setURL(url);
		request.setMIMEDataParser(KTNetJSONParser.getInstance());
		request.setModelParser(apiParser);
		if (options != null) {
			request.setRetryEnabled(options.retryEnabled);
			// A timeout of 0 is passed on as well; without options the request keeps its own
			// settings.
			request.setTimeout(options.timeout);
		}
		if (listener != null) {
			request.addListener(listener);
		}
		if (LoginManager.isLoggedIn()) {
			// The token is added at creation, so a later login or logout does not change the token
			// the request carries.
			request.addParameter("user_token", LoginManager.getLoginUser().userToken);
		}
		return request;
	}

	/**
	 * Sends the request and returns its tag, which cancelRequestsByTag takes.
	 */
	public static int sendRequest(KTNetRequest request) {
		final int tag;
		synchronized (sentRequests) {
			// The tag and the entry are made under the same lock that removal takes, so
			// completions and cancels on other threads see a consistent map.
			tag = ++lastTag;
			sentRequests.put(tag, request);
		}
		request.addListener(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successModel,
					Object failureModel) {
				synchronized (sentRequests) {
					sentRequests.remove(tag);
				}
			}
		});
		// The tag is recorded before dispatch, so even a request that completes at once finds its
		// entry to remove.
		new KTNetDefaultDispatcher().dispatchRequest(request);
		return tag;
	}

	/**
	 * The request sent under this tag gives no answer to its listeners any more.
	 */
	public static void cancelRequestsByTag(int tag) {
		KTNetRequest request;
		synchronized (sentRequests) {
			request = sentRequests.remove(tag);
		}
		if (request != null) {
			// cancel runs outside the lock; an unknown tag, or a request that already finished,
			// does nothing.
			request.cancel();
		}
	}
}
