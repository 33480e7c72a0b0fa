/*
 * Stores every dot as one bit of a static int guarded by the class lock; setBadge changes bits and
 * hasBadge tests them.
 */
package com.elmetia.core;

import com.lanvotec.notification.NotificationCenter;

/**
 * The "new" dots of the SDK's windows, one bit each (1 message box, 4 friends, 8 notifications,
 * 16 likes, 64 featured notice, 128 strong notice, 512 drafts, 1024 in review, 2048 chat, 4096
 * followers). A change of any bit posts "kt.newmsgstatus.changed", on which the tabs and the
 * profile redraw their dots. The me tab asks for kind 2: any of the profile's own dots.
 */
public class Badges {

	private static int flags = 0;

	/**
	 * Sets or clears the given bits; nothing is posted when they already had that state.
	 */
	public static void setBadge(int badge, boolean on) {
		// Only the bit update is locked, and the notification goes out after the lock is released.
		// For example, with flags at 8, setBadge(16, true) gives 24 and posts, while repeating the
		// call posts nothing.
		synchronized (Badges.class) {
			int old = flags;
			flags = on ? (flags | badge) : (flags & ~badge);
			if (old == flags) {
				return;
			}
		}
		NotificationCenter.postNotification("kt.newmsgstatus.changed");
	}

	/**
	 * Whether any of the given bits is set; kind 2, whether any of the profile's dots is.
	 */
	public static synchronized boolean hasBadge(int badge) {
		// Kind 2 becomes the mask 5656 (8|16|512|1024|4096), so bit 2 itself is never tested.
		return (flags & (badge == 2 ? 8 | 16 | 512 | 1024 | 4096 : badge)) != 0;
	}
}
