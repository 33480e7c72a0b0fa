/*
 * Holds one JSON payload per report, alongside a static pool keyed by string to vectors of
 * reports. toString returns the payload's JSON text.
 */
package com.elmetia.storage;

import android.annotation.TargetApi;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

@TargetApi(3)
public class EventReport {

	public static Hashtable<String, Vector<EventReport>> pool = new Hashtable<String, Vector<EventReport>>();
	public JSONObject payload;

	public static synchronized void submit(Object activity, String category,
			String event, String displayId, String subDisplayId) {
	}

	@Override
	public String toString() {
		return payload.toString();
	}

}
