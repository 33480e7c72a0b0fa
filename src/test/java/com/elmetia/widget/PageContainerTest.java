/*
 * Exercises PageContainer's page stack through a Page that logs create, resume, pause, back and
 * destroy into one shared list, so the tests can assert exact call order. The container is built
 * over a ViewFlipper and overridden only to record close. The tests cover push and pop, back
 * handling down to closing, bringing an open page to the top, replace and remove, and closing with
 * a child container whose page follows its owner's pause and resume.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageContainerTest {

	private Activity activity;
	private ViewFlipper flipper;
	private PageContainer container;
	/**
	 * Shared by every Page, so one list shows the order across pages.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Set by the container's close override, so the back test can tell the container closed
	 * itself.
	 */
	private boolean closed;

	/** A page that records its lifecycle and, like BasePage, leaves its container on onDetach. */
	class Page extends OriginController {
		/**
		 * Prefix for each logged event, as in "a.resume".
		 */
		final String name;

		Page(String name) {
			// The page holds the activity field, which setUp has filled before any test builds a
			// Page.
			super(activity);
			this.name = name;
		}

		@Override
		public View createView(Context context) {
			events.add(name + ".create");
			return new FrameLayout(context);
		}

		@Override
		public void onResume(Context context) {
			super.onResume(context);
			events.add(name + ".resume");
		}

		@Override
		public void onPause(Context context) {
			super.onPause(context);
			events.add(name + ".pause");
		}

		@Override
		public void onBackPressed() {
			events.add(name + ".back");
		}

		@Override
		public void onDetach(Context context) {
			super.onDetach(context);
			// Popping itself here ties detaching to leaving the stack; handleBack relies on this
			// to remove the top page.
			getContainerRef().popPage(context, null, null);
		}

		@Override
		public void onDestroy(Context context) {
			super.onDestroy(context);
			events.add(name + ".destroy");
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		flipper = new ViewFlipper(activity);
		// Calls super first so the real close runs before the flag is set.
		container = new PageContainer(activity, flipper) {
			@Override
			public void close(Context context) {
				super.close(context);
				closed = true;
			}
		};
	}

	@Test
	public void pushShowsTheNewTopAndPopBringsBackTheOneBelow() {
		Page a = new Page("a");
		Page b = new Page("b");
		container.pushPage(activity, a, null, null);
		container.pushPage(activity, b, null, null);

		assertSame(b, container.getCurrentPage());
		assertSame(a, container.getPreviousPage(b));
		assertEquals(2, container.getPageCount());
		assertSame(b.getRootView(), flipper.getCurrentView());
		// Pushing b pauses a but keeps it in the stack.
		assertTrue(a.isPaused());
		assertFalse(b.isPaused());

		events.clear();
		// Clears the log first so only the pop's events are compared below.
		container.popPage(activity, null, null);

		assertSame(a, container.getCurrentPage());
		assertSame(a.getRootView(), flipper.getCurrentView());
		// The popped page's view is taken out of the flipper, not just hidden.
		assertEquals(1, flipper.getChildCount());
		assertTrue(b.isDestroyed());
		// The popped page is gone before it is destroyed; the page below is told the user came back.
		assertEquals("[b.pause, b.destroy, a.back, a.resume]", events.toString());
	}

	@Test
	public void backAsksTheTopPageToLeaveAndTheLastPageClosesTheContainer() {
		Page a = new Page("a");
		Page b = new Page("b");
		container.pushPage(activity, a, null, null);
		container.pushPage(activity, b, null, null);

		// Back detaches b, and its onDetach pops it, leaving a on top without closing.
		container.handleBack(activity);
		assertTrue(b.isDetached());
		assertSame(a, container.getCurrentPage());
		assertFalse(closed);

		// Back on the last page empties the stack and closes the container.
		container.handleBack(activity);
		assertNull(container.getCurrentPage());
		assertTrue(closed);
	}

	@Test
	public void pagesAreBuiltOnceMovedReplacedAndRemovedInTheStack() {
		Page a = new Page("a");
		Page b = new Page("b");
		Page c = new Page("c");
		container.pushPage(activity, a, null, null);
		container.pushPage(activity, b, null, null);

		// An open page of the class is brought to the top, not built again.
		assertTrue(container.showExistingPage(activity, Page.class, null, null));
		// No open page is of class String, so nothing moves and false is returned.
		assertFalse(container.showExistingPage(activity, String.class, null, null));
		// Pushing a, which is already in the stack, moves it to the top instead of adding a second
		// copy.
		container.pushPage(activity, a, null, null);
		assertSame(a, container.getCurrentPage());
		assertSame(a.getRootView(), flipper.getCurrentView());
		// createView ran once for a despite the second push.
		assertEquals(1, count("a.create"));

		// replacePage destroys the page it covers; removePage takes a page out of the middle.
		container.replacePage(activity, c, null, null);
		// The stack was [b, a] and c replaces a, so the count stays 2.
		assertTrue(a.isDestroyed());
		assertEquals(2, container.getPageCount());
		container.removePage(activity, b);
		assertTrue(b.isDestroyed());
		assertSame(c, container.getCurrentPage());
		assertSame(c.getRootView(), flipper.getCurrentView());
		// Taking b out of the middle leaves only c's view in the flipper.
		assertEquals(1, flipper.getChildCount());
	}

	@Test
	public void closingDestroysEveryPageAndTheSubContainersTheyOwn() {
		Page a = new Page("a");
		Page b = new Page("b");
		container.pushPage(activity, a, null, null);
		container.pushPage(activity, b, null, null);
		// A second container built without a flipper.
		PageContainer inputBar = new PageContainer(activity);
		Page editor = new Page("editor");
		inputBar.pushPage(activity, editor, null, null);
		// b now owns inputBar, so b's pause, resume and destroy reach editor as well.
		b.attachToContainer(inputBar);

		// The sub container's page follows its owner's pause and resume.
		container.pushPage(activity, new Page("c"), null, null);
		assertTrue(editor.isPaused());
		// Popping c resumes b and, through b, the editor.
		container.popPage(activity, null, null);
		assertFalse(editor.isPaused());

		events.clear();
		container.close(activity);
		assertEquals(0, container.getPageCount());
		assertEquals(0, flipper.getChildCount());
		assertTrue(editor.isDestroyed());
		// Each owner passes pause and destroy to its sub container first. a logs no pause because
		// it was already paused under b.
		assertEquals("[editor.pause, b.pause, editor.destroy, b.destroy, a.destroy]", events.toString());
	}

	private int count(String event) {
		int n = 0;
		for (String e : events) {
			if (e.equals(event)) {
				n++;
			}
		}
		return n;
	}
}
