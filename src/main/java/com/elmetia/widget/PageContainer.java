/*
 * Keeps a list of pages whose last entry is the top page, mirrored by child views in a
 * ViewFlipper. attach builds and adds a page's view, display switches the flipper to it, and leave
 * pauses, removes and destroys it. Push and pop always pause the outgoing page before the incoming
 * one is resumed. The flipper is then re-aimed at whatever remains on top.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * The stack of pages inside a window: each page's view is a child of the flipper and the page on
 * top is the one displayed. Pushing builds a page's view the first time, pauses the page below and
 * resumes the new one; popping destroys the top page and brings back the one below it, which gets
 * onBackPressed and onResume; the container closes when its last page is popped. A container
 * built without a flipper makes its own (getView).
 */
public class PageContainer {

    Context context;
    ViewFlipper flipper;
    ArrayList<OriginController> pages = new ArrayList<OriginController>();

    public PageContainer(Context context, ViewFlipper flipper) {
        this.context = context;
        this.flipper = flipper;
    }

    public PageContainer(Context context) {
        this(context, new ViewFlipper(context));
        // A self-made flipper fills its parent once it is added with getView.
        flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The view holding the pages. */
    public View getView() {
        return flipper;
    }

    /**
     * Puts the page on top and shows it with the given animations (null for none). A page already
     * in the container is moved to the top instead of being built again.
     */
    public void pushPage(Context context, OriginController page, Animation enterAnim, Animation exitAnim) {
        if (page == null || page.isDestroyed()) {
            return;
        }
        OriginController top = getCurrentPage();
        if (top == page) {
            return;
        }
        // A page already in the list moves to the end without another attach, so createView and
        // onAttach run only when the page first enters.
        if (pages.remove(page)) {
            pages.add(page);
        } else {
            pages.add(page);
            attach(context, page);
        }
        if (top != null) {
            top.onPause(context);
        }
        // The old top is paused before the new page is shown and resumed.
        display(page, enterAnim, exitAnim);
        page.onResume(context);
    }

    /** Pushes the page, then removes the page that was on top. */
    public void replacePage(Context context, OriginController page, Animation enterAnim, Animation exitAnim) {
        OriginController top = getCurrentPage();
        // The push comes first, so the old page is no longer on top and removePage takes the leave
        // path rather than a second pop.
        pushPage(context, page, enterAnim, exitAnim);
        if (top != null && top != page) {
            removePage(context, top);
        }
    }

    /**
     * Brings the open page of exactly this class to the top.
     *
     * @return false when no page of the class is open
     */
    public boolean showExistingPage(Context context, Class<?> pageClass, Animation enterAnim, Animation exitAnim) {
        // Searches from the top down, so the highest open page of the class is raised. Subclasses
        // do not match.
        for (int i = pages.size() - 1; i >= 0; i--) {
            OriginController page = pages.get(i);
            if (page.getClass() == pageClass) {
                pushPage(context, page, enterAnim, exitAnim);
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the top page and shows the one below it, which is told the user came back. A
     * container left empty closes.
     */
    public void popPage(Context context, Animation enterAnim, Animation exitAnim) {
        if (pages.isEmpty()) {
            return;
        }
        // The top is removed from the list first, so getCurrentPage already returns the page below
        // it.
        OriginController top = pages.remove(pages.size() - 1);
        OriginController next = getCurrentPage();
        if (next != null) {
            // The page below is shown before the old view is removed, so the flipper switches with
            // the given animations.
            display(next, enterAnim, exitAnim);
        }
        leave(context, top);
        if (next != null) {
            next.onBackPressed();
            next.onResume(context);
        } else {
            // When no page is left, close finds nothing more to destroy.
            close(context);
        }
    }

    /** Destroys a page wherever it is in the stack; the top page is popped. */
    public void removePage(Context context, OriginController page) {
        if (page == getCurrentPage()) {
            popPage(context, null, null);
        } else if (pages.remove(page)) {
            leave(context, page);
        }
    }

    /** Back key: the top page is asked to leave; an empty container closes. */
    public void handleBack(Context context) {
        OriginController top = getCurrentPage();
        if (top != null) {
            // Nothing is removed here. The base onDetach only marks the page detached.
            top.onDetach(context);
        } else {
            close(context);
        }
    }

    /** Destroys every page, top first. Windows that own a container close with it. */
    public void close(Context context) {
        // Pages are destroyed from the top down. None of them gets onBackPressed or onResume.
        while (!pages.isEmpty()) {
            leave(context, pages.remove(pages.size() - 1));
        }
    }

    /** The page on top, or null when the container is empty. */
    public OriginController getCurrentPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** The page just below the given one, or null. */
    public OriginController getPreviousPage(OriginController page) {
        int index = pages.indexOf(page);
        return index > 0 ? pages.get(index - 1) : null;
    }

    public int getPageCount() {
        return pages.size();
    }

    void attach(Context context, OriginController page) {
        page.containerRef = this;
        if (page.rootView == null) {
            // A page that already has a view keeps it, so createView and onViewCreated run once
            // per page.
            page.rootView = page.createView(context);
            page.onViewCreated(context, page.rootView);
        }
        // A view that already has a parent is not added again.
        if (page.rootView != null && page.rootView.getParent() == null) {
            flipper.addView(page.rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        page.onAttach(context);
    }

    void display(OriginController page, Animation enterAnim, Animation exitAnim) {
        int index = flipper.indexOfChild(page.rootView);
        // Compared by view, since removing a lower child leaves the flipper's index behind.
        if (index >= 0 && flipper.getCurrentView() != page.rootView) {
            flipper.setInAnimation(enterAnim);
            flipper.setOutAnimation(exitAnim);
            flipper.setDisplayedChild(index);
        }
    }

    void leave(Context context, OriginController page) {
        if (!page.isPaused()) {
            page.onPause(context);
        }
        if (page.rootView != null) {
            // Removing a lower child can leave the flipper aimed at the wrong index, so the
            // remaining top is displayed again without animation.
            flipper.removeView(page.rootView);
        }
        OriginController top = getCurrentPage();
        if (top != null) {
            display(top, null, null);
        }
        // onDestroy comes last, after the view is out of the flipper. It also closes the page's
        // sub containers.
        page.onDestroy(context);
    }
}
