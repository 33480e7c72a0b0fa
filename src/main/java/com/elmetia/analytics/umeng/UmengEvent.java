/*
 * Holds one analytics event: its id, session, timestamp and string params. toJson and fromJson
 * round-trip the full event through the cache file. toUploadJson builds the compact form used in
 * the upload body, with params flattened beside id and ts.
 */
package com.elmetia.analytics.umeng;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UmengEvent {

	/**
	 * Only fromJson clears this, when the JSON fails to parse; toJson then returns null and
	 * loadEvents drops the event.
	 */
	boolean valid = true;
	
	String session;
	String eventId;
	@Deprecated
	long duration;
	long timestamp;
	Hashtable<String,String> params;
	
	UmengEvent() {
		
	}
	
	/**
	 * Stamps the current time and copies the given params into a Hashtable; with null params the
	 * event has no params map.
	 */
	UmengEvent(String appKey,String eventId,Map<String,String> eventParams) {
		this.eventId = eventId;
		timestamp = System.currentTimeMillis();
		
		if (eventParams != null) {
			Set<String> keys = eventParams.keySet();
			params = new Hashtable<String,String>();
			for (String k : keys) {
				String v = eventParams.get(k);
				params.put(k, v);
			}
		}
	}
	
	void fromJson(String json) {
		// Missing keys read as an empty string or 0, and an empty input leaves every field at its
		// default with valid still true.
		if (!TextUtils.isEmpty(json))
			try {
				JSONObject jobj = new JSONObject(json);
				session = jobj.optString("session");
				eventId = jobj.optString("eventId");
				duration = jobj.optLong("duration");
				timestamp = jobj.optLong("timestamp");
				JSONObject jparams = jobj.optJSONObject("params");
				if (jparams != null) {
					params = new Hashtable<String,String>();
					Iterator<String> keys = jparams.keys();
					while(keys.hasNext()) {
						String k = keys.next();
						String v = jparams.optString(k);
						params.put(k, v);
					}
				}
			}catch(Exception e) {
				valid = false;
			}
	}
	
	JSONObject toJson() {	
		try {
			if (valid) {
				JSONObject job = new JSONObject();
				
				job.put("session",session);
				job.put("eventId", eventId);//事件编号
				job.put("duration", duration);//时间
				job.put("timestamp", timestamp);
				
				if (params != null) {
					JSONObject jparams = new JSONObject();
					Enumeration<String> keys = params.keys();
					while(keys.hasMoreElements()) {
						String k = keys.nextElement();
						String v = params.get(k);
						jparams.put(k,v);
					}
					job.put("params", jparams);//内容
				}
				
				return job;
			}
			
		}catch(Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Params are written into the same object after id and ts, so a param named id or ts replaces
	 * that value.
	 */
	JSONObject toUploadJson() {
		JSONObject job;
		try {
			job = new JSONObject();
			job.put("id", eventId);
			job.put("ts",timestamp);//时间戳
			
			if (params != null) {
				Enumeration<String> keys = params.keys();
				while(keys.hasMoreElements()) {
					String k = keys.nextElement();
					String v = params.get(k);
					job.put(k, v);
				}
			}
		}catch(Exception e) {
			KTLog.d("KTUMEvent","",e);
			job = null;
		}
		return job;
	}
	
}
