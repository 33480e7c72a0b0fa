/*
 * Batches analytics events in memory, saves them to a private file when offline and posts them to
 * the stats server, one request per flush. logEvent builds an EventRecord and hands it to a
 * single-thread upload executor, which appends it to pendingRecords. flushIfNeeded schedules
 * flushRecords on that same executor when the count or age limits in UploadConfig are passed, or
 * when start or stop forces it. flushRecords merges the cached file with the pending list and
 * sends both on a separate network executor; when there is no network it writes a trimmed copy
 * back to the cache.
 */
package com.elmetia.analytics.uma;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.support.DateUtils;
import com.elmetia.core.CoreDefaults;
import com.elmetia.model.GameConfig;
import com.elmetia.open.ElmeTia;
import com.elmetia.support.ToastUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EventUploader {
	/**
	 * File name in the app files directory, hashed from the app id so each app id keeps its own
	 * cache.
	 */
	String cacheFileName;
	UploadConfig config = new UploadConfig();

	String sessionSign;
	String appId;
	public String baseUrl;
	String signingSalt;

	/**
	 * Zero until the first flush, so shouldFlush finds the interval expired on the first event.
	 */
	long lastFlushTime;
	Vector<EventRecord> pendingRecords;

	public static JSONObject commonHeaders;
	public static ThreadPoolExecutor uploadExecutor;
	public static ThreadPoolExecutor netExecutor;
	public static EventUploader instance;
	static boolean debug;

	static long minFlushIntervalMs = 30 * 1000;
	static long maxFlushIntervalMs = 120 * 1000;
	static {
		// Dropping the cached headers makes the next buildCommonHeaders call rebuild them with the
		// new language fields.
		Observer observer = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				if (data != null && data instanceof Notification) {
					Notification notification = (Notification) data;
					if (notification.matchesName("kt.language.changed")) {
						// language changed, reset common header
						// to be consistent with language changes.
						commonHeaders = null;
					}
				}
			}

		};

		NotificationCenter.addObserver(observer, "kt.language.changed");
	}

	/**
	 * Returns null whenever statsConfig is missing or its url or app_id is empty, so callers must
	 * check for null. The instance is created once, and later calls return it without copying a
	 * changed url or app_id into it.
	 */
	public synchronized static EventUploader getInstance() {
		if (GameConfig.statsConfig != null) {
			String baseUrl = GameConfig.statsConfig.optString("url");
			String appId = GameConfig.statsConfig.optString("app_id");
			if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(baseUrl)) {
				if (instance == null) {
					instance = new EventUploader();
					instance.appId = appId;
					instance.baseUrl = baseUrl;
					instance.cacheFileName = HashUtil.hash("elmetia_analytics_" + appId);
				}
				return instance;
			}
		}
		return null;
	}

	public void start(final Context context) {
		// A new sign is built for each session, and the forced flush sends whatever is already
		// pending.
		sessionSign = buildSign();
		flushIfNeeded(context, true);
	}

	public void stop(final Context context) {
		// The flush is only scheduled here and runs later on the upload thread, after the sign has
		// been cleared.
		flushIfNeeded(context, true);
		sessionSign = null;
	}

	public void logEvent(final Context context, String eventId, Map<String, Object> eventParams) {
		if (debug) {
			KTLog.v("KTPluginUMAnalytics", "logEvent,eventId=" + eventId + ",eventParams=" + eventParams);
		}
		if (!TextUtils.isEmpty(eventId)) {
			final EventRecord record = new EventRecord(eventId, eventParams);
			// Enqueue normally runs on the upload thread, so the flushIfNeeded below reads the size
			// before this record is added.
			try {
				getUploadExecutor().execute(new Runnable() {
					@Override
					public void run() {
						enqueue(context, record);
					}
				});
			} catch (RejectedExecutionException e) {
				// When the 50-task upload queue is full, the record is appended on the caller's
				// thread so it is not lost.
				enqueue(context, record);
			}
			flushIfNeeded(context, false);
		}
	}

	public void flushIfNeeded(final Context context, boolean force) {
		// A forced flush still needs at least one pending record; records that exist only in the
		// cache file wait for the count or age condition.
		if (shouldFlush() || (force && pendingRecords != null && !pendingRecords.isEmpty())) {
			try {
				getUploadExecutor().execute(new Runnable() {
					@Override
					public void run() {
						flushRecords(context);
					}
				});
			} catch (RejectedExecutionException e) {
				// A full queue skips this flush, and the records stay pending until the next
				// trigger.
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
	}

	public static ThreadPoolExecutor getUploadExecutor() {
		if (uploadExecutor == null) {
			// With one worker, enqueue and flush tasks run in the order they were submitted. On
			// API levels above 8, the core-thread timeout lets the worker exit after 15 idle
			// seconds.
			uploadExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			if (android.os.Build.VERSION.SDK_INT > 8)
				uploadExecutor.allowCoreThreadTimeOut(true);
			uploadExecutor.setThreadFactory(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ElmeTia-UMA");
					return t;
				}
			});
		}
		return uploadExecutor;
	}

	public static ThreadPoolExecutor getNetExecutor() {
		if (netExecutor == null) {
			// A separate single thread keeps network requests from blocking enqueue and flush
			// tasks on the upload thread.
			netExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			if (android.os.Build.VERSION.SDK_INT > 8)
				netExecutor.allowCoreThreadTimeOut(true);
			netExecutor.setThreadFactory(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ElmeTia-UMA-Net");
					return t;
				}
			});
		}
		return netExecutor;
	}

	public String buildSign() {
		// The current time in milliseconds makes each call produce a different sign.
		String sign = HashUtil.hash(System.currentTimeMillis() + appId + signingSalt);
		return sign;
	}

	public void enqueue(Context context, EventRecord record) {
		if (record != null) {

			if (pendingRecords == null) {
				pendingRecords = new Vector<EventRecord>();
			}
			// Locking on the Vector matches flushRecords, which copies and clears the list under
			// the same lock, so no record arrives between the copy and the clear.
			synchronized (pendingRecords) {
				pendingRecords.add(record);
			}
		}
	}

	public boolean shouldFlush() {
		// With maxAgeMs at 120000, a flush is due 120 seconds after the last one. With flushCount
		// at 80, the 81st pending record also triggers one.
		boolean timeToFire = System.currentTimeMillis() - lastFlushTime > config.maxAgeMs;
		boolean shouldFire = pendingRecords != null && pendingRecords.size() > config.flushCount;
		return (timeToFire || shouldFire);
	}

	public List<EventRecord> loadCachedRecords(Context context) {
		File cacheFile = new File(context.getFilesDir() + File.separator + cacheFileName);
		// The cache holds an int count followed by that many writeUTF JSON strings, as
		// persistRecords writes them.
		if (cacheFile.exists()) {
			try {
				FileInputStream fis = context.openFileInput(cacheFileName);
				DataInputStream dis = new DataInputStream(fis);
				int cnt = dis.readInt();
				ArrayList<EventRecord> records = new ArrayList<EventRecord>();
				for (int i = 0; i < cnt; i++) {
					String json = dis.readUTF();
					EventRecord record = new EventRecord();
					record.loadFromJson(json);
					if (record.valid) {
						records.add(record);
					}
				}
				fis.close();
				// The file is deleted once read, so its records live only in the returned list
				// until they are uploaded or saved again.
				cacheFile.delete();
				return records;
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return null;
	}

	public boolean persistRecords(Context context, List<EventRecord> records) {
		if (records != null && !records.isEmpty()) {
			try {
				// MODE_PRIVATE replaces any existing file, so the cache holds only the most
				// recently saved batch.
				FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos);
				int size = records.size();
				dos.writeInt(size);
				for (int i = 0; i < size; i++) {
					EventRecord r = records.get(i);
					// writeUTF throws for strings whose encoded length exceeds 65535 bytes; the
					// exception is caught and the method returns false.
					dos.writeUTF(r.toJson().toString());
				}
				fos.flush();
				fos.close();
				return true;
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return false;
	}

	public static JSONObject buildCommonHeaders(Context context) {
		// The static fields are built once and shared; the fields set after this block can change
		// between calls, so they are refreshed every time.
		if (commonHeaders == null) {
			try {
				commonHeaders = new JSONObject();
				commonHeaders.put("appkey", AppContext.getAppKey());
				commonHeaders.put("platform", "Android");
				commonHeaders.put("sdk_version", CoreDefaults.getSdkVersion(context));
				commonHeaders.put("channel", DateUtils.getChannel());
				commonHeaders.put("app_version", SysUtils.getVersionName(context));
				commonHeaders.put("country", Locale.getDefault().getCountry());
				commonHeaders.put("app_name", SysUtils.getAppName(context));
				commonHeaders.put("language", SysUtils.iOSStyleLanguage(context));
				commonHeaders.put("language_code", SysUtils.languageCode(context));
				ToastUtil.putDeviceInfo(context, commonHeaders);
				commonHeaders.put("device", SysUtils.getDeviceName());
				commonHeaders.put("os_version", android.os.Build.VERSION.RELEASE);
				commonHeaders.put("os", "Android");
				commonHeaders.put("timezone", AppConfig2.timezone);
				commonHeaders.put("sdk_type", "0");

			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		try {
			commonHeaders.put("network_type", SysUtils.getConnectionType(context));
			commonHeaders.put("business_mode", GameConfig.businessMode);
			// 设置abTest的两个参数
			if (GameConfig.abTestConfig != null) {
				commonHeaders.put("abtest_role", GameConfig.abTestConfig.role);
				commonHeaders.put("abtest_exp_id", GameConfig.abTestConfig.expId);
			} else {
				// Removing the keys keeps abtest values from an earlier config out of later
				// requests.
				commonHeaders.remove("abtest_role");
				commonHeaders.remove("abtest_exp_id");
			}

			commonHeaders.put("elmetia_service_on", ElmeTia.isEnabled() ? "1" : "0");
		} catch (JSONException e) {

		}
		return commonHeaders;
	}

	public JSONArray toJsonArray(Context context, List<EventRecord> records) {
		if (records != null && !records.isEmpty()) {
			try {
				JSONArray array = new JSONArray();
				for (EventRecord item : records) {
					array.put(item.toJson());
				}
				return array;
			} catch (Exception e) {
				KTLog.d("KTPluginUMAnalytics", "", e);
			}
		}
		return null;
	}

	/**
	 * Synchronized so two flushes cannot interleave their reads of the cache file and the pending
	 * list.
	 */
	public synchronized void flushRecords(final Context context) {
		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(baseUrl)) {
			Vector<EventRecord> records = new Vector<EventRecord>();
			try {
				// Stamped at the start, so a flush that fails or is slow still restarts the age
				// interval.
				lastFlushTime = System.currentTimeMillis();
				List<EventRecord> localRecords = loadCachedRecords(context);
				if (localRecords != null) {
					records.addAll(localRecords);
				}
				if (pendingRecords != null) {
					synchronized (pendingRecords) {
						// Cached records come first and pending ones after, so older events lead
						// the batch.
						records.addAll(pendingRecords);
						pendingRecords.clear();
					}
				}
				if (!records.isEmpty()) {
					if (!SysUtils.isNetworkAvailable(context)) {
						// Reason 1 means no network: the whole merged batch is trimmed and written
						// back to the cache.
						handleFailedBatch(context, records, 1);
					} else {
						final Vector<EventRecord> batch = records;
						JSONObject headers = buildCommonHeaders(context);
						JSONArray datas = toJsonArray(context, records);
						KTNetRequest request = new KTNetRequest();
						request.setDispatchResponseInMainThread(false);
						request.addParameter("app_id", appId);
						request.addParameter("headers", headers.toString());
						request.addParameter("datas", datas.toString());
						// Sent as multipart form data with app_id, the header JSON and the record
						// array as JSON strings; the response is handled off the main thread.
						request.setURL(baseUrl + "/1/app/record");
						request.setExecuteService(getNetExecutor());
						request.setHttpMethod(1);
						request.setMIMEDataParser(KTNetJSONParser.getInstance());
						request.setContentType("multipart/form-data");
						request.setModelParser(new KTNetModelParser() {

							@Override
							public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {
								if (mimeObj != null && mimeObj instanceof JSONObject) {
									JSONObject response_ok = (JSONObject) mimeObj;
									// Only a JSON body with code 0 counts as success; any other
									// body, or a reply that is not JSON, takes the failure branch.
									if (response_ok.optInt("code") == 0) {
										return true;
									}
								}
								return false;
							}

							@Override
							public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
								return mimeObj;
							}

							@Override
							public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
								return mimeObj;
							}

						});
						request.addListener(new KTNetRequestAdapter() {

							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
								if (success) {
									// The cache file was already removed while loading; this call
									// also resets lastFlushTime.
									deleteCachedRecords(context);
								} else {
									handleFailedBatch(context, batch, 2);
								}
							}

						});
						KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
						dispatcher.dispatchRequest(request);
					}
				}
			} catch (Exception e) {
				if (debug) {
					KTLog.e("KTPluginUMAnalytics", "", e);
				}
				// Any exception while building the request is handled like an upload failure.
				handleFailedBatch(context, records, 2);
			}
		}
	}

	/**
	 * Only reason 1 schedules a write; for any other reason the batch is not written and only the
	 * flush timer is reset. The write is posted to the upload executor, so when called from
	 * flushRecords it runs after the current flush ends.
	 */
	public void handleFailedBatch(final Context context, Vector<EventRecord> records, int reason) {
		lastFlushTime = System.currentTimeMillis();
		if (reason == 1) {
			final Vector<EventRecord> trimed = trimRecords(context, records);
			getUploadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					persistRecords(context, trimed);
				}
			});
		}
	}

	public void deleteCachedRecords(Context context) {
		lastFlushTime = System.currentTimeMillis();
		File cacheFile = new File(context.getFilesDir() + File.separator + cacheFileName);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
	}

	public Vector<EventRecord> trimRecords(Context context, Vector<EventRecord> records) {
		// For example, 230 records with maxCacheSize 200 and trimCount 50 are sorted oldest first;
		// one pass removes the 50 oldest and leaves 180.
		if (records != null && records.size() > config.maxCacheSize) {
			Collections.sort(records, new Comparator() {

				@Override
				public int compare(Object arg0, Object arg1) {
					return compareByTimestamp((EventRecord) arg0, (EventRecord) arg1);
				}

				public int compareByTimestamp(EventRecord pendingRecord1, EventRecord pendingRecord2) {
					long diff = pendingRecord1.timestamp - pendingRecord2.timestamp;
					// Comparing the sign of the difference avoids the overflow that casting a long
					// difference to int could cause.
					return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
				}
			});
			while (records.size() > config.maxCacheSize) {
				for (int i = 0; i < config.trimCount; i++) {
					records.remove(0);
				}
			}
		}
		return records;
	}
}
