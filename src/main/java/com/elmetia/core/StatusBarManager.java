/*
 * Shows or removes a ListView of unfinished publish tasks above a page's content. bind() always
 * removes the bar it added before, which it finds by its tag, then adds a fresh one if isVisible()
 * holds. isVisible() needs both the integrated flag, set for the page on top, and at least one
 * unfinished task in TopicListAdapter's executor.
 */
package com.elmetia.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.util.BaseTask;
import com.elmetia.publish.TopicListAdapter;
import com.elmetia.sdk.R;

/**
 * The status bar of the queued tasks (posts being published), drawn above the content of the
 * pages that integrate it: a row for each unfinished task of the publish queue
 * (TopicListAdapter), with its progress. It is visible while the page on top integrates it and a
 * task is not finished; the queue posts "kt.queuedtask.statusbar.show" and ".hide".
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
		// A single unfinished task is enough to show the bar; an empty queue hides it.
		for (BaseTask task : TopicListAdapter.getInstance().getTaskExecutor().getTasks()) {
			if (!task.isFinished()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the bar above a page's content, in the top margin the page leaves for it, while it is
	 * visible, and takes it away when it is not.
	 */
	public static void bind(View content) {
		ViewGroup parent = (ViewGroup) content.getParent();
		if (parent == null) {
			return;
		}
		// The class object serves as the tag, so the bar is found again without a reference being
		// kept to it.
		View bar = parent.findViewWithTag(StatusBarManager.class);
		if (bar != null) {
			parent.removeView(bar);
		}
		if (!isVisible()) {
			if (bar != null) {
				// When a shown bar is taken away, the task rows stop being updated.
				TopicListAdapter.getInstance().release();
			}
		} else {
			int height = content.getResources().getDimensionPixelSize(R.dimen.kt_global_statusbar_height);
			ListView list = new ListView(content.getContext());
			list.setTag(StatusBarManager.class);
			ViewGroup.MarginLayoutParams params;
			if (parent instanceof LinearLayout) {
				// drawn in the content's top margin: the content stays where the margin puts it
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
				// A negative bottom margin as large as the bar pulls the content back up by the
				// bar's height, so the bar lies in the content's top margin instead of pushing the
				// content down.
				params.bottomMargin = -height;
			} else {
				// Children of a FrameLayout overlap anyway, so no margin is needed.
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			}
			// Inserted at the content's index, just before it, which in a LinearLayout puts the
			// bar above the content.
			parent.addView(list, parent.indexOfChild(content), params);
			// The rows are built anew from the queue on every bind that shows the bar.
			list.setAdapter(new ItemAdapter(content.getContext(), list, TopicListAdapter.getInstance().createItems(list)));
		}
	}
}
