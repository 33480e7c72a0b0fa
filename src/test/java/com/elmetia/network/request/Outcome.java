/*
 * Records the single completion callback of a request and lets a test wait for it by running the
 * main looper, because the listener is called there. await polls until onNetRequestComplete has
 * set done. ok and failure build on await: they assert how the request ended and return its result
 * or its error code.
 */
package com.elmetia.network.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.open.KTError;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

/**
 * The tests' listener of one request: keeps how it ended, and on which thread.
 */
public class Outcome extends KTNetRequestAdapter {
	/**
	 * Written last and volatile, so a thread that reads it as true also sees the fields set before
	 * it.
	 */
	public volatile boolean done;
	public boolean onMainThread;
	public boolean success;
	public Object result;
	public Object error;

	@Override
	public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
		onMainThread = Looper.myLooper() == Looper.getMainLooper();
		this.success = success;
		this.result = result;
		this.error = error;
		done = true;
	}

	/** Runs the main looper until the answer came (at most 10 s). */
	public Outcome await() {
		long end = System.currentTimeMillis() + 10000;
		// Idling runs what has been posted to the main looper, where the completion arrives, and
		// the 5 ms sleep lets the request's own thread go on meanwhile.
		while (!done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("no answer", done);
		return this;
	}

	/** The answer of a request that must succeed. */
	public Object ok() {
		// The error's text is the assertion message, so a failed request shows why it failed.
		assertTrue(String.valueOf(error), await().success);
		return result;
	}

	/** The error code of a request that must fail. */
	public int failure() {
		assertFalse(await().success);
		// The error is cast to KTError, so an error of another type fails the test with a
		// ClassCastException.
		return ((KTError) error).code;
	}
}
