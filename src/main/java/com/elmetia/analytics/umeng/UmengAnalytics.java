/*
 * Collects analytics events per app key, keeps them in memory, and uploads them in batches as JSON
 * to an app_logs endpoint. The plugin entry points read a HashMap of arguments and pass them on.
 * They look up or create the instance for the key through getInstance, then call startSession,
 * endSession or logEvent. logEvent stamps each event with the current session and appends it to
 * pendingEvents on a single-thread work executor. It schedules flushEvents when shouldFlush sees
 * enough elapsed time or enough pending events. flushEvents merges any events left in the key's
 * cache file with the pending ones, then posts them on the net executor or, when offline, trims
 * them and writes them back to the cache file.
 */
package com.elmetia.analytics.umeng;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.HashUtil;
import com.elmetia.support.ToastUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmengAnalytics {
	
	/**
	 * Both pools are created lazily by their getters; event adds, flushes and cache writes go to
	 * workExecutor, upload requests to netExecutor.
	 */
	public static ThreadPoolExecutor workExecutor;
	public static ThreadPoolExecutor netExecutor;
	
	/**
	 * Static switch shared by every instance; it only gates some log output, and events are
	 * recorded and sent either way.
	 */
	static boolean enabled;
	static long shortTimeoutMillis = 30000;
	/**
	 * 4*60000/6 evaluates to 40000 ms.
	 */
	static long longTimeoutMillis = 4*60000/6;
	/**
	 * Static, so a channel set through any instance goes into every instance's header.
	 */
	static String channel;
	
	/**
	 * One instance per app key, filled by getInstance.
	 */
	static Hashtable<String,UmengAnalytics> instances;
	
	String appKey;
	String deviceId;
	String cacheFileName;
	String sessionId;
	/**
	 * Starts at 0, so the time test in shouldFlush passes on the first call.
	 */
	long lastSendTime;
	
	UmengConfig config = new UmengConfig();
	/**
	 * Created by the first addEvent; flushEvents copies and clears it under a lock on the same
	 * object.
	 */
	Vector<UmengEvent> pendingEvents;//各种event事件
	
	//=============================================================================//
	//						PUBLIC APIs		事件								//
	//=============================================================================//
	
	public void setChannel(Context context,HashMap datas,KTPluginExecutor.Callback callback) {
		// A missing or empty value leaves the previous channel in place.
		if (datas != null) {
			String channel = (String)datas.get("channel");
			if (!TextUtils.isEmpty(channel))
				this.channel = channel;
		}
	}
	
	public void onStartSession(Context context,HashMap datas,KTPluginExecutor.Callback callback) {//开始统计
		// A missing or empty appKey does nothing; otherwise the key's instance is created if
		// needed and gets a fresh session id.
		if (datas != null) {
			String appKey = (String)datas.get("appKey");
			if (!TextUtils.isEmpty(appKey))
				getInstance(context,appKey).startSession(context);
		}
	}
	
	public void onEndSession(Context context,HashMap datas,KTPluginExecutor.Callback callback) {//结束统计
		if (datas != null) {
			String appKey = (String)datas.get("appKey");
			if (!TextUtils.isEmpty(appKey))
				getInstance(context,appKey).endSession(context);
		}
	}
	
	public void onEvent(Context context,HashMap datas,KTPluginExecutor.Callback callback) {//参数统计
		if (datas != null) {
			String appKey = (String)datas.get("appKey");
			if (!TextUtils.isEmpty(appKey)) {
				String eventId = (String)datas.get("eventId");
				// params may be absent; a null map gives an event without params.
				Map params = (Map)datas.get("params");
				getInstance(context,appKey).logEvent(context, eventId, params);
			}
		}
	}
	
	public void setEnabled(Context context,HashMap datas,KTPluginExecutor.Callback callback) {
		if (datas != null) {
			Boolean b = (Boolean)datas.get("enabled");
			// A missing value disables, since null maps to false.
			enabled = b == null? false : b.booleanValue();
		}
	}
	
	public void startSession(Context context) {
		sessionId = generateSessionId();
	}
	
	public void endSession(Context context) {
		// Clearing the id makes the next logEvent on this instance generate a new one, so no event
		// is ever queued without a session.
		sessionId = null;
	}
	
	public void logEvent(final Context context,String eventId,Map<String,String> eventParams) {
		if (enabled)
			KTLog.v("KTPluginUMAnalytics", "logEvent,eventId="+eventId+",eventParams="+eventParams);
		
		// Events with a null or empty id are dropped without being queued.
		if (!TextUtils.isEmpty(eventId)) {
			final UmengEvent event = new UmengEvent(appKey,eventId,eventParams);
			if (sessionId == null)
				sessionId = generateSessionId();
				
			event.session = sessionId;
			// The add runs on the single work thread, so it is ordered before the flush queued
			// below. If the 50-slot queue is full, the add runs on the caller's thread instead.
			try {
				getWorkExecutor().execute(new Runnable(){
					public void run(){
						addEvent(context,event);
					}
				});
			} catch (RejectedExecutionException e) {
				addEvent(context,event);
			}
			
			// shouldFlush is read right away, so its count may not include this event yet; a
			// rejected flush is only logged and the events wait for a later call.
			if (shouldFlush()) {
				try {
					getWorkExecutor().execute(new Runnable() {
						public void run() {
							flushEvents(context);
						}
					});
				} catch (RejectedExecutionException e) {
					KTLog.d("KTPluginUMAnalytics", "", e);
				}
			}
		}
	}
	
	/**
	 * One core and one maximum thread with a 50-slot bounded queue, so tasks run one at a time in
	 * submission order. execute throws RejectedExecutionException when one task is running and 50
	 * are waiting. On API levels above 8 the idle thread exits after 15 seconds.
	 */
	@SuppressLint("NewApi")
	public static ThreadPoolExecutor getWorkExecutor() {//创建新线程池子
		if (workExecutor == null) {
			workExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(50));
			if (android.os.Build.VERSION.SDK_INT > 8)
				workExecutor.allowCoreThreadTimeOut(true);
			workExecutor.setThreadFactory(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ElmeTia-UMA");
					return t;
				}
			});
		}
		return workExecutor;
	}
	
	
	/**
	 * Same shape as the work pool but with its own thread; flushEvents hands it to each upload
	 * request as the execute service.
	 */
	@SuppressLint("NewApi")
	public static ThreadPoolExecutor getNetExecutor() {//创建新线程池子
		if (netExecutor == null) {
			netExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(50));
			if (android.os.Build.VERSION.SDK_INT > 8)
				netExecutor.allowCoreThreadTimeOut(true);
			netExecutor.setThreadFactory(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ElmeTia-UMA-Net");
					return t;
				}
			});
		}
		return netExecutor;
	}
	
	
	//=============================================================================//
	//						PRIVATE APIs	统计的设备信息等等						//
	//=============================================================================//
	
	public String generateSessionId() {
		// The current time in milliseconds makes each call differ; the concatenation is hashed
		// with HashUtil.
		String s = System.currentTimeMillis() + appKey + deviceId;
		return HashUtil.hash(s);
	}
	
	public void initDeviceId(Context context) {
		deviceId = ToastUtil.getDeviceId(context);
	}
	
	/**
	 * Returns null for an empty key. A new instance gets its app key, device id and cache file
	 * name set once here; later calls with the same key return the stored instance unchanged.
	 */
	public static UmengAnalytics getInstance(Context context, String appKey) {//根据appKey创建UmengAnalytics
		if (TextUtils.isEmpty(appKey))
			return null;
		
		if (instances == null)
			instances = new Hashtable<String,UmengAnalytics>();
		
		UmengAnalytics analytics = instances.get(appKey);
		if (analytics == null) {
			analytics = new UmengAnalytics();
			instances.put(appKey, analytics);
			
			analytics.appKey = appKey;
			analytics.initDeviceId(context);//获取设备id号
			// Hashing the prefixed key gives each app key its own file in the app's files
			// directory.
			analytics.cacheFileName = HashUtil.hash("elmetia_analytics_"+appKey);
		}
		
		return analytics;
	}
	
	//=============================================================================//
	//						EVENT LIFE CYCLE	添加 存储		上传                  //
	//=============================================================================//
	
	public void addEvent(Context context,UmengEvent event) {//添加事件
		// Null events are ignored.
		if (event != null) {
			if (pendingEvents == null)
				pendingEvents = new Vector<UmengEvent>();
			synchronized (pendingEvents) {
				pendingEvents.add(event);//添加到 pendingEvents集合中去
			}
		}
	}
	
	public boolean shouldFlush() {
		// Flush when more than sendIntervalMillis (40000) has passed since lastSendTime, or when
		// more than flushEventCount events are pending; 31 pending events trigger it even right
		// after a send.
		boolean hit0 = System.currentTimeMillis() - lastSendTime > config.sendIntervalMillis;
		boolean hit1 = (pendingEvents != null && pendingEvents.size() > config.flushEventCount);
		return hit0 || hit1;
	}
	
	/**
	 * Reads the format written by saveEvents: an int count followed by that many UTF strings, each
	 * one event's toJson. Entries whose JSON fails to parse are skipped. Returns null when there
	 * is no file or reading fails.
	 */
	public List<UmengEvent> loadEvents(Context context) {
		List<UmengEvent> events = null;
		File cache = new File(context.getFilesDir() + File.separator + cacheFileName);
		if (cache.exists()) {
			try {
				FileInputStream fin = context.openFileInput(cacheFileName);
				DataInputStream din = new DataInputStream(fin);
				int size = din.readInt();
				List<UmengEvent> loaded = new ArrayList<UmengEvent>();
				for (int i = 0; i < size; i++) {
					String json = din.readUTF();
					final UmengEvent event = new UmengEvent();
					event.fromJson(json);
					if (event.valid)
						loaded.add(event);
				}
				fin.close();
				// The file is removed once read, so the same events are not loaded twice; on any
				// exception the file stays and null is returned.
				cache.delete();
				events = loaded;
			}catch(Exception e) {
				KTLog.d("KTPluginUMAnalytics","",e);
			}
		}	
		
		return events;
	}
	
	/**
	 * Null or empty input writes nothing and returns false. openFileOutput with MODE_PRIVATE
	 * replaces the whole file, so it then holds exactly the given list.
	 */
	public boolean saveEvents(Context context,List<UmengEvent> events) {
		if (events == null || events.isEmpty())
			return false;
		
		try {
			FileOutputStream fout = context.openFileOutput(cacheFileName,Context.MODE_PRIVATE);
			DataOutputStream dout = new DataOutputStream(fout);
			int size = events.size();
			dout.writeInt(size);
			for (int i = 0; i < size; i++) {
				String json = events.get(i).toJson().toString();
				// writeUTF throws when an encoded string exceeds 65535 bytes; the catch turns that
				// into a false return.
				dout.writeUTF(json);
			}
			fout.flush();
			fout.close();
			return true;
		}catch(Exception e) {
			KTLog.d("KTPluginUMAnalytics","",e);
		}
		return false;
	}
	
	/**
	 * Any exception from put or the SysUtils calls returns null, and buildPayload then leaves the
	 * header key out.
	 */
	public JSONObject buildHeader(Context context) {
		JSONObject header = null;
		try {
			header = new JSONObject();
			header.put("appkey", appKey);
			header.put("device_id", deviceId);
			header.put("mc", SysUtils.getMac(context));
			header.put("sdk_type", "Android");
			header.put("sdk_subtype", "REST");
			header.put("sdk_version", "1.2");
			if (!TextUtils.isEmpty(channel))
				header.put("channel", channel);
			header.put("app_version", SysUtils.getVersionName(context));
		}catch(Exception e) {
			KTLog.d("KTPluginUMAnalytics","",e);
			header = null;
		}
		
		return header;
	}
	
	/**
	 * Groups events by session and builds {"ekv":[{session:[event,...]},...]}, with each event in
	 * toUploadJson form. Sessions follow the Hashtable's enumeration order; events keep their list
	 * order within a session.
	 */
	public JSONObject buildBody(Context context,List<UmengEvent> events) {
		if (events == null || events.isEmpty())
			return null;
		
		Hashtable<String,ArrayList<UmengEvent>> bodies = new Hashtable<String,ArrayList<UmengEvent>>();
		
		for (UmengEvent event : events) {//将事件根据sessionId分类放入map集合
			String key = event.session;
			if (bodies.containsKey(key)) {
				ArrayList<UmengEvent> list = bodies.get(key);
				list.add(event);
			}else {
				ArrayList<UmengEvent> list = new ArrayList<UmengEvent>();
				list.add(event);
				bodies.put(key, list);
			}
		}
		
		JSONObject body;
		
		try {
			body = new JSONObject();
			
			JSONArray array = new JSONArray();
			Enumeration<String> keys = bodies.keys();
			while(keys.hasMoreElements()) {
				String session = keys.nextElement();
				ArrayList<UmengEvent> elist = bodies.get(session);
				JSONArray ary = new JSONArray();
				for (UmengEvent e : elist)
					ary.put(e.toUploadJson());
				
				JSONObject obj = new JSONObject();
				obj.put(session, ary);
				array.put(obj);
			}
			
			body.put("ekv", array);
		}catch(Exception e) {
			KTLog.d("KTPluginUMAnalytics","",e);
			body = null;
		}
		
		return body;
	}
	

	

	
	/**
	 * Header and body are built separately; org.json drops a key whose value is null, so a failed
	 * part leaves that key out instead of failing the whole payload.
	 */
	public JSONObject buildPayload(Context context,List<UmengEvent> events) {
		JSONObject payload = null;
		try {
			payload = new JSONObject();
			
			payload.put("header", buildHeader(context));
			payload.put("body", buildBody(context,events));
		}catch(Exception e) {
			KTLog.d("KTPluginUMAnalytics","",e);
			payload = null;
		}
		
		return payload;
	}

	/***
	 * Post事件到服务器
	 * @param context
	 */
	public synchronized void flushEvents(Context context) {

		try{
			// Set first so the time test in shouldFlush restarts even when this flush finds
			// nothing or fails. The method is synchronized, so two flushes of one instance never
			// overlap.
			lastSendTime = System.currentTimeMillis();
			Vector<UmengEvent> events = new Vector<UmengEvent>();
			
			// Cached events go first, then the pending ones. Pending events are copied and cleared
			// in one locked step, so events added meanwhile wait for the next flush.
			List<UmengEvent> cacheds = loadEvents(context);
			if (cacheds != null)
				events.addAll(cacheds);
			synchronized (pendingEvents) {//加锁 pendingEvents
				events.addAll(pendingEvents);
				pendingEvents.clear();
			}
			
			if (events.isEmpty())
				return;
			
			// Without a network connection the merged events are trimmed and written back to the
			// cache file.
			if (!SysUtils.isNetworkAvailable(context)) {
				cacheFailedEvents(context,events,1);
				return;
			}
			
			JSONObject payload = buildPayload(context,events);//payload获取,包括全部上传字段
			
			try {
				String json = payload.toString();//将全部上传字段转化成json
				if (enabled)
					KTLog.i("KTPluginUMAnalytics", json);
				KTNetRequest request = new KTNetRequest();
				request.setDispatchResponseInMainThread(false);
				// The whole payload travels as one form parameter named content.
				request.addParameter("content", json);
				request.setURL(com.elmetia.core.ApiUrls.buildUrl("app_logs"));
				request.setExecuteService(getNetExecutor());
				request.addHttpHeader("Content-Type", "application/x-www-form-urlencoded");
				
				// Builds a string such as "KTSDK/1.2 MyApp/2.0 Brand-Model/11 <hashed app key>",
				// then URL-encodes it as UTF-8 for the X-Umeng-Sdk header.
				StringBuilder sb = new StringBuilder();
				sb.append("KTSDK/" + "1.2"+ " ");
				sb.append(SysUtils.getAppName(context)).append('/').append(SysUtils.getVersionName(context));
				sb.append(' ');
				sb.append(android.os.Build.BRAND).append('-').append(android.os.Build.MODEL);
				sb.append('/').append(android.os.Build.VERSION.RELEASE);
				sb.append(' ').append(HashUtil.hash(appKey));
				String ua = URLEncoder.encode(sb.toString(),"utf-8");
				request.addHttpHeader("X-Umeng-Sdk", ua);
				
				request.setHttpMethod(1);
				request.setMIMEDataParser(KTNetJSONParser.getInstance());
				request.setModelParser(new KTNetModelParser() {
					public boolean checkSuccess(KTNetRequest request, KTNetResponse response,
							Object mimeObj) {
						// Success means the parsed body is a JSONObject whose success field equals
						// "ok", ignoring case.
						return mimeObj != null && mimeObj instanceof JSONObject ?
								("ok".equalsIgnoreCase(((JSONObject)mimeObj).optString("success"))) : false;
					}
					
					public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
						return null;
					}
					
					public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
						return null;
					}
				});
				request.addListener(new KTNetRequestAdapter() {
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object successModel, Object failureModel) {
						// Success deletes the cache file; failure passes the merged events to
						// cacheFailedEvents with type 2.
						if (success) {
							clearCache(context);
						}else {
							cacheFailedEvents(context,events,2);
						}
					}
				});
				new KTNetDefaultDispatcher().dispatchRequest(request);
			}catch(Exception e) {
				// An exception while building or dispatching the request is handled like a failed
				// response.
				if (enabled)
					KTLog.e("KTPluginUMAnalytics","",e);
				
				cacheFailedEvents(context,events,2);
			}
			
		}catch(Exception e) {
		
		}
		
	}
	
	public void cacheFailedEvents(final Context context,final Vector<UmengEvent> events,int type) {
		// Both types reset lastSendTime. Type 1 trims the events and writes them to the cache file
		// on the work thread; type 2 does nothing more.
		lastSendTime = System.currentTimeMillis();//通过设置时间判断存储到 config.sendIntervalMillis = 40000L
		switch(type) {
			case 1:
				final Vector<UmengEvent> trimmed = trimEvents(context,events);
				// If the work queue is full, execute throws here; when called from flushEvents,
				// its outer catch absorbs that.
				getWorkExecutor().execute(new Runnable() {
					public void run(){
						saveEvents(context,trimmed);
					}
				});
				break;
			case 2:
				break;
		}
	}
	
	public void clearCache(Context context) {//清理缓存
		// Resets the send timer as well as removing the file.
		lastSendTime = System.currentTimeMillis();

		File cache = new File(context.getFilesDir() + File.separator + cacheFileName);
		if (cache.exists())
			cache.delete();
	}
	
	/**
	 * Sorts the vector in place, oldest timestamp first. While more than maxCachedEvents remain,
	 * it removes the trimBatchSize oldest at a time. With 200 and 50, 230 events become 180 and
	 * 420 become 170.
	 */
	public Vector<UmengEvent> trimEvents(Context context,Vector<UmengEvent> events) {
		if (events != null && events.size() > config.maxCachedEvents) {
			Collections.sort(events, new Comparator<UmengEvent>() {
				public int compare(UmengEvent e1, UmengEvent e2) {
					// Comparing the sign of the long difference avoids truncating it to int.
					final long d = e1.timestamp - e2.timestamp;
					return d < 0 ? -1 : (d > 0 ? 1 : 0);
				}
			});
			
			while(events.size() > config.maxCachedEvents)
				for (int i = 0; i < config.trimBatchSize; i++)
					events.remove(0);
		}
		return events;
	}
	


}
