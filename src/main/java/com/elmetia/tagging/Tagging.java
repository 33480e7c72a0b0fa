/*
 * Collects analytics events, sends them in batches on one background thread, keeps unsent events
 * in a byte-inverted cache file, and measures durations with timers that can be saved to
 * SharedPreferences. Each report method checks its arguments with validator, builds a JSONObject
 * and calls submit. submit queues the event in pendingEvents and, when asked to send now or when
 * shouldSend agrees, moves the queue into a batch for the executor. The executor task waits on the
 * sending flag, then sendEvents merges the batch with the cached file and posts it; failures go to
 * handleSendFailure, which writes the events back. applyConfig switches tagging on or off and
 * chains device registration into account binding, and sendEvents needs both resulting ids.
 */
package com.elmetia.tagging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.ParamValidator;
import com.lanvotec.util.KTPreferences;
import com.lanvotec.util.SysUtils;
import com.elmetia.support.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tagging {
	/**
	 * Gates logging of request payloads and of caught exceptions.
	 */
	static boolean debug = false;
	static TaggingConfig config = new TaggingConfig();
	/**
	 * shouldSend compares the lastSendTime timer against this value (40000 ms = 40 s).
	 */
	static long sendIntervalMillis = 40000L;
	/**
	 * Created lazily by addEvent and emptied by submit when a batch is built or by applyConfig
	 * when tagging is disabled.
	 */
	static Vector<TaggingEvent> pendingEvents;
	/**
	 * Busy flag for one send at a time: the executor task sets it before sendEvents, and
	 * sendEvents clears it on each early return or in its network callback. A later task spins
	 * until it is false.
	 */
	public static boolean sending;
	/**
	 * Name of the cache file under the app files directory. Set by setAppKey, replaced by
	 * bindAccount, and shared by readEvents, writeEvents and clearEventFile.
	 */
	public static String eventFileName;
	/**
	 * Server-issued device id, taken from preferences or from the register response.
	 */
	public static String deviceId;
	/**
	 * Trackers keyed by "usage", "levelUp", "stage" and "lastSendTime".
	 */
	public static HashMap<String, TimeTracker> timers = new HashMap<String, TimeTracker>();
	public static ThreadPoolExecutor executor;
	/**
	 * Set only after the raw check resource loads, so a failed load is retried on the next start.
	 */
	public static boolean checkLoaded;
	/**
	 * Starts with no rules; start loads them from the raw resource.
	 */
	public static ParamValidator validator = ParamValidator.create((JSONArray)null);
	/**
	 * Source of the open community screen; null or empty means none is open.
	 */
	public static String communityFrom;
	public static long communityOpenTime;
	public static long communityAccumMillis;
	
	/**
	 * Must run when a session begins: loads validation rules once, restarts every timer, and sends
	 * an activate event at once.
	 */
	public static void start(Context context)
	{
		//init validator if needed
		if (!checkLoaded) {
			try {
				Resources resources = context.getResources();
				InputStream stream = resources
						.openRawResource(resources.getIdentifier("lanvotec_tagging_check",
								"raw", context.getPackageName()));
				// Uses available() as the whole resource size and reads it in one call.
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer);
				stream.close();
				String checkContent = new String(buffer, "utf-8");
				JSONArray checkJson = new JSONArray(checkContent);
				validator.load(checkJson);
				checkLoaded = true;
			} catch (Exception e) {
				// A failure is only logged, and the validator keeps whatever rules it already had.
				KTLog.d("", "", e);
			}
		}
		
		TimeTracker timer;
		// Makes sure the usage timer exists so the session is measured from this call.
		if (timers.containsKey("usage")) {
			timer = timers.get("usage");
		}
		else {
			timer = new TimeTracker();
			timers.put("usage", timer);
		}
		
		// restart only moves startMillis to now, so time spent outside the session is not counted;
		// accumulatedMillis is kept.
		Set<String> keys = timers.keySet();
		for (String k: keys) {
			TimeTracker tracker = timers.get(k);
			tracker.restart();
		}
		
		reportActivate(context);
	}
	
	/**
	 * Reports the seconds since the last start through the usage timer, then saves every timer
	 * that was built with a preferences key.
	 */
	public static void reportUsage(Context context)
	{
		TimeTracker timer;
		if (timers.containsKey("usage")) {
			timer = timers.get("usage");
		}
		else {
			timer = new TimeTracker();
			timers.put("usage", timer);
		}
		
		// Milliseconds become whole seconds: 2500 ms gives 2. Anything under one second is raised
		// to 1.
		long duration = timer.elapsed() / 1000L;
		if (duration < 1) 
			duration = 1;
		// 86399 is one second short of a day. Longer durations are not reported, but the timers
		// are still saved below.
		if (duration <= 86399) {
			reportUsageDuration(context, duration);
		}
		// Trackers made with the no-arg constructor have running false, so save does nothing for
		// usage and lastSendTime.
		Set<String> keys = timers.keySet();
		for (String k: keys) {
			TimeTracker tracker = timers.get(k);
			tracker.save();
		}
	}
	
	public static boolean isEnabled()
	{
		return config != null && config.enabled;
	}
	
	/**
	 * Derives the cache file name from the key. A stored "tagging_appid" that is present but empty
	 * is the marker applyConfig writes when tagging is off, so tagging is disabled and the levelUp
	 * timer dropped. An absent key leaves enabled unchanged.
	 */
	public static synchronized void setAppKey(Context context, String key)
	{
		eventFileName = HashUtil.hash("elmetia_tagging_" + key);
		config.appKey = key;
		
		SharedPreferences sp = KTPreferences.getPreferences(context);
		if (sp.contains("tagging_appid")) {
			String appId = sp.getString("tagging_appid", "");
			if (TextUtils.isEmpty(appId)) {
				config.enabled = false;
				timers.remove("levelUp");
				return;
			}
			else
				config.enabled = true;
		}
		
		// Creates a levelUp timer only when no level-up time is stored for this key. Otherwise
		// reportLevel or applyConfig create it later and load the stored value.
		if (!sp.contains("tagging_levelup_accumtimemillis" + config.appKey)) {
			TimeTracker timer = new TimeTracker(context, System.currentTimeMillis(), "tagging_levelup_accumtimemillis" + config.appKey);
			timers.put("levelUp", timer);
		}
	}
	
	// inverts every byte, used for the cached event file
	public static byte[] flipBytes(byte[] data)
	{
		int size = data.length;
		byte[] ret = new byte[size];
		for (int i = 0; i < size; ++i) {
			ret[i] = (byte) (~data[i]);
		}
		return ret;
	}
	
	/**
	 * Reads an int count followed by that many modified-UTF-8 JSON strings, decoding each into a
	 * TaggingEvent. Returns null when the file is absent or any step fails.
	 */
	public static List<TaggingEvent> readEvents(Context context)
	{
		ArrayList<TaggingEvent> ret = null;
		
		File file = new File(context.getFilesDir() + File.separator + eventFileName);
		if (file.exists()) {
			try {
				FileInputStream stream = context.openFileInput(eventFileName);
				byte[] buf = new byte[stream.available()];
				stream.read(buf);
				buf = flipBytes(buf);
				
				ByteArrayInputStream bais = new ByteArrayInputStream(buf);
				DataInputStream dis = new DataInputStream(bais);
				int count = dis.readInt();
				
				ArrayList<TaggingEvent> events = new ArrayList<TaggingEvent>();
				for (int i = 0; i < count; ++i) {
					String jsonText = dis.readUTF();
					TaggingEvent evt = new TaggingEvent();
					evt.fromJson(jsonText);
					events.add(evt);
				}
				
				stream.close();
				// The file is deleted once read, so the caller owns these events; if sending fails
				// they must be written back through handleSendFailure.
				file.delete();
				ret = events;
			} catch (Exception e) {
				// On error the file is left in place and null is returned.
				KTLog.d(NAME, "", e);
			} 
		}
		
		return ret;
	}
	
	/**
	 * Replaces the whole cache file with the trimmed events, in the layout readEvents expects.
	 * Returns false for null or empty input or on any exception.
	 */
	public static boolean writeEvents(Context context, Vector<TaggingEvent> events)
	{
		if (events == null || events.isEmpty()) {
			return false;
		}
		
		// trimEvents removes entries from the passed vector itself.
		events = trimEvents(context, events);
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			int eventCount = events.size();
			dos.writeInt(eventCount);
			
			for (int i = 0; i < eventCount; ++i) {
				TaggingEvent evt = events.get(i);
				JSONObject jsonObject = evt.toJson();
				
				String eventText = jsonObject.toString();
				// writeUTF throws for strings longer than 65535 encoded bytes; the catch below
				// then makes the whole write return false.
				dos.writeUTF(eventText);
			}
			
			byte[] buf = baos.toByteArray();
			buf = flipBytes(buf);
			
			FileOutputStream stream = context.openFileOutput(eventFileName, Context.MODE_PRIVATE);
			stream.write(buf);
			stream.flush();
			stream.close();
			
			return true;
		} catch (Exception e) {
			KTLog.d(NAME, "", e);
			return false;
		} 
	}
	
	public static void register(Context context, String appId, String gameId, KTNetRequestListener listener)
	{
		String deviceName = Build.MODEL;
		// Model names longer than 128 characters are cut to 128.
		if (!TextUtils.isEmpty(deviceName) && deviceName.length() > 128) {
			deviceName = deviceName.substring(0, 128);
		}
		TaggingApi.Requests.register(appId, ToastUtil.getDeviceId(context), deviceName, gameId, SysUtils.getVersionName(context), listener);
	}
	
	/**
	 * Silently does nothing without an account or a device id. The device id may come from the
	 * field or from preferences.
	 */
	public static void bindAccount(Context context, int type, String account)
	{
		if (TextUtils.isEmpty(account)) {
			return;
		}
		final SharedPreferences sp = KTPreferences.getPreferences(context);
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = sp.getString("tagging_device_id", "");
		}
		if (TextUtils.isEmpty(deviceId)) {
			return;
		}
		
		// From here on, caching uses a file named from the account, not the app key.
		eventFileName = HashUtil.hash("elmetia_tagging_" + account);
		String versionName = SysUtils.getVersionName(context);
		TaggingApi.Requests.bindAccount(deviceId, type, account, versionName, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object data, Object error) {
				if (success) {
					JSONObject ret = (JSONObject)data;
					try {
						JSONObject retData = ret.getJSONObject("data");
						String acctId = retData.getString("account_id");
						String lastAccountId = sp.getString("tagging_account_id", "");
						// A different account id than the one stored clears every in-memory timer.
						// Values already saved in preferences remain and are reloaded when a
						// tracker is recreated with the same key.
						if (!TextUtils.isEmpty(lastAccountId) && !TextUtils.equals(lastAccountId, acctId)) {
							timers.clear();
						}
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("tagging_account_id", acctId);
						KTPreferences.commit(editor);
					} catch (Exception e) {
						if (debug) {
							KTLog.e(NAME, "", e);
						}
					}
				}
			}			
		});
	}
	
	/**
	 * Enabled only when the flag is true and app_id is non-empty: enabled true with an empty
	 * app_id still disables tagging.
	 */
	public static void applyConfig(final Context context, JSONObject jsonObject, String gameId, String deviceId) 
	{
		TaggingApi.Requests.url = jsonObject.optString("url");
		config.appId = jsonObject.optString("app_id");
		boolean enable = jsonObject.optBoolean("enabled");
		config.enabled =  enable && !TextUtils.isEmpty(config.appId);
		
        final SharedPreferences sp = KTPreferences.getPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
		// Disabling writes the empty-string marker read by setAppKey, deletes the cache file and
		// drops queued events.
		if (!Tagging.isEnabled()) {
		    editor.putString("tagging_appid", "");
			clearEventFile(context);
			if (pendingEvents != null && !pendingEvents.isEmpty()) {
				pendingEvents.clear();
			}
			KTPreferences.commit(editor);
		}
		else {
		    // Re-enabling after the empty marker calls takeElapsed on the levelUp timer, which
		    // zeroes its in-memory total and restarts it, so time spent disabled is not counted in
		    // the next level report.
		    if (sp.contains("tagging_appid")) {
                 String appId = sp.getString("tagging_appid", "");
    			if (TextUtils.isEmpty(appId)) {
    				TimeTracker timer;
    				if (timers.containsKey("levelUp")) {
    					timer = timers.get("levelUp");
    				}
    				else {
    					timer = new TimeTracker(context, System.currentTimeMillis(),"tagging_levelup_accumtimemillis" + config.appKey);
    					timers.put("levelUp", timer);
    				}
    				timer.takeElapsed();
    			}
            }
            editor.putString("tagging_appid", config.appId);
		}
		KTPreferences.commit(editor);
		
		// With no device id stored, register runs and its callback stores the id and then binds
		// the account. With a device id but no account id, only bindAccount runs. With both
		// present, nothing is sent.
		if (sp.contains("tagging_device_id")) {
			if (!sp.contains("tagging_account_id")) {
				bindAccount(context, 0, ToastUtil.getDeviceId(context));
			}
		}
		else {
			register(context, config.appId, gameId, new KTNetRequestAdapter() {
				@Override
				public void onNetRequestComplete(KTNetRequest request,
						boolean success, Object data, Object error) {
					if (success) {
						JSONObject ret = (JSONObject)data;
						try {
							JSONObject retData = ret.getJSONObject("data");
							String devId = retData.getString("device_id");
							Tagging.deviceId = devId;
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("tagging_device_id", Tagging.deviceId);
							KTPreferences.commit(editor);
							bindAccount(context, 0, ToastUtil.getDeviceId(context));
						} catch (Exception e) {
							if (debug) {
								KTLog.e(NAME, "", e);
							}
						}
					}
				}			
			});
		}
	}
	
	public static void clearEventFile(Context context)
	{
		File file = new File(context.getFilesDir() + File.separator + eventFileName);
		if (file.exists()) {
			file.delete();
		}
	}
	
	public static Vector<TaggingEvent> trimEvents(Context context, Vector<TaggingEvent> events)
	{
		if (events == null) {
			return events;
		}
		
		if (events.size() <= config.maxPendingEvents) {
			return events;
		}
		
		while (events.size() > config.maxPendingEvents) {
			int count = config.trimBatchSize;
			for (int i = 0; i < count; ++i)
				events.remove(0);
		}
		
		return events;
	}
	
	/**
	 * Runs on the executor thread with sending already true. Every path must clear sending, or
	 * later tasks spin forever.
	 */
	public static void sendEvents(Context context, Vector<TaggingEvent> events)
	{
		Vector<TaggingEvent> mergedEvents = new Vector<TaggingEvent>();
		try {
			// Reading under the class lock keeps the file read from interleaving with writes in
			// handleSendFailure or with the synchronized static methods.
			synchronized (Tagging.class) {
				List<TaggingEvent> localEvents = readEvents(context);
				// Cached events are older, so they go ahead of the new batch.
				if (localEvents != null)
					mergedEvents.addAll(localEvents);
			}
			if (events.size() > 0) {
				mergedEvents.addAll(events);
			}
			if (mergedEvents.isEmpty()) {
				sending = false;
				return;
			}
			// Offline: the merged events are written back with code 1.
			if (!SysUtils.isNetworkAvailable(context)) {
				handleSendFailure(context, mergedEvents, 1);
				sending = false;
				return;
			}
			
			final SharedPreferences sp = KTPreferences.getPreferences(context);
			// Both ids are needed. Without them the events are written back with code 3.
			if (sp.contains("tagging_device_id") && sp.contains("tagging_account_id")) {
				String deviceId = sp.getString("tagging_device_id", "");
				String accountId = sp.getString("tagging_account_id", "");
				JSONArray data = new JSONArray();
				for (TaggingEvent event: mergedEvents) {
					JSONObject json = new JSONObject();
					json.put("params", event.params);
					json.put("action", event.action);
					json.put("timestamp", event.timestamp);
					data.put(json);
				}
				
				String text = data.toString();
				if (debug) {
					KTLog.i(NAME, text);
				}
				// Final copy so the callback can write the same events back.
				final Vector<TaggingEvent> allEvents = mergedEvents;
				String versionName = SysUtils.getVersionName(context);
				TaggingApi.Requests.submitEvents(deviceId, accountId, versionName, data, new KTNetRequestAdapter() {
					
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object data, Object error) {
						if (data != null) {
							JSONObject ret = (JSONObject)data;
							try {
								int code = ret.getInt("code");
								// Code 0 means the batch was accepted and the cache file is
								// deleted. Any other code sends the batch to handleSendFailure.
								if (code == 0) {
									clearEventFile(context);
								}
								else {
									handleSendFailure(context, allEvents, code);
								}
							} catch (Exception e) {
								if (debug) {
									KTLog.e(NAME, "", e);
								}
							}
						}
						else {
						    // With no data, only an error object that carries a code leads to a
						    // write-back.
						    JSONObject ret = (JSONObject)error;
						    if (ret != null) {
						        try {
						            if (ret.has("code")) {
		                                int code = ret.getInt("code");
		                                handleSendFailure(context, allEvents, code);
		                            }
                                } catch (Exception e) {
                                    if (debug) {
                                        KTLog.e(NAME, "", e);
                                    }
                                }
						    }
						}
						// Cleared in the callback, so the next queued send waits for this
						// response.
						sending = false;
					}
				});
			}
			else {
				handleSendFailure(context, mergedEvents, 3);
				sending = false;
				return;
			}
		}
		catch (Exception e)
		{
			if (debug) {
				KTLog.e(NAME, "", e);
			}
			// Any exception while building the request writes the events back with code 2.
			handleSendFailure(context, mergedEvents, 2);
			sending = false;
			return;
		}
	}
	
	/**
	 * Any result code except 800001 rewrites the cache file with these events under the class
	 * lock. Code 800001 drops them.
	 */
	public static void handleSendFailure(Context context, Vector<TaggingEvent> events, int resultCode)
	{
		if (resultCode != 800001) {
			synchronized (Tagging.class) {
				writeEvents(context, events);
			}
		}
	}
	
	/**
	 * True when the send interval has passed or more than sendThreshold events are queued. The
	 * first call creates the lastSendTime timer and returns true. Example: last send 45 s ago
	 * gives 45000 > 40000, so it returns true and restarts the timer. With 31 events queued and
	 * only 10 s gone, it returns true by threshold and leaves the timer alone.
	 */
	public static boolean shouldSend()
	{
		TimeTracker timer = null; 
		boolean timeup = false;
		if (timers.containsKey("lastSendTime")) {
			timer = timers.get("lastSendTime");
			timeup = timer.elapsed() > sendIntervalMillis;
		}
		else {
			timer = new TimeTracker();
			timeup = true;
			timers.put("lastSendTime", timer);
		}
		if (timeup) {
			timer.startMillis = System.currentTimeMillis();
		}
		
		boolean reachSendThreshold = pendingEvents != null && pendingEvents.size() > config.sendThreshold;
		return timeup || reachSendThreshold;
	}
	
	/**
	 * Null events are ignored; the vector is created on first use.
	 */
	public static void addEvent(Context context, TaggingEvent event)
	{
		if (event == null) {
			return;
		}
		
		if (pendingEvents == null)
			pendingEvents = new Vector<TaggingEvent>();
		synchronized (pendingEvents) {
			pendingEvents.add(event);
		}
	}
	
	/**
	 * Synchronized so only one thread drains pendingEvents at a time. Because of short-circuiting,
	 * shouldSend is not called when sendNow is true, so immediate sends do not reset the interval
	 * timer.
	 */
	public static synchronized void submit(final Context context, final String action, JSONObject params, boolean sendNow)
	{
		if (debug) {
			KTLog.v(NAME, "logSubmitData,action=" + action + ",params=" + params);
		}
		TaggingEvent event = new TaggingEvent(action, params);
		addEvent(context, event);
		
		if (!sendNow && !shouldSend()) {
			return;
		}
		
		// Snapshot then clear: events added afterwards go into the next batch.
		final Vector<TaggingEvent> events = new Vector<TaggingEvent>();
		if (pendingEvents != null && pendingEvents.size() > 0) {
			events.addAll(pendingEvents);
			pendingEvents.clear();
		}
		try {
			// The pool has one thread and a queue of 100 tasks. If the queue is full, execute
			// throws, and the exception is only logged in debug.
			getExecutor().execute(new Runnable() {
				public void run() {
					// Polls every 10 ms until the previous send's callback clears the flag.
					while (sending) {
						SystemClock.sleep(10);
					}
					sending = true;
					sendEvents(context, events);
				}
			});
		} catch (Exception e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		} 
	}
	
	/**
	 * Lazily builds a single-thread pool whose thread is named "Tagging". Where the API level is
	 * above 8, the idle core thread stops after 15 s.
	 */
	@SuppressLint("NewApi")
	public static ThreadPoolExecutor getExecutor()
	{
		if (executor == null) {
			executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
			if (Build.VERSION.SDK_INT > 8)
				executor.allowCoreThreadTimeOut(true);
			executor.setThreadFactory(new ThreadFactory() {
				
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "Tagging");
				}
			});
		}
		
		return executor;
	}
	
	/**
	 * Log tag for the KTLog calls in this class.
	 */
	static final String NAME = "KTTagging";
	
	/**
	 * Submits even when validation fails; the return value tells whether all three fields passed.
	 */
	public static boolean reportProfile(Context context, String name, int age, int gender)
	{
		if (!isEnabled()) {
			return false;
		}
		
		boolean ret = true;
		if (!Tagging.validator.validate("username", name))
			ret = false;
		if (!Tagging.validator.validate("age", age))
			ret = false;
		if (!Tagging.validator.validate("gender", gender))
			ret = false;
		
		JSONObject params = new JSONObject();
		try {
			params.put("name", name);
			params.put("age", age);
			params.put("gender", gender);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		
		submit(context, "profile", params, false);
		
		return ret;
	}
	
	/**
	 * An invalid currency type, order id or amount stops before submitting. Payment channel and
	 * product id only affect the result, which is true only when both pass. The event is sent at
	 * once.
	 */
	public static boolean reportPayment(Context context, String orderId, String currencyType, double currencyAmount, String iapType, long iapAmount, String source)
	{
		if (!isEnabled()) {
			return false;
		}
		
		if (!Tagging.validator.validate("currencyType", currencyType) || !Tagging.validator.validate("orderId", orderId)) {
			return false;
		}
		boolean channelValid = Tagging.validator.validate("paymentChannel", source);
		// nothing is submitted when the amount is rejected
		if (!Tagging.validator.validate("currencyAmount", currencyAmount)) {
			return false;
		}
		
		boolean ret = false;
		if (Tagging.validator.validate("productId", iapType))
			ret = channelValid;
		
		JSONObject params = new JSONObject();
		try {
			params.put("order_id", orderId);
			params.put("currency_type", currencyType);
			params.put("currency_amount", currencyAmount);
			params.put("iap_type", iapType);
			params.put("iap_amount", iapAmount);
			params.put("source", source);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		
		submit(context, "charge_request", params, true);
		
		return ret;
	}
	
	/**
	 * Empty or invalid order ids return false without submitting; otherwise the event is sent at
	 * once.
	 */
	public static boolean reportPaymentSuccess(Context context, String orderId)
	{
		if (!isEnabled() || TextUtils.isEmpty(orderId)) {
			return false;
		}
		if (!Tagging.validator.validate("orderId", orderId)) {
			return false;
		}
		
		JSONObject params = new JSONObject();
		try {
			params.put("order_id", orderId);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		
		submit(context, "charge_success", params, true);
		
		return true;
	}
	
	/**
	 * If the stored last stage equals this stage and the stage timer holds saved time, a
	 * completion with status 0 and that many seconds is reported first. Then the timer restarts,
	 * the stage is stored and stage_start is submitted.
	 */
	public static boolean startStage(Context context, int stage)
	{
		if (!isEnabled()) {
			return false;
		}
		
		boolean ret = Tagging.validator.validate("stage", stage);
		
		TimeTracker timer;
		if (timers.containsKey("stage")) {
			timer = timers.get("stage");
		}
		else {
			timer = new TimeTracker(context, System.currentTimeMillis(), "tagging_stage_accumtimemillis" + config.appKey);
			timers.put("stage",timer);
		}
		
		SharedPreferences sp = KTPreferences.getPreferences(context);
		int lastStage = 0;
		if (sp.contains("tagging_last_stage")) {
			lastStage = sp.getInt("tagging_last_stage", 0);
			if (timer.accumulatedMillis > 0) {
				if (lastStage == stage) {
					// For example, 125000 saved ms gives 125 s. Because that is non-zero,
					// completeStage uses it instead of reading the timer.
					completeStage(context, lastStage, 0, timer.accumulatedMillis / 1000L);
				}
			}
		}
		timer.takeElapsed();
		
		SharedPreferences.Editor editor = KTPreferences.getEditor(context);
		editor.putInt("tagging_last_stage", stage);
		KTPreferences.commit(editor);
		
		JSONObject params = new JSONObject();
		try {
			params.put("stage", stage);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		
		submit(context, "stage_start", params, false);
		
		return ret;
	}
	
	/**
	 * A duration of 0 means measure it: takeElapsed returns the saved plus running milliseconds,
	 * resets the timer, and the result is turned into seconds. Any other value is sent as given.
	 */
	public static boolean completeStage(Context context, int stage, int status, long duration)
	{
		if (!isEnabled()) {
			return false;
		}
		
		boolean ret = Tagging.validator.validate("stage", stage);
		
		JSONObject params = new JSONObject();
		
		TimeTracker timer;
		if (timers.containsKey("stage")) {
			timer = timers.get("stage");
		}
		else {
			timer = new TimeTracker(context, System.currentTimeMillis(), "tagging_stage_accumtimemillis" + config.appKey);
			timers.put("stage",timer);
		}
		
		long stageDuration;
		if (duration == 0) {
			stageDuration = timer.takeElapsed() / 1000L;
		}
		else {
			stageDuration = duration;
		}
		
		try {
			params.put("stage", stage);
			params.put("status", status);
			params.put("duration", stageDuration);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		
		submit(context, "stage_complete", params, false);
		
		return ret;
	}
	
	/**
	 * Same duration rule as completeStage, but using the levelUp timer.
	 */
	public static boolean reportLevel(Context context, int level, long duration)
	{
		if (!isEnabled()) {
			return false;
		}
		
		boolean ret = Tagging.validator.validate("level", level);
		
		TimeTracker timer;
		if (timers.containsKey("levelUp")) {
			timer = timers.get("levelUp");
		}
		else {
			timer = new TimeTracker(context,System.currentTimeMillis(),"tagging_levelup_accumtimemillis" + config.appKey);
			timers.put("levelUp", timer);
		}
		
		long lvlDuration;
		if (duration == 0) {
			lvlDuration = timer.takeElapsed() / 1000L;
		}
		else {
			lvlDuration = duration;
		}
		
		JSONObject params = new JSONObject();
		try {
			params.put("duration", lvlDuration);
			params.put("level", level);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		submit(context, "level", params, false);
		
		return ret;
	}
	
	
	
	/**
	 * No enabled or validator check here; the event is sent at once.
	 */
	public static void reportUsageDuration(Context context, long duration)
	{
		JSONObject params = new JSONObject();
		try {
			params.put("duration", duration);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		submit(context, "usage", params, true);
	}
	
	/**
	 * Sent at once with empty params.
	 */
	public static void reportActivate(Context context)
	{
		JSONObject params = new JSONObject();
		submit(context, "activate", params, true);
	}
	
	/**
	 * An empty or invalid key returns false without submitting. An invalid value is still
	 * submitted but returns false.
	 */
	public static boolean reportLabel(Context context, String key, String value)
	{
		if (!isEnabled()) {
			return false;
		}
		
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		
		if (!Tagging.validator.validate("labelKey", key)) {
			return false;
		}
		
		boolean ret = true;
		if (!Tagging.validator.validate("labelValue", value))
			ret = false;
		
		JSONObject params = new JSONObject();
		try {
			params.put("key", key);
			params.put("value", value);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		
		submit(context, "label", params, false);
		
		return ret;
	}
	
	/**
	 * The value is not validated, so any key that passes returns true.
	 */
	public static boolean reportNumber(Context context, String key, long value)
	{
		if (!isEnabled()) {
			return false;
		}
		
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		
		if (!Tagging.validator.validate("labelKey", key)) {
			return false;
		}
		
		JSONObject params = new JSONObject();
		try {
			params.put("key", key);
			params.put("value", value);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		}
		
		submit(context, "number", params, false);
		
		return true;
	}
	
	/**
	 * Records the source and open time, resets the carried time, and reports a calculate event.
	 */
	public static void startCommunityOpen(Context context, String from, boolean needLogin)
	{
		Tagging.communityFrom = from;
		long timestamp = System.currentTimeMillis();
		communityOpenTime = timestamp;
		communityAccumMillis = 0L;
		HashMap<String, Object> details = new HashMap<String, Object>();
		details.put("from", from);
		
		reportCalculate(context, "community_open", needLogin, details);
	}
	
	/**
	 * Does nothing unless a source is set. An open time of 0 is treated as 30 s ago. Example:
	 * opened 95500 ms ago with nothing carried gives 95 s. Clearing the source makes a second call
	 * a no-op.
	 */
	public static void endCommunityOpen(Context context)
	{
		if (!TextUtils.isEmpty(Tagging.communityFrom)) {
			long timestamp = System.currentTimeMillis();
			if (communityOpenTime == 0L) {
				communityOpenTime = timestamp - 30 * 1000L;
			}
			long duration = timestamp - communityOpenTime + communityAccumMillis;
			duration = duration / 1000L;
			HashMap<String, Object> details = new HashMap<String, Object>();
			details.put("from", Tagging.communityFrom);
			reportKeyUsage(context, "community_open", duration, details);
			communityAccumMillis = 0;
			Tagging.communityFrom = null;
		}
	}
	
	/**
	 * login_status comes from needLogin. Detail entries are copied after it, so a "login_status"
	 * key in details replaces it.
	 */
	public static void reportCalculate(Context context, String key, boolean needLogin, Map<String, Object> details)
	{
		JSONObject params = new JSONObject();
		try {
			params.put("key", key);
			JSONObject detailsObj = new JSONObject();
			detailsObj.put("login_status", needLogin ? "1" : "0");
			if (details != null && !details.isEmpty()) {
				Set<String> keys = details.keySet();
				for (String k: keys) {
					detailsObj.put(k, details.get(k));
				}
			}
			params.put("details", detailsObj);
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		} 
		submit(context, "calculate", params, false);
	}
	
	/**
	 * The details object, including login_status from LoginManager, is added only when the map is
	 * non-empty.
	 */
	public static void reportKeyUsage(Context context, String key, long duration, Map<String, Object> details)
	{
		JSONObject params = new JSONObject();
		try {
			params.put("key", key);
			params.put("duration", duration);
			if (details != null && !details.isEmpty()) {
				JSONObject detailsObj = new JSONObject();
				boolean succ = com.elmetia.login.LoginManager.isLoggedIn();
				detailsObj.put("login_status", succ ? "1" : "0");
				
				Set<String> keys = details.keySet();
				for (String k: keys) {
					detailsObj.put(k, details.get(k));
				}
				params.put("details", detailsObj);
			}
			
		} catch (JSONException e) {
			if (debug) {
				KTLog.e(NAME, "", e);
			}
		} 
		submit(context, "keyusage", params, false);
	}
	
	public static class TaggingConfig {
		public String appId;
		public String appKey;
		public boolean enabled = true;
		long minSessionMillis = 30000;
		long sendIntervalMillis = 40000;
		/**
		 * Used by shouldSend (more than 30 queued events triggers a send) and trimEvents (cap of
		 * 1000, trimmed 1 at a time).
		 */
		int sendThreshold =  30;
		int maxPendingEvents = 1000;
		int trimBatchSize = 1;
	}
	
	/**
	 * Constructed with a preferences key, a tracker runs and loads its saved total. The no-arg
	 * form only measures time since start: running stays false, context is null, and save does
	 * nothing.
	 */
	public static class TimeTracker {
		public long startMillis;
		public long accumulatedMillis;
		public Context context;
		public boolean running;
		public String key;
		
		public TimeTracker(Context context, long start, String k)
		{
			running = true;
			this.context = context;
			startMillis = start;
			key = k;
			SharedPreferences sp = KTPreferences.getPreferences(context);
			if (sp.contains(key)) {
				accumulatedMillis = sp.getLong(key, 0);
			}
		}
		
		public TimeTracker()
		{
			startMillis = System.currentTimeMillis();
		}
		
		/**
		 * The given time minus the start; negative if the given time is earlier.
		 */
		public long elapsedSince(long beforeMillis)
		{
			return beforeMillis - startMillis;
		}
		
		public long elapsed()
		{
			long now = System.currentTimeMillis();
			return elapsedSince(now);
		}
		
		/**
		 * Adds the time since start to the total and persists it under key, without moving
		 * startMillis.
		 */
		public void save()
		{
			if (!running) {
				return;
			}
			long elapsed = elapsed();
			accumulatedMillis = accumulatedMillis + elapsed;
			
			SharedPreferences.Editor editor = KTPreferences.getEditor(context);
			editor.putLong(key, accumulatedMillis);
			KTPreferences.commit(editor);
		}
		
		public void restart()
		{
			startMillis = System.currentTimeMillis();
		}
		
		/**
		 * Returns the total plus the running time, then zeroes the total and restarts; nothing is
		 * persisted. Example: 60000 saved and 5000 running returns 65000.
		 */
		public long takeElapsed()
		{
			long elapsed = accumulatedMillis + elapsed();
			accumulatedMillis = 0;
			startMillis = System.currentTimeMillis();
			return elapsed;
		}
	}
}
