/*
 * Handles a scheduled local-notification broadcast. If the game is visible it shows nothing;
 * otherwise it posts a notification whose tap brings AppActivity to the front. In both cases it
 * then cancels the alarm registered under the notification's ID.
 */
package org.cocos2dx.lua;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.benmangguo.battleship.R;

public class LocalNotificationReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The ID serves as both the notification tag and the intent action that
		// cancelLocalNotification matches on.
		String notificationID = intent.getStringExtra("notification_id");
		if (AppActivity.isVisible) {
			cancelLocalNotification(context, notificationID);
			Log.d("LocalNotificationReceiver", "LocalNotificationReceiver: is active not show");
		} else {
			Log.d("LocalNotificationReceiver", "LocalNotificationReceiver: will show notification");

			String message = intent.getStringExtra("message");

			Intent launchIntent = new Intent(context, AppActivity.class);
			// REORDER_TO_FRONT brings an existing AppActivity forward instead of stacking a new
			// one, and FLAG_UPDATE_CURRENT reuses request code 0 with fresh extras.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// 通知栏
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context);
			mBuilder.setContentTitle(context.getString(R.string.app_name))
					.setContentText(message) // 设置通知内容
					.setSmallIcon(R.drawable.icon)
					.setTicker(message)
					.setAutoCancel(true) // 设置消失模式( 点击自动消失 )
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setContentIntent(contentIntent);
			// 获取通知管理器对象
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// With the ID as tag and a fixed id of 0, a later notification with the same ID
			// replaces the earlier one.
			mNotificationManager.notify(notificationID, 0, mBuilder.build());

			cancelLocalNotification(context, notificationID);
		}
	}
	
	/**
	 * Rebuilds an intent with this receiver and the ID as action; AlarmManager.cancel removes
	 * alarms whose intents match on these and ignores extras.
	 */
	private void cancelLocalNotification(Context context, String alarmID)
	{
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.setAction(alarmID);

		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
