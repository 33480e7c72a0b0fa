/*
 * Dialog that hosts a MainFrame. The constructor makes the dialog the frame's listener, which
 * installs the frame's root view. Back presses go to the frame. onClose dismisses the dialog,
 * drops the frame and posts window-closed and login-dismiss notifications.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;

public class PopupDialog extends BaseDialog {
	public MainFrame frame;

	public PopupDialog(Context context, MainFrame frame) {
		super(context);
		this.frame = frame;
		// This runs after BaseDialog's constructor, so the no-title feature is already requested
		// before setListener sets the content view.
		frame.setListener(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {

			}
		});
	}

	@Override
	public void onBackPressed() {
		frame.onBack(getContext());
	}

	@Override
	public void onClose(Context context) {
		DisplayUtil.dismissDialog(this);
		frame = null;
		NotificationCenter.postNotification("elmetia.window.closed");
		NotificationCenter.postNotification("kt.login.dismiss");
	}
}
