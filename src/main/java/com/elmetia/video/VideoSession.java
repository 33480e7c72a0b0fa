/*
 * Keeps one shared holder for the running upload request, so a new upload or prepare can cancel
 * it.
 */
package com.elmetia.video;

import com.lanvotec.net.KTNetRequest;

/**
 * The video uploads of this run: current() is the one session, which holds the upload in
 * progress so that VideoManager.prepare can stop it.
 */
public class VideoSession {

    public static VideoSession instance;

    /**
     * The upload request in progress; null when none runs.
     */
    public KTNetRequest upload;

    /**
     * Created on first call; synchronized on the class, so two threads never make two sessions.
     */
    public static synchronized VideoSession current() {
        if (instance == null) {
            instance = new VideoSession();
        }
        return instance;
    }

    /**
     * Stops the upload in progress: its request is cancelled, so its handler hears nothing more.
     */
    public synchronized void cancel() {
        // Clearing the field after cancel makes a second cancel do nothing.
        if (upload != null) {
            upload.cancel();
            upload = null;
        }
    }

    /**
     * Called when an upload ends; the session then holds no upload unless another one started.
     */
    public synchronized void finished(KTNetRequest request) {
        // Compared by identity: when a newer upload has replaced the ending one, the newer one
        // stays held.
        if (upload == request) {
            upload = null;
        }
    }
}
