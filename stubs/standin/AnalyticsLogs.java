/*
 * Stand-in for the analytics collector that UmengAnalytics posts its event batches to, at path
 * app_logs of the SDK's server. It keeps each batch it is sent and answers {"success": "ok"} to a
 * batch whose form field content is a JSON object with a header naming an appkey and a body, and
 * {"success": "fail"} to anything else.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsLogs implements SdkServer.Endpoint {
	private final List<JSONObject> batches = new ArrayList<JSONObject>();

	/**
	 * Adds the collector to a server; the returned object holds what it receives.
	 */
	public static AnalyticsLogs install(SdkServer server) {
		AnalyticsLogs logs = new AnalyticsLogs();
		server.on("app_logs", logs);
		return logs;
	}

	@Override
	public JSONObject answer(SdkServer.Call call) throws Exception {
		JSONObject answer = new JSONObject();
		JSONObject batch;
		try {
			batch = new JSONObject(call.param("content"));
		} catch (Exception e) {
			return answer.put("success", "fail");
		}
		JSONObject header = batch.optJSONObject("header");
		if (header == null || header.optString("appkey").length() == 0 || batch.optJSONObject("body") == null) {
			return answer.put("success", "fail");
		}
		synchronized (this) {
			batches.add(batch);
		}
		return answer.put("success", "ok");
	}

	public synchronized List<JSONObject> batches() {
		return new ArrayList<JSONObject>(batches);
	}
}
