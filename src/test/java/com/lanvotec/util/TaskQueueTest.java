/*
 * Runs two tasks through a TaskExecutor capped at one concurrent task. The second task must be
 * refused through onTaskLimitReached, and the first is completed twice. The batch-complete
 * notification must be posted once, with its category and task list.
 */
package com.lanvotec.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    /**
     * Category "topic" comes back as the notification's obj.
     */
    static class PublishTask extends BaseTask {
        List<String> heard;

        PublishTask(List<String> heard) {
            this.heard = heard;
            category = "topic";
        }

        @Override
        public void onSuccess(Object result) {
            heard.add("success");
        }

        @Override
        public void onTaskLimitReached(int taskLimit) {
            heard.add("limit " + taskLimit);
        }
    }

    @Test
    public void aFullQueueRefusesATaskAndAFinishedBatchIsPostedOnce() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // The observer stays registered with the static center after the test.
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Notification notification = (Notification) data;
                heard.add(notification.obj + " " + ((List<?>) notification.extra).size());
            }
        }, "kt.queuedtask.execute.complete");
        TaskExecutor queue = new TaskExecutor();
        // A limit of 1 makes the second enqueue exceed it.
        queue.setMaxConcurrent(1);
        PublishTask first = new PublishTask(heard);
        PublishTask second = new PublishTask(heard);

        first.enqueue(queue);
        second.enqueue(queue);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s on a background thread for first.state to reach 1, the state this test
        // treats as running.
        while (first.state != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, first.state);
        first.complete(2, null);
        // A second complete on the same task must add nothing, so the expected list has one
        // success and one posting.
        first.complete(3, null);
        // The notification is delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // "limit 1" comes from the refused second task, and "topic 1" is the category with a
        // one-task list.
        assertEquals("[limit 1, success, topic 1]", heard.toString());
        assertEquals(0, queue.getTasks().size());
        // The refused task never left state 0.
        assertEquals(0, second.state);
    }
}
