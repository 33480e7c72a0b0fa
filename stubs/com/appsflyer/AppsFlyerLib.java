/*
 * Stand-in for the AppsFlyer attribution SDK. It keeps each event it is given, with its values.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	public static class Event {
		public final String name;
		public final Map<String, Object> values;

		Event(String name, Map<String, Object> values) {
			this.name = name;
			this.values = values;
		}
	}

	private final List<Event> events = new ArrayList<Event>();

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	/**
	 * Only records the event with a copy of its values, while the real SDK sends it to AppsFlyer's
	 * servers.
	 */
	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		events.add(new Event(eventName, new HashMap<String, Object>(eventValues)));
	}

	public List<Event> getEvents() {
		return events;
	}
}
