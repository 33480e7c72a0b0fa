/*
 * Runs tasks in the background on one lazily created worker thread. Its queue holds at most 15
 * waiting tasks, and further submissions are rejected with RejectedExecutionException.
 */
package com.elmetia.qiniu.android.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncRun {
    public static ThreadPoolExecutor sExecutor;

    public static void run(Runnable task) {
        if (sExecutor == null) {
            sExecutor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(15));
        }
        sExecutor.execute(task);
    }
}
