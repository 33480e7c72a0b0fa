/*
 * Stand-in for the data-stats server of the game's configuration (its data_stats: the url, this
 * server's address followed by /datastats, and the app_id). For the SDK's Tagging it registers
 * devices (device/register: a new device_id), binds accounts to them (account/bind: the
 * account's account_id, the same one each time for one account) and keeps the events it is sent
 * (events/submit); answers are {"code": 0, "data": {...}}, or code 1 for an unknown device. For
 * the analytics' EventUploader it keeps the records it is sent (1/app/record: app_id, the common
 * headers and the records, "datas"). attach() adds it to a server.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaggingCollector {
	private final List<String> devices = new ArrayList<String>();
	private final Map<String, String> accounts = new HashMap<String, String>();
	/**
	 * The events received (action, params, timestamp), in order.
	 */
	public final List<JSONObject> events = new ArrayList<JSONObject>();
	/**
	 * The analytics records received, in order, each with the app_id and headers of its batch.
	 */
	public final List<JSONObject> records = new ArrayList<JSONObject>();

	public static TaggingCollector attach(SdkServer server) {
		final TaggingCollector collector = new TaggingCollector();
		server.on("datastats/device/register", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (collector) {
					collector.devices.add(call.param("device_id"));
					return data("device_id", "d" + collector.devices.size());
				}
			}
		});
		server.on("datastats/account/bind", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (collector) {
					collector.device(call);
					String key = call.param("type") + ":" + call.param("account");
					String id = collector.accounts.get(key);
					if (id == null) {
						id = "a" + (collector.accounts.size() + 1);
						collector.accounts.put(key, id);
					}
					return data("account_id", id);
				}
			}
		});
		server.on("datastats/events/submit", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (collector) {
					collector.device(call);
					JSONArray list = new JSONArray(call.param("events"));
					for (int i = 0; i < list.length(); i++) {
						collector.events.add(list.getJSONObject(i));
					}
					return new JSONObject();
				}
			}
		});
		server.on("datastats/1/app/record", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (collector) {
					JSONArray list = new JSONArray(call.param("datas"));
					for (int i = 0; i < list.length(); i++) {
						collector.records.add(list.getJSONObject(i).put("app_id", call.param("app_id"))
								.put("headers", new JSONObject(call.param("headers"))));
					}
					return new JSONObject();
				}
			}
		});
		return collector;
	}

	private void device(SdkServer.Call call) {
		String id = call.param("device_id");
		if (id == null || !id.startsWith("d") || !id.substring(1).matches("\\d+")
				|| Integer.parseInt(id.substring(1)) > devices.size()) {
			throw new SdkServer.Failure(1, "unknown device");
		}
	}

	private static JSONObject data(String name, String value) throws Exception {
		return new JSONObject().put("data", new JSONObject().put(name, value));
	}
}
