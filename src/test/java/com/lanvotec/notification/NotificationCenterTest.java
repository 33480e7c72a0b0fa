/*
 * Registers an Observer with the static NotificationCenter for one name and posts that name, plus
 * another one. Delivery goes through the main looper, so nothing arrives until it idles. After
 * removal the observer gets nothing.
 */
package com.lanvotec.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void aPostedNotificationReachesItsObserversUntilTheyAreRemoved() {
        final List<String> heard = new ArrayList<String>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                heard.add(((Notification) data).name);
            }
        };
        // The observer is registered for this one name only.
        NotificationCenter.addObserver(observer, "kt.createdtopic");

        NotificationCenter.postNotification("kt.createdtopic");
        // A post under a different name never reaches it.
        NotificationCenter.postNotification("kt.other");
        // Posting only queues delivery on the main looper, so nothing is heard yet.
        assertEquals(0, heard.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the single matching post.
        assertEquals(1, heard.size());

        // Removing the observer also keeps the static center from calling it in later tests.
        NotificationCenter.removeObserver(observer);
        NotificationCenter.postNotification("kt.createdtopic");
        shadowOf(Looper.getMainLooper()).idle();
        // The post after removal stays unheard even after idling.
        assertEquals(1, heard.size());
    }
}
