/*
 * Supplies the overlay the video player shows while a video is being picked: a back button that
 * closes the page and a confirm button that broadcasts the chosen video. The view is inflated once
 * in the constructor. attachTo wires the buttons to the hosting page and records the video. The
 * confirm button reads that video only when clicked, so it sends whichever video was attached
 * last. Visibility changes run an animation on the top bar, and hiding waits for that animation to
 * end.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.core.AppContext;
import com.elmetia.model.Video;
import com.elmetia.sdk.R;

/**
 * Layer shown over the video preview with back and confirm buttons for selecting a video.
 */

public class VideoSelectLayer implements VideoPlayerPage.VideoLayer {

    public View layerView;
    public Video currentVideo;

    public VideoSelectLayer() {
        layerView = View.inflate(AppContext.getContext(), R.layout.kt_video_layer_for_selecter, null);
    }

    @Override
    public void attachTo(final BasePage page, Video video) {

        // Listeners are set again on every attach, replacing the earlier ones. currentVideo is
        // read at click time, so assigning it after the buttons are wired still reaches them.
        initButtons(layerView, page);
        this.currentVideo = video;
    }

    @Override
    public View getView() {
        return this.layerView;
    }

    public void initButtons(View parent, final BasePage page) {
        final Context context = AppContext.getContext();
        View backBtn = parent.findViewById(R.id.kt_video_layer_selecter_back);
        // click listener
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both buttons do nothing while the page has a load scheduled.
                if (!page.loadingScheduled) {
                    page.getContainer().popPage(context, null, null);
                }
            }
        });
        final ImageView okBtn = (ImageView) parent.findViewById(R.id.kt_video_layer_selecter_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!page.loadingScheduled) {
                    okBtn.setSelected(true);
                    // VideoSelectPage registers for this name before opening the preview, and its
                    // handleNotification replaces its selection with this video.
                    Notification notification = new Notification("kt_video_selected_ok");
                    notification.obj = currentVideo;
                    NotificationCenter.enqueueNotification(notification);
                }
            }
        });
    }

    @Override
    public void setLayerVisibility(int visibility) {
        View topLayer = this.layerView.findViewById(R.id.kt_video_top_selecter_layout);
        switch (visibility) {
            case View.VISIBLE: {
                Animation animIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_show);
                topLayer.startAnimation(animIn);
                // The layer becomes visible at once while the top bar animates in.
                this.layerView.setVisibility(View.VISIBLE);
                break;
            }
            case View.GONE: {
                Animation animOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_close);
                animOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding is deferred to the end of the close animation, so the bar is
                        // still shown while it animates out.
                        VideoSelectLayer.this.layerView.setVisibility(View.GONE);
                    }
                });
                topLayer.startAnimation(animOut);
                break;
            }
            // Other values, such as INVISIBLE, are ignored and leave the layer as it is.
            default:
                break;
        }
    }
}
