/*
 * Sends LocalNotificationReceiver the intent that an alarm would carry: the tag as action and as
 * notification_id, plus the message. It checks that a notification appears only after the activity
 * is paused, with the app name as title and the message as text.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

	@After
	public void tearDown() {
		DeviceInfo.purge();
	}

	/**
	 * The broadcast is delivered through the main looper, so idling it makes the receiver run
	 * before the caller asserts.
	 */
	private static void deliverAlarm(Context context, String tag, String message) {
		Intent alarm = new Intent(context, LocalNotificationReceiver.class);
		alarm.setAction(tag);
		alarm.putExtra("notification_id", tag);
		alarm.putExtra("message", message);
		context.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmShowsANotificationOnlyInTheBackground() {
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		Context context = game.get().getApplicationContext();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The activity is resumed after setup, so this first alarm must show nothing.
		deliverAlarm(context, "energy", "Your energy is full");
		assertEquals(0, shadowOf(nm).size());

		// Pausing is what puts the game in the background for the receiver.
		game.pause();
		deliverAlarm(context, "energy", "Your energy is full");
		assertEquals(1, shadowOf(nm).size());
		// Found by the tag "energy" and id 0, the same key that BMGWrapperTest reads.
		Notification n = shadowOf(nm).getNotification("energy", 0);
		assertEquals("Battleship", shadowOf(n).getContentTitle().toString());
		assertEquals("Your energy is full", shadowOf(n).getContentText().toString());
	}
}
