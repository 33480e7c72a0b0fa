/*
 * Holds a page's view, container link, lifecycle flags and owned sub containers, which
 * PageContainer sets and drives. Pause, resume and destroy are passed down to the current page of
 * each sub container. Sub containers are closed when this page is destroyed.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Base of every page shown in a PageContainer. The container builds the page's view and drives
 * its lifecycle: createView and onViewCreated once, onAttach when it enters the container,
 * onResume/onPause as it comes to the top or is covered, onBackPressed when the user comes back
 * to it, onDestroy when it leaves. onDetach is the page's own request to leave (back key, back
 * button). Sub containers a page owns follow its pause, resume and destroy once attached.
 */
public abstract class OriginController {

    /**
     * Set by PageContainer.attach from createView. It stays null until the page is first pushed.
     */
    View rootView;
    PageContainer containerRef;
    /**
     * Starts true so that the first resume call goes through.
     */
    boolean paused = true;
    boolean detached;
    boolean destroyed;
    /**
     * Created lazily by attachToContainer. Null means no sub container was ever linked.
     */
    ArrayList<PageContainer> subContainers;

    public OriginController(Context context) {
    }

    /** Builds the page's view (the page's onCreate); called once, before onViewCreated. */
    public abstract View createView(Context context);

    public void onViewCreated(Context context, View rootView) {
    }

    /** The page has entered its container. */
    public void onAttach(Context context) {
    }

    public void onResume(Context context) {
        paused = false;
        if (subContainers != null) {
            // Iterates over a copy because a resumed page may link or unlink containers. resume
            // itself skips tops that are already running or destroyed.
            for (PageContainer c : new ArrayList<PageContainer>(subContainers)) {
                OriginController top = c.getCurrentPage();
                if (top != null) {
                    top.resume(context);
                }
            }
        }
    }

    public void onPause(Context context) {
        paused = true;
        if (subContainers != null) {
            for (PageContainer c : new ArrayList<PageContainer>(subContainers)) {
                OriginController top = c.getCurrentPage();
                // Only running tops are paused, so no page gets onPause twice in a row.
                if (top != null && !top.isPaused()) {
                    top.onPause(context);
                }
            }
        }
    }

    /** The user came back to this page: the page above it was popped. */
    public void onBackPressed() {
    }

    /** The page asks to leave its container (back key or back button). */
    public void onDetach(Context context) {
        detached = true;
    }

    public void onDestroy(Context context) {
        destroyed = true;
        if (subContainers != null) {
            for (PageContainer c : new ArrayList<PageContainer>(subContainers)) {
                // detachFromContainer removes from subContainers, hence the copy. Each linked
                // container is closed, which destroys all its pages.
                detachFromContainer(c);
            }
        }
    }

    public View getRootView() {
        return rootView;
    }

    /** The container this page is shown in, null before it is pushed. */
    public PageContainer getContainerRef() {
        return containerRef;
    }

    /** Resumes the page if it is paused. */
    public void resume(Context context) {
        // A page whose view was never built is not resumed, even while paused.
        if (paused && !destroyed && rootView != null) {
            onResume(context);
        }
    }

    /** Reloads the page's content the way coming back to it does. */
    public void refresh(Context context) {
        if (!destroyed) {
            // A destroyed page is never reloaded.
            onBackPressed();
        }
    }

    /**
     * Links a sub container this page owns (an input bar, an emoji panel, tab contents): its
     * current page is paused and resumed with this page, and it is closed when this page is
     * destroyed.
     */
    public void attachToContainer(PageContainer container) {
        if (subContainers == null) {
            subContainers = new ArrayList<PageContainer>();
        }
        // A null container is ignored and a duplicate is not added twice. The list is still
        // created in both cases.
        if (container != null && !subContainers.contains(container)) {
            subContainers.add(container);
        }
    }

    /** Unlinks a sub container and closes it. */
    public void detachFromContainer(PageContainer container) {
        // A container is closed only when it was actually linked, using the context it was built
        // with.
        if (subContainers != null && subContainers.remove(container)) {
            container.close(container.context);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** True while the page has no view to work on: before it is built and after it is destroyed. */
    public boolean isLoadingBlocked() {
        return rootView == null || destroyed;
    }
}
