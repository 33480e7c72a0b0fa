/*
 * Static helpers that send the video player's events to Analytics and place the signature overlay.
 * A PlayRecord's update() stamps the time reached. report() logs the span from startTime to that
 * stamp as one event named by the record's action, so a record never updated reports a play time
 * of 0.
 */
package com.elmetia.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.analytics.Analytics;
import com.elmetia.model.User;
import com.elmetia.video.ui.PromoteHelper;

import java.util.HashMap;

/**
 * Helpers of the video pages: the player's events for the analytics, the record of one play,
 * and the signature overlay shown over a playing video.
 */
public class VideoHelper {

    /**
     * One play of a video, from the start of the player page until it closes. update() keeps the
     * time played so far; the page reports the record when it closes.
     */
    public static class PlayRecord {
        public String url;
        /**
         * Must be on the same clock as update(), System.currentTimeMillis(), since getPlayTime
         * subtracts it from updateTime.
         */
        public long startTime;
        /**
         * When update() last ran; 0 until then.
         */
        public long updateTime;
        /**
         * A record left unfinished when the page closes counts as cancelled by the user.
         */
        public boolean finished;
        public String action = "video.play";
        /**
         * 0 played, 1 cancelled by the user.
         */
        public int status;

        public void update() {
            updateTime = System.currentTimeMillis();
        }

        /**
         * Milliseconds from the start to the last update; 0 when never updated.
         */
        public long getPlayTime() {
            // Example: startTime 1,000 and a last update at 31,000 give 30,000 ms.
            return updateTime == 0 ? 0 : updateTime - startTime;
        }
    }

    /**
     * Logs an event of the player ("start", "pause", "resume", "replay", "complete", "back").
     */
    public static void trackEvent(Context context, String event) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", event);
        Analytics.logEvent(context, "video_player", params);
    }

    /**
     * Logs the record under its action, with the video's address, the status and the time played.
     */
    public static void report(Context context, PlayRecord record) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", record.url);
        // Every value except the url is sent as a decimal string.
        params.put("status", String.valueOf(record.status));
        params.put("start_time", String.valueOf(record.startTime));
        params.put("play_time", String.valueOf(record.getPlayTime()));
        Analytics.logEvent(context, record.action, params);
    }

    /**
     * Shows the signature over the video, in the container and as wide as the video: the user's
     * avatar and nickname, and the bubble text. restart stops a showing still running first. A
     * signature without a view (the "default" one) shows nothing.
     */
    public static void showPromotion(Context context, PromoteHelper promotion, View videoView, ViewGroup container,
            User user, boolean restart, String bubbleText) {
        View overlay = promotion.getView();
        // Without a view or a container there is nothing to attach, so neither the user nor the
        // text is set.
        if (overlay == null || container == null) {
            return;
        }
        if (restart) {
            promotion.stop(false);
        }
        promotion.setUser(context, user);
        promotion.setBubbleText(bubbleText);
        // A view can have only one parent, and addView below would throw if the overlay were still
        // attached to an earlier container.
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // Before the video is laid out its width is 0, so the overlay then spans the container
        // instead.
        int width = videoView.getWidth() > 0 ? videoView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        container.addView(overlay, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Started only after the user, the text and the attachment are in place.
        promotion.start(context);
    }
}
