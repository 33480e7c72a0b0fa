/*
 * Base for background tasks that a TaskExecutor both admits and runs. enqueue registers the task
 * and schedules it, start does the work, and complete or cancel ends it once and tells the
 * executor, which groups finished tasks by category. The end state is checked and set under the
 * task's own lock.
 */
package com.lanvotec.util;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

/**
 * A task run through a TaskExecutor's queue. Its state is 0 while waiting, 1 while running, then
 * 2 (succeeded), 3 (failed) or 4 (cancelled); a finished task does not change again.
 */
public abstract class BaseTask {

    public int state;
    public String category;
    public TaskExecutor executor;

    /**
     * Queues the task and starts it on the queue's thread; when the queue already runs as many
     * tasks as it allows, the task is not queued and onTaskLimitReached gets that number.
     */
    public void enqueue(TaskExecutor queue) {
        executor = queue;
        if (!queue.add(this)) {
            onTaskLimitReached(queue.maxConcurrent);
            return;
        }
        // The runnable waits in the queue, and the state check means a task cancelled before its
        // turn is never started.
        queue.execute(new Runnable() {
            @Override
            public void run() {
                if (state == 0) {
                    start();
                }
            }
        });
    }

    /**
     * Subclasses do their work here after calling super.start(), and end with complete().
     */
    public void start() {
        state = 1;
    }

    public boolean isFinished() {
        return state >= 2;
    }

    /**
     * Ends the task with state 2 (onSuccess) or another end state (onFailure), once, and posts
     * "kt.queuedtask.succes" or "kt.queuedtask.failed" with the task.
     */
    public void complete(int endState, Object result) {
        // Checking and setting the state under the lock lets only the first of racing complete or
        // cancel calls end the task; the callbacks run outside the lock.
        synchronized (this) {
            if (isFinished()) {
                return;
            }
            state = endState;
        }
        if (endState == 2) {
            onSuccess(result);
        } else {
            onFailure(result);
        }
        Notification ended = new Notification(endState == 2 ? "kt.queuedtask.succes" : "kt.queuedtask.failed");
        ended.obj = this;
        NotificationCenter.enqueueNotification(ended);
        // The executor is told last, so its batch notification is enqueued after this task's own.
        if (executor != null) {
            executor.taskFinished(this);
        }
    }

    /**
     * Ends an unfinished task as cancelled; onStatusChanged gets the state it was in, so 1 means
     * its work was interrupted.
     */
    public void cancel() {
        int previous;
        synchronized (this) {
            if (isFinished()) {
                return;
            }
            previous = state;
            state = 4;
        }
        // Unlike complete, cancel posts no notification of its own.
        onStatusChanged(previous);
        if (executor != null) {
            executor.taskFinished(this);
        }
    }

    public void onSuccess(Object result) {
    }

    public void onFailure(Object result) {
    }

    public void onStatusChanged(int status) {
    }

    public void onTaskLimitReached(int taskLimit) {
    }
}
