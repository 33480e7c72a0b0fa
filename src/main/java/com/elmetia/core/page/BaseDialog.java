/*
 * Shows the frame's content in a dialog window that has no title, a transparent background and the
 * full-screen and hardware-acceleration flags, and that the cancel mechanism does not close. While
 * the dialog exists, it is registered as PanelController's host callback. Its dismiss clears that
 * registration. setContent simply installs the given view, and subclasses supply onClose.
 */
package com.elmetia.core.page;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elmetia.sdk.R;

@TargetApi(8)
public abstract class BaseDialog extends Dialog implements WindowHost {
	public BaseDialog(Context context) {
		super(context);

		final Window window = getWindow();
		// Android accepts requestFeature only before content is set, so it runs here in the
		// constructor, ahead of any setContent call from the frame.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Back presses and outside touches do not cancel the dialog, so closing has to go through
		// the host's own back handling or dismiss.
		setCancelable(false);
		PanelController.setHostCallback(this);

		window.setWindowAnimations(R.style.kt_fade_animation);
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
	public void setContent(View view) {
		setContentView(view);
	}

	@Override
	public void dismiss() {
		// The registration made in the constructor is cleared before the window goes away, so
		// PanelController no longer points at a dismissed dialog.
		PanelController.setHostCallback(null);
		super.dismiss();
	}

}
