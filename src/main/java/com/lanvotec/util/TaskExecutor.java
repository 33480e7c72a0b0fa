/*
 * Owns one lazily built thread pool and the list of admitted tasks. BaseTask.enqueue calls add to
 * admit a task and then execute to run it. complete and cancel call taskFinished, which holds back
 * until every task of the category has ended and then posts the batch. The task list and category
 * map are only changed under the executor's lock, and taskFinished posts its notifications after
 * releasing it.
 */
package com.lanvotec.util;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on background threads, at most maxConcurrent at a time (one for the shared instance,
 * so its work runs in order). It also keeps the queued tasks (BaseTask): a task is refused while
 * maxConcurrent tasks are unfinished, and when the last unfinished task of a category ends, the
 * finished tasks of that category are posted as "kt.queuedtask.execute.complete" (obj the
 * category, extra the list of tasks) and leave the queue. A task's category is the one it had
 * when queued, as a task may drop its fields when it ends (TopicPublishTask.release). A task queued
 * posts "kt.queuedtask.statusbar.show", a batch posted "kt.queuedtask.statusbar.hide", for the
 * status bar of the queued tasks (StatusBarManager).
 */
public class TaskExecutor {

    static TaskExecutor instance;

    public int maxConcurrent = 1;
    public List<BaseTask> tasks = new ArrayList<BaseTask>();
    /**
     * Holds the category of each admitted task as read in add; taskFinished groups by these
     * values, not by the task's current field.
     */
    Map<BaseTask, String> categories = new HashMap<BaseTask, String>();
    ThreadPoolExecutor pool;

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /**
     * Takes effect for threads only before the first execute.
     */
    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public void execute(Runnable runnable) {
        synchronized (this) {
            if (pool == null) {
                // Core and maximum size are both maxConcurrent with an unbounded queue, so extra
                // work waits instead of adding threads.
                pool = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 30, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable r) {
                                Thread thread = new Thread(r, "TaskExecutor");
                                thread.setDaemon(true);
                                return thread;
                            }
                        });
                // Idle threads end after 30 seconds, and as daemon threads they do not keep the
                // JVM from exiting.
                pool.allowCoreThreadTimeOut(true);
            }
        }
        // pool is assigned before the lock is released and never cleared, so it is not null here.
        pool.execute(runnable);
    }

    /**
     * A copy of the queued tasks, finished ones included until their category's batch is posted.
     */
    public synchronized List<BaseTask> getTasks() {
        return new ArrayList<BaseTask>(tasks);
    }

    synchronized boolean add(BaseTask task) {
        int unfinished = 0;
        for (BaseTask t : tasks) {
            if (!t.isFinished()) {
                unfinished++;
            }
        }
        // Finished tasks still in the list don't count: with maxConcurrent 1, a second task is
        // refused while the first is unfinished and admitted once it ends.
        if (unfinished >= maxConcurrent) {
            return false;
        }
        tasks.add(task);
        categories.put(task, task.category);
        NotificationCenter.enqueueNotification(new Notification("kt.queuedtask.statusbar.show"));
        return true;
    }

    void taskFinished(BaseTask task) {
        ArrayList<BaseTask> batch = new ArrayList<BaseTask>();
        String category;
        synchronized (this) {
            category = categories.get(task);
            for (BaseTask t : tasks) {
                if (equal(categories.get(t), category)) {
                    if (!t.isFinished()) {
                        // Another task of the category is still unfinished, so nothing is posted
                        // yet, and that task's own end posts the whole batch. For example, with
                        // tasks A and B of one category, A ending returns here and B ending posts
                        // [A, B].
                        return;
                    }
                    batch.add(t);
                }
            }
            tasks.removeAll(batch);
            categories.keySet().removeAll(batch);
        }
        Notification notification = new Notification("kt.queuedtask.execute.complete");
        notification.obj = category;
        notification.extra = batch;
        NotificationCenter.enqueueNotification(notification);
        NotificationCenter.enqueueNotification(new Notification("kt.queuedtask.statusbar.hide"));
    }

    static boolean equal(String a, String b) {
        // Null-safe, so tasks queued without a category form one batch together.
        return a == null ? b == null : a.equals(b);
    }
}
