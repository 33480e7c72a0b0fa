/*
 * Dialog that closes itself when a "kt.dismiss" notification is posted, and posts that same
 * notification when it leaves the window. It registers as an observer in onCreate, and update()
 * unregisters it before closing it through onClose. Back presses go to the PageContainer passed in
 * at construction.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.widget.PageContainer;

import java.util.Observable;
import java.util.Observer;

public class EventDismissDialog extends BaseDialog implements Observer {
	public PageContainer subController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens here, not in the constructor, so a dialog that was built but never
		// created does not react to the broadcast.
		NotificationCenter.addObserver(this, "kt.dismiss");
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
	}

	public EventDismissDialog(Context context, PageContainer subController) {
		super(context);
		this.subController = subController;
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the page container rather than left to the dialog's default back
		// handling.
		subController.handleBack(getContext());
	};

	@Override
	public void onClose(Context activityContext) {
		DisplayUtil.dismissDialog(this);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Posted after super so that other open instances still registered for "kt.dismiss" close
		// as well.
		NotificationCenter.postNotification("kt.dismiss");
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			if (data instanceof com.lanvotec.notification.Notification) {
				com.lanvotec.notification.Notification n = (com.lanvotec.notification.Notification) data;
				if (n.matchesName("kt.dismiss")) {
					// Unregisters before closing so this dialog stops receiving later "kt.dismiss"
					// posts; the argument to onClose is not used by its body here.
					NotificationCenter.removeObserver(this);
					onClose(null);
				}
			}

		}
	}
}
