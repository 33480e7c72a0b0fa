/*
 * Holds the state of one page's lifecycle: started, paused and canceled flags, tags of its network
 * requests, and the panels where it shows controllers. start runs onStart only when not paused and
 * either not started or canceled. Pausing and cancelling both cancel every tagged request through
 * RequestManager. Cancelling also detaches the panels and removes the NotificationCenter observer.
 * Showing a controller replaces the chosen panel's pages and resets started so the next start runs
 * onStart again. Notifications delivered to update are handed to onEvent.
 */
package com.elmetia.core.page;

import android.view.animation.Animation;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.network.request.RequestManager;
import com.elmetia.widget.OriginController;
import com.elmetia.widget.PageContainer;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Defines a lifecycle of a page.
 */
public abstract class PageLifecycle implements Observer {
	public PageContainer primaryPanel;
	public PageContainer secondaryPanel;

	public boolean started;
	public boolean paused;
	public boolean canceled;
	/**
	 * Created on the first addRequestTag; cancelRequests does nothing while it is null.
	 */
	public ArrayList<Integer> requestTags;

	public PageLifecycle(PageContainer primaryPanel) {
		this(primaryPanel, null);
	}

	public PageLifecycle(PageContainer primaryPanel, PageContainer secondaryPanel) {
		this.primaryPanel = primaryPanel;
		this.secondaryPanel = secondaryPanel;
	}

	/**
	 * With the panels nulled and canceled set, later show and hide calls do nothing.
	 */
	public synchronized void cancel() {
		canceled = true;
		started = false;
		primaryPanel = null;
		secondaryPanel = null;
		onCancel();
	}

	public void onCancel() {
		KTLog.v(getClass().getSimpleName(), "LifeCycle.Canceled");

		if (this instanceof Observer) {
			NotificationCenter.removeObserver(this);
		}
		cancelRequests();
	}

	public synchronized void start(String pageId) {
		// A paused page never starts. Otherwise onStart runs when not yet started, and because
		// canceled is never cleared, each call on a canceled page runs it.
		if ((started == false || canceled == true) && paused == false) {
			started = true;
			onStart(pageId);
			KTLog.v(getClass().getSimpleName(), "LifeCycle.Started");

		}
	}

	public void pause() {
		// The flag is set before onPause, so the cancelled requests' page already counts as paused
		// when subclasses react.
		paused = true;
		onPause();
	}

	public void onPause() {
		KTLog.v(getClass().getSimpleName(), "LifeCycle.OnPause");
		cancelRequests();
	}

	/**
	 * Resuming only clears the flag; nothing is reloaded until start is called.
	 */
	public void resume() {
		paused = false;
		onResume();
	}

	public void onResume() {
		KTLog.v(getClass().getSimpleName(), "LifeCycle.OnResume");
	}

	public synchronized void addRequestTag(int tag) {
		if (requestTags == null) {
			requestTags = new ArrayList<Integer>();
		}
		requestTags.add(tag);
	}

	public void cancelRequests() {
		if (requestTags != null) {
			// The list is locked while iterating, and the tags are kept, so each later pause or
			// cancel cancels all of them again.
			synchronized (requestTags) {
				for (int tag : requestTags) {
					RequestManager.cancelRequestsByTag(tag);
					if (KTLog.isLogOn()) {
						String threadName = Thread.currentThread().getName();
						KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromRouter(tag=" + tag + ",thread=" + threadName
								+ ")");
					}

				}
			}
		}
	}

	public synchronized void show(final OriginController controller, Animation enterAtion, Animation exitAtion,
			final int index) {
		// Index 0 selects the primary panel, and any other value the secondary one, which is null
		// unless the two-panel constructor was used.
		if (!canceled && !paused && primaryPanel != null) {
			PageContainer panel = (index == 0) ? primaryPanel : secondaryPanel;
			panel.close(AppContext.getContext());
			// The pushed controller uses PanelController's animations, not the enter and exit
			// arguments.
			panel.pushPage(AppContext.getContext(), controller, PanelController.getEnterAnimation(),
					PanelController.getExitAnimation());
			// Started is reset so a later start call runs onStart again for the new content.
			started = false;

		}

	}

	public synchronized void show(final OriginController controller, Animation enterAtion, Animation exitAtion) {
		// The three-argument form always targets the primary panel.
		hide(controller, enterAtion, exitAtion, 0);
	}

	public synchronized void hide(final OriginController controller, Animation enterAtion, Animation exitAtion,
			final int index) {
		if (!canceled && !paused && primaryPanel != null) {
			PageContainer panel = (index == 0) ? primaryPanel : secondaryPanel;
			// A tab's start page is the only page of its panel: the pages of the tab shown before
			// are closed.
			panel.close(AppContext.getContext());
			panel.pushPage(AppContext.getContext(), controller, PanelController.getEnterAnimation(),
					PanelController.getExitAnimation());
			started = false;
		}

	}

	public abstract void onStart(String pageId);

	/**
	 * Receives every Notification passed to update; by default it does nothing.
	 */
	public void onEvent(Notification event) {
		// override in subclass
	}

	@Override
	public void update(Observable obserable, Object data) {
		if (data != null && data instanceof Notification) {
			Notification event = (Notification) data;
			onEvent(event);
		}
	}
}
