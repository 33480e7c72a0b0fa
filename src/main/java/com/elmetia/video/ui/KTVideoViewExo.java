/*
 * Wraps a VideoView in a FrameLayout to give the player pages the VideoPlayer interface. The URI
 * is kept alongside the player, so reset and prepare can reload the same video, and release
 * forgets it.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * The video view of the player pages. Android's VideoView inside it does the playing; it answers
 * the VideoPlayer calls, in milliseconds.
 */
public class KTVideoViewExo extends FrameLayout implements VideoPlayer {

    public VideoView videoView;
    /**
     * The video set last; prepare() loads it again after reset().
     */
    public Uri uri;

    public KTVideoViewExo(Context context) {
        this(context, null);
    }

    public KTVideoViewExo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The VideoView fills the frame and is centred in it.
        videoView = new VideoView(context);
        addView(videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    @Override
    public View getView() {
        // The frame itself is returned, so callers add and size the wrapper rather than the inner
        // VideoView.
        return this;
    }

    @Override
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        videoView.setVideoURI(uri);
    }

    /**
     * 0 or less until the video is prepared.
     */
    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public void seekTo(int miles) {
        videoView.seekTo(miles);
    }

    @Override
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    /**
     * The position up to which the video is loaded, from the buffered percentage.
     */
    @Override
    public long getBufferdPosition() {
        // Returns 0 before the duration is known. Otherwise the duration is scaled by the buffered
        // percentage in long arithmetic: 200 000 ms at 40 % gives 80 000 ms.
        long duration = videoView.getDuration();
        if (duration <= 0) {
            return 0;
        }
        return duration * videoView.getBufferPercentage() / 100;
    }

    @Override
    public void start() {
        videoView.start();
    }

    /**
     * Drops the loaded video; prepare() loads it again.
     */
    @Override
    public void reset() {
        // stopPlayback releases the player but keeps uri, which is what lets prepare set it again.
        videoView.stopPlayback();
    }

    @Override
    public void release() {
        videoView.stopPlayback();
        // The listener is dropped and uri cleared, so after release prepare does nothing until a
        // new setVideoURI.
        videoView.setOnCompletionListener(null);
        uri = null;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompleteListener) {
        videoView.setOnCompletionListener(onCompleteListener);
    }

    @Override
    public void prepare() {
        // Without a URI, whether never set or cleared by release, nothing is loaded.
        if (uri != null) {
            videoView.setVideoURI(uri);
        }
    }

    /**
     * Stops the picture where it is: the player's pause button and the end of the signature
     * preview come here; start() goes on from there.
     */
    @Override
    public void hideControls() {
        videoView.pause();
    }
}
