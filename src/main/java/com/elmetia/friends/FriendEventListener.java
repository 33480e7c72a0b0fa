/*
 * Tracks pending friend-list changes as bit flags and reports them once when a window closes.
 * registerObservers subscribes one observer to three names. A friend accepted ORs in 1 and a
 * friend deleted ORs in 2. When the window closes and some flag is set, the flags are cleared and
 * empty message 0 goes to the optional handler.
 */
package com.elmetia.friends;

import android.os.Handler;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.Observable;
import java.util.Observer;

public class FriendEventListener {

	/**
	 * Static bitmask shared by all registered observers: 1 means accepted and 2 means deleted. For
	 * example, an accept followed by a delete gives 3.
	 */
	public static int pendingFlags;

	/**
	 * 注册好友相关的事件监听。
	 * 
	 * @param handler
	 *            窗口关闭且有待处理的好友变动时收到空消息 0，可为 null。
	 */
	public static void registerObservers(final Handler handler) {
		Observer ob = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (data != null && data instanceof Notification) {
					Notification center = (Notification) data;
					if ("elmetia.window.closed".equals(center.name)) {
						// 只通知一次，不需要每次
						if (pendingFlags != 0) {
							// Flags are cleared before sending, so a second close with no new
							// changes sends nothing.
							pendingFlags = 0;

							if (handler != null) {
								handler.sendEmptyMessage(0);
							}
						}
					} else if ("kt.friend.delete".equals(center.name)) {
						addPendingFlag(2);
					} else if ("kt.friend.accepted".equals(center.name)) {
						addPendingFlag(1);
					}
				}
			}
		};
		NotificationCenter.addObserver(ob, "elmetia.window.closed");
		NotificationCenter.addObserver(ob, "kt.friend.delete");
		NotificationCenter.addObserver(ob, "kt.friend.accepted");
	}

	public static void addPendingFlag(int flag) {
		pendingFlags |= flag;
	}

}
