/*
 * Routes named notifications to java.util.Observer instances; each name maps to a Channel holding
 * the observers registered for it. postNotification and enqueueNotification queue a message to a
 * Handler on the main looper, which calls dispatchNotification, so observers run on the main
 * thread. dispatchNotification can also be called directly, and then runs on the current thread.
 * The add and remove methods share the class lock, and channels left with no observers are taken
 * out of the map.
 */
package com.lanvotec.notification;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class NotificationCenter {

    /**
     * Hashtable methods lock individually, so dispatchNotification can read the map without the
     * class lock.
     */
    public static Hashtable<String, Observable> observers = new Hashtable<String, Observable>();
    public static Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // Message code 1 is the only one handled; other codes are ignored.
            switch (message.what) {
                case 1:
                    Notification noti = (Notification) message.obj;
                    dispatchNotification(noti);
                    break;
            }
            return false;
        }
    });

    public NotificationCenter() {

    }

    static public synchronized void addObserver(Observer observer, String noti) {
        if (noti == null || observer == null) {
            return;

        }
        // Observable ignores an observer that is already in its set, so registering the same
        // instance twice for one name has no extra effect.
        Observable channel = observers.get(noti);
        if (channel == null) {
            channel = new Channel();
        }
        channel.addObserver(observer);
        observers.put(noti, channel);
        KTLog.d("KTNotificationCenter", "Added Observer " + observer.getClass().getName() + " for " + noti);
    }

    static public synchronized void removeObserver(Observer observer) {
        if (observer == null) {
            return;
        }

        // Every channel is checked because one observer may listen to several names. Empty
        // channels are collected and removed after the loop rather than while iterating the map's
        // values.
        Collection<Observable> values = observers.values();
        ArrayList<Observable> emptyChannels = new ArrayList<Observable>();
        for (Observable channel : values) {
            channel.deleteObserver(observer);
            if (channel.countObservers() == 0) {
                emptyChannels.add(channel);
            }
        }
        KTLog.d("KTNotificationCenter", "Removed Observer " + observer.getClass().getName());
        removeEmptyChannels(emptyChannels);
    }

    /**
     * Not synchronized itself; removeObserver calls it under the class lock. Each channel is
     * matched by identity, and only its first matching key is removed.
     */
    static public void removeEmptyChannels(ArrayList<Observable> emptyChannels) {
        if (emptyChannels != null && !emptyChannels.isEmpty()) {
            for (Observable channel : emptyChannels) {
                Enumeration<String> keys = observers.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    if (channel == observers.get(key)) {
                        observers.remove(key);
                        break;
                    }
                }
            }
        }
    }

    static public synchronized void removeObserver(Observer observer, String noti) {
        if (noti == null || observer == null) {
            return;
        } else {
            Observable channel = observers.get(noti);
            if (channel != null) {
                channel.deleteObserver(observer);
                if (channel.countObservers() == 0) {
                    observers.remove(noti);
                }
            }
            KTLog.d("KTNotificationCenter", "Removed Observer " + observer.getClass().getName() + " for " + noti);
        }
    }

    /**
     * A null or empty name is ignored.
     */
    static public synchronized void removeAllObservers(String noti) {
        if (!TextUtils.isEmpty(noti)) {
            Observable channel = observers.get(noti);
            if (channel != null) {
                channel.deleteObservers();
                observers.remove(noti);
            }
        }
    }

    static public synchronized void enqueueNotification(Notification noti) {
        // Code 1 matches the case in the handler, so observers run later on the main thread rather
        // than inside this call.
        handler.obtainMessage(1, noti).sendToTarget();
    }

    static public void dispatchNotification(Notification noti) {
        if (noti == null) {
            return;
        }
        String name = noti.name;
        if (!TextUtils.isEmpty(name)) {
            Observable channel = observers.get(name);
            if (channel != null) {
                ((Channel) channel).setChanged();
                channel.notifyObservers(noti);
                KTLog.d("KTNotificationCenter", "Post Notification " + noti);
            }
        }
    }

    /**
     * Null or empty names are dropped. The notification carries only its name, with zero args and
     * a null obj.
     */
    static public synchronized void postNotification(String noti) {
        if (!TextUtils.isEmpty(noti)) {
            Notification notifaction = new Notification(noti);
            enqueueNotification(notifaction);
        }
    }

    /**
     * setChanged is widened to public so dispatchNotification can call it.
     */
    static public class Channel extends Observable {

        public Channel() {

        }

        @Override
        public boolean hasChanged() {
            return true;
        }

        @Override
        public void setChanged() {
            super.setChanged();
        }
    }
}
