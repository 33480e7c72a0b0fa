package com.elmetia.core;

import com.lanvotec.util.BaseTask;
import com.lanvotec.util.TaskExecutor;

/**
 * The status bar of the queued tasks (posts being published), drawn above the content of the
 * pages that integrate it. It is visible while the page on top integrates it and a task is not
 * finished.
 */
public class StatusBarManager {

	private static boolean integrated;

	/**
	 * Called when a page comes to the top: whether that page has the status bar integrated.
	 */
	public static void setIntegrated(boolean on) {
		integrated = on;
	}

	public static boolean isVisible() {
		if (!integrated) {
			return false;
		}
		for (BaseTask task : TaskExecutor.getInstance().getTasks()) {
			if (!task.isFinished()) {
				return true;
			}
		}
		return false;
	}
}
