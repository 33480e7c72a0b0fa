/*
 * Runs a countdown in seconds on the main looper by reposting one runnable every interval; start
 * and cancel both remove pending posts first, so at most one tick is ever scheduled.
 */
package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down whole seconds on the main thread: onStart, then onTick with the seconds left (first
 * with the full count, then every interval), then onFinish when none are left.
 */
public class CountdownTimer {

    public interface CountdownListener {
        void onStart(CountdownTimer timer);

        void onTick(CountdownTimer timer, int secondsLeft);

        void onFinish(CountdownTimer timer);
    }

    public int totalSeconds;
    public int intervalSeconds;
    public int secondsLeft;
    public boolean running;
    public CountdownListener listener;
    Handler handler = new Handler(Looper.getMainLooper());

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // For example, 10 seconds at interval 3 ticks 10, 7, 4 and 1, then reaches -2, which
            // is clamped to 0 and ends the timer.
            secondsLeft -= intervalSeconds;
            if (secondsLeft <= 0) {
                secondsLeft = 0;
                running = false;
                if (listener != null) {
                    listener.onFinish(CountdownTimer.this);
                }
            } else {
                if (listener != null) {
                    listener.onTick(CountdownTimer.this, secondsLeft);
                }
                handler.postDelayed(this, intervalSeconds * 1000L);
            }
        }
    };

    public CountdownTimer(int totalSeconds, int intervalSeconds) {
        this.totalSeconds = totalSeconds;
        // An interval below 1 is raised to 1; with 0 the count would never go down.
        this.intervalSeconds = Math.max(1, intervalSeconds);
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts again from the full count, also when the timer is already running.
     */
    public void start() {
        handler.removeCallbacks(tick);
        secondsLeft = totalSeconds;
        running = true;
        if (listener != null) {
            listener.onStart(this);
            listener.onTick(this, secondsLeft);
        }
        // The first decrement comes one full interval after the opening onTick.
        handler.postDelayed(tick, intervalSeconds * 1000L);
    }

    /**
     * Stops without calling onFinish.
     */
    public void cancel() {
        // secondsLeft keeps its value, so isRunning turns false but the remaining count can still
        // be read.
        handler.removeCallbacks(tick);
        running = false;
    }
}
