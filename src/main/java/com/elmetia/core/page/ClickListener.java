package com.elmetia.core.page;

import android.os.SystemClock;
import android.view.View;

/**
 * Click debouncer. A click is handled only if 600 ms have passed since this view's last click and
 * 200 ms since any click.
 */
public abstract class ClickListener implements View.OnClickListener {
	public long lastClickTime;
	
	public static long globalLastClickTime;
	

	@Override
	public final void onClick(View v) {
		
		long now = SystemClock.uptimeMillis();
		long diff = now - lastClickTime;
		long diff2 = now - globalLastClickTime;
		// Both times are updated even when a click is ignored. With taps at 0, 500 and 1000 ms,
		// only the first is handled.
		lastClickTime = now;
		globalLastClickTime = lastClickTime;
		if (diff > clickIntervalMs() && (allowsRapidClick() ||diff2 > 200)) {
			onSingleClick(v);
		}
	}

	public abstract void onSingleClick(View v);

	/**
	 * Over write to increase the click interval time
	 */
	public long clickIntervalMs() {
		return 600; // avoid duplicated click
	}

	/**
	 * Generally, the click events are intercepted globally. Allow to override
	 * for buttons like back or cancel
	 */
	public boolean allowsRapidClick() {
		return false;
	}
}
