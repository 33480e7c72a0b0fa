/*
 * Routes game analytics events to two places: a UmengAnalytics instance, keyed by either the
 * primary or the secondary GameConfig key, and the shared EventUploader, which batches events for
 * upload. Session start and end reach the service only when the matching key is non-empty, while
 * onResume and onPause drive the uploader's forced flushes. A synchronized attribute map lets
 * other code store event parameters that a later bind-success notification consumes. The static
 * firstLaunch flag makes the usage report fire once per process unless setFirstLaunch resets it.
 */
package com.elmetia.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.uma.EventUploader;
import com.elmetia.analytics.umeng.UmengAnalytics;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.tagging.Tagging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Analytics {

	public static UmengAnalytics service = new UmengAnalytics();
	public static Map<String, Object> attributes;
	static {
		// Bind-success notifications consume the parameters stored earlier under "account_binding"
		// with putAttribute. The value is removed, so a second bind notification with no new
		// putAttribute sends nothing. Because of the cast, the stored value has to be a HashMap.
		Observer observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Notification notification = (Notification) data;
				if (notification.matchesName("kt.email.bind.success")
						|| notification.matchesName("kt.phone.bind.success")) {
					// 绑定事件
					HashMap<String, Object> info = (HashMap<String, Object>) takeAttribute("account_binding", true);
					if (info != null) {
						forwardEvent(AppContext.getContext(), "account_binding_success", info);
					}
				}
			}
		};
		NotificationCenter.addObserver(observer, "kt.email.bind.success");
		NotificationCenter.addObserver(observer, "kt.phone.bind.success");
	}

	public static boolean firstLaunch;

	static {
		// Synchronized because callers write attributes while the notification observer may read
		// them on another thread.
		attributes = Collections.synchronizedMap(new HashMap<String, Object>());
		firstLaunch = true;
	}

	public static void setEnabled(Context context, boolean enabled) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("enabled", enabled);
		service.setEnabled(context, params, null);
	}

	public static void setChannel(Context context, String channel) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("channel", channel);
		service.setChannel(context, params, null);
	}

	public static void start(Context context) {
		if (!TextUtils.isEmpty(GameConfig.analyticsElmetiaKey)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("appKey", GameConfig.analyticsElmetiaKey);
			service.onStartSession(context, params, null);
		}
	}

	/**
	 * 记录Event事件
	 * 
	 * @param eventId
	 *            Event Id
	 * @param eventParams
	 *            事件参数
	 */
	public static void logEvent(Context context, String eventId, Map<String, Object> eventParams) {
		// When the key is set, any logged event clears firstLaunch, so a later reportFirstLaunch
		// does nothing. The copy for the EventUploader is sent whether or not the key is set.
		if (!TextUtils.isEmpty(GameConfig.analyticsElmetiaKey)) {
			firstLaunch = false;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("appKey", GameConfig.analyticsElmetiaKey);
			params.put("eventId", eventId);
			if (eventParams != null) {
				params.put("params", eventParams);
			}
			service.onEvent(context, params, null);
		}
		forwardEvent(context, eventId, eventParams);
	}

	public static void ignoreEvent(Context context, String eventId) {
		// no-op
	}

	public static void stop(Context context) {

		if (!TextUtils.isEmpty(GameConfig.analyticsGameKey)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("appKey", GameConfig.analyticsGameKey);
			service.onEndSession(context, params, null);
		}

	}

	public static void startWithSecondaryKey(Context context) {
		if (!TextUtils.isEmpty(GameConfig.analyticsGameKey)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("appKey", GameConfig.analyticsGameKey);
			service.onStartSession(context, params, null);
		}
	}

	/**
	 * Unlike logEvent, this path never reaches the EventUploader and leaves firstLaunch untouched.
	 */
	public static void logEventWithSecondaryKey(Context context, String eventId, Map<String, String> eventParams) {
		if (!TextUtils.isEmpty(GameConfig.analyticsGameKey)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("appKey", GameConfig.analyticsGameKey);
			params.put("eventId", eventId);
			if (eventParams != null) {
				params.put("params", eventParams);
			}
			service.onEvent(context, params, null);
		}
	}

	public static void reportFirstLaunch(Context context) {
		if (firstLaunch) {
			logEvent(context, "elmetia_used", null);
			Tagging.reportCalculate(context, "elmetia_used", LoginManager.isLoggedIn(), null);
			// Clearing the flag here covers the case with no primary key, where logEvent leaves
			// firstLaunch true.
			firstLaunch = false;
		}
	}

	public static void setFirstLaunch(boolean flag) {
		firstLaunch = flag;
	}

	/**
	 * Starting the uploader builds a new session sign and forces a flush of pending records.
	 * Nothing happens when the stats config lacks url or app_id, because getInstance then returns
	 * null.
	 */
	public static void onResume(Context context) {
		EventUploader uploader = EventUploader.getInstance();
		if (uploader != null) {
			uploader.start(context);
		}
	}

	public static void onPause(Context context) {
		EventUploader uploader = EventUploader.getInstance();
		if (uploader != null) {
			uploader.stop(context);
		}
	}

	public static void forwardEvent(Context context, String eventId, Map<String, Object> eventParams) {
		EventUploader uploader = EventUploader.getInstance();
		if (uploader != null) {
			uploader.logEvent(context, eventId, eventParams);
		}
	}

	public static void putAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * With remove set to true, the value is returned once and later calls get null.
	 */
	public static Object takeAttribute(String key, boolean remove) {
		Object attr = attributes.get(key);
		if (remove)
			attributes.remove(key);
		return attr;
	}
}
