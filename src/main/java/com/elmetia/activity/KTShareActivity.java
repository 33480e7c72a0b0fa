/*
 * Wraps one external share so its outcome can be broadcast. onCreate launches the prepared intent
 * once. Either a failed launch or onActivityResult leads to finishShare, which clears the
 * share-in-progress flag, enqueues the result notice and closes this activity.
 */
package com.elmetia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.CoreConfig;
import com.elmetia.sns.KTSNSUtils;

/**
 * Runs one share that KTSNSUtils prepared: starts the chosen app with the share intent (extra
 * "intent") and, when it returns, posts "kt.share.result" with arg1 1 for a completed share, 0
 * otherwise. A channel whose check_result is set counts only a RESULT_OK answer as completed; for
 * the others, coming back from the app is enough.
 */
public class KTShareActivity extends Activity {

	KTSNSUtils.Channel channel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channel = getIntent().getParcelableExtra("channel");
		// On re-creation the launch is skipped, so a restored activity does not start the share a
		// second time.
		if (savedInstanceState == null) {
			Intent share = getIntent().getParcelableExtra("intent");
			try {
				startActivityForResult(share, 1);
			} catch (ActivityNotFoundException e) {
				KTLog.e("KTShareActivity", "no app for the share", e);
				finishShare(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing channel counts as unchecked, so any return from the app reports a completed
		// share.
		boolean checked = channel != null && channel.checkResult;
		finishShare(!checked || resultCode == RESULT_OK);
	}

	void finishShare(boolean completed) {
		CoreConfig.setShareInProgress(false);
		Notification notification = new Notification("kt.share.result");
		notification.arg1 = completed ? 1 : 0;
		NotificationCenter.enqueueNotification(notification);
		finish();
	}
}
