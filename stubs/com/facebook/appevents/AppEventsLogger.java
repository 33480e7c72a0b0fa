/*
 * Stand-in for the Facebook SDK (com.facebook), which signs players in through Facebook. Sign-in
 * services are not rebuilt here: this keeps only the members the game calls.
 * The app-events logger keeps what it is given: each event's name, value and parameters.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

	public static class Event {
		public final String name;
		public final BigDecimal value;
		public final Currency currency;
		public final Bundle parameters;

		Event(String name, BigDecimal value, Currency currency, Bundle parameters) {
			this.name = name;
			this.value = value;
			this.currency = currency;
			this.parameters = parameters;
		}
	}

	private final List<Event> events = new ArrayList<Event>();

	/**
	 * The context is ignored and each logger keeps its own events, where the SDK's loggers send
	 * them on to Facebook.
	 */
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		events.add(new Event(eventName, null, null, parameters));
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		events.add(new Event("fb_mobile_purchase", purchaseAmount, currency, parameters));
	}

	public List<Event> getEvents() {
		return events;
	}
}
