/*
 * Shows confirm dialogs on a shared dialog layout: message and title are set only when non-empty,
 * the positive button calls the caller's listener, and when needCancel is true a negative button
 * is added whose click handler does nothing. showDialog uses fixed confirm and cancel labels,
 * while showDialogByResId takes the label string resource ids from the caller.
 */
package com.elmetia.collection;

import android.content.Context;
import android.content.DialogInterface;

import com.elmetia.sdk.R;
import com.elmetia.widget.AlertDialogBuilder;

public class DialogHelper {
	
	public static void showDialog(Context context, String title, String message, DialogInterface.OnClickListener listener, boolean needCancel) {
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(context, R.layout.lanvotec_dialog);
		// A null or empty string skips the setter, so the builder keeps its default for that part.
		if (message != null && message.length() > 0) {
			dialogBuilder.setMessage(message);
		}
		if (title != null && title.length() > 0) {
			dialogBuilder.setTitle(title);
		}

		dialogBuilder.setPositiveButton(context.getString(R.string.kt_confirm), listener);
		if (needCancel) {
			dialogBuilder.setNegativeButton(context.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int id) {
				}
			});
		}
		dialogBuilder.show();
	}

	/**
	 * positive and negative are string resource ids resolved with getString; negative is only
	 * resolved when needCancel is true.
	 */
	public static void showDialogByResId(Context context, String title, String message, int positive, int negative, DialogInterface.OnClickListener listener,
			boolean needCancel) {
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(context, R.layout.lanvotec_dialog);
		if (message != null && message.length() > 0) {
			dialogBuilder.setMessage(message);
		}
		if (title != null && title.length() > 0) {
			dialogBuilder.setTitle(title);
		}

		dialogBuilder.setPositiveButton(context.getString(positive), listener);
		if (needCancel) {
			dialogBuilder.setNegativeButton(context.getString(negative), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int id) {
				}
			});
		}
		dialogBuilder.show();
	}

}
