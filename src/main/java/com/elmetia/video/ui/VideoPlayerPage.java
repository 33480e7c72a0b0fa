/*
 * Runs full-screen video playback: the constructor reads the video, optional overlay layers, topic
 * id, topic text and creator from the options map, and onViewCreated binds views, attaches layers,
 * picks a stream URL and starts playback just before the first draw. A background thread polls the
 * player every 500 ms. It adopts the real duration as the seek bar maximum, applies queued seeks,
 * and posts progress, spinner, overlay and timed-promotion updates to the main handler. Touch,
 * seek-bar and click callbacks share the playing flag, the control icon's drawable level (1 while
 * playing, 2 after the end, 0 when paused or reset) and a hide timer that auto-hides the bottom
 * panel. Lifecycle callbacks and notifications pause, re-prepare, and finally report and release
 * the player.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.User;
import com.elmetia.model.Video;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.support.PromoteDialogs;
import com.elmetia.support.TimeFormatter;
import com.elmetia.support.ToastUtil;
import com.elmetia.video.VideoHelper;
import com.elmetia.widget.ActionButton;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.KTPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * 视频播放页
 *
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VideoPlayerPage extends BasePage implements OnCompletionListener, View.OnClickListener, View.OnTouchListener, OnSeekBarChangeListener {

    /**
     * Assigned from the layout as a KTVideoViewExo in onViewCreated.
     */
    public VideoPlayer videoView;
    public SeekBar seekBar;
    public TextView currentTimeText, totalTimeText;
    public ImageView controlIcon;
    public ProgressBar loadingBar;

    public View videoOverlay;

    public View operationBottom;
    public ViewGroup layerContainer;

    /**
     * Stays 0 when the options carry no topic id; a replay only sends a view count when it is
     * positive.
     */
    public int topicId;
    public Video video;
    /**
     * playing is read by the polling thread and the hide timer; completed is set by onCompletion
     * and cleared by the next touch.
     */
    public boolean playing, completed = false;
    /**
     * lastPosition holds the previous poll's position and is used to detect stalls; totalDuration
     * is filled in by the poll once the player reports a positive duration.
     */
    public long lastPosition, totalDuration;
    public TextView definitionText;
    public LinearLayout definitionOverlay;

    /**
     * Keeps the timed promotion to one showing per pass; a seek-bar drag or a replay clears it.
     */
    public boolean promoShown;

    public ArrayList<VideoLayer> layers;

    public View completionOverlay;
    public VideoTopicLayer completionLayer;

    public ActionButton likeButton;
    public KTPromotePosition pausePromotePosition;

    /**
     * Created lazily by toggleControls and reused afterwards.
     */
    public CountdownTimer hideTimer;

    public PromoteHelper promoHelper;
    
    ViewGroup videoWrapLayout;
    
    /**
     * Shared by the UI thread and the polling thread. playUri inserts at index 0 and the poll
     * removes the last element, so the oldest queued seek is applied first, one per 500 ms pass.
     */
    public Vector<Integer> pendingSeeks = new Vector<Integer>();
    /**
     * Only created when the video has at least one URL; onDestroy reports it if present.
     */
    public VideoHelper.PlayRecord playRecord;
    
    public String topicContent;
    public User creator;

    /**
     * The options must hold a Video under "KTVideo". The other keys are optional and leave the
     * fields at their defaults, but when present their values must have the cast types.
     */
    public VideoPlayerPage(Context context, Intent from, HashMap<String, Object> opts) {
        super(context, from, opts);
        this.video = (Video) opts.get("KTVideo");
        this.layers = (ArrayList<VideoLayer>) opts.get("layers");
        if (opts.containsKey("topicId")) {
            this.topicId = (Integer) opts.get("topicId");
        }
        if (opts.containsKey("topicContent")) {
            this.topicContent = (String) opts.get("topicContent");
        }
        if (opts.containsKey("creator")) {
            this.creator = (User) opts.get("creator");
        }
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Paired with exitVideoPlayer in onDestroy.
        CoreConfig.getInstance().enterVideoPlayer();
        this.videoView = (KTVideoViewExo) view.findViewById(R.id.kt_video_view);
        this.seekBar = (SeekBar) view.findViewById(R.id.kt_sb);
        this.currentTimeText = (TextView) view.findViewById(R.id.kt_tv_time_current);
        this.totalTimeText = (TextView) view.findViewById(R.id.kt_tv_time_total);
        this.controlIcon = (ImageView) view.findViewById(R.id.kt_iv_ctrl);
        this.loadingBar = (ProgressBar) view.findViewById(R.id.kt_video_pb);
        this.videoOverlay = view.findViewById(R.id.kt_video_overlay);
        this.definitionText = (TextView) view.findViewById(R.id.kt_tv_definition_select);
        this.definitionOverlay = (LinearLayout) view.findViewById(R.id.kt_video_select_definition_overlay);
        this.completionOverlay = view.findViewById(R.id.kt_video_completion_overlay);

        //preload required promotes
        pausePromotePosition = KTPromoteManager.positionById("ad_video_pause_pop");
        // The same position is later used for the pause interstitial in onClick and onDetach, so
        // it is preloaded here only when configured.
        if (pausePromotePosition != null) {
        	KTPromoteManager.preload(context, pausePromotePosition.configuration.positionId);
        }

        this.layerContainer = (ViewGroup) view.findViewById(R.id.kt_layer_container);
        this.operationBottom = view.findViewById(R.id.kt_operation_bottom);

        // The polling thread checks both this flag and a non-null helper before showing the
        // promotion.
        if (AppConfig2.videoSignatureEnabled) {
            promoHelper = PromoteHelperFactory.getSignature(getAppContext(),video.signType); 
        }

        // Layers are attached and added in list order. If several are VideoTopicLayer, the last
        // one becomes completionLayer, which onCompletion and the like button rely on.
        if (this.layers != null) {
            for (VideoLayer l : this.layers) {
                l.attachTo(this, this.video);
                this.layerContainer.addView(l.getView());
                if (l instanceof VideoTopicLayer) {
                    this.completionLayer = (VideoTopicLayer) l;
                }
            }
        }
        // setupPlayer must run first: bindListeners starts the polling thread, which expects the
        // source and the views to be ready.
        this.setupPlayer();
        this.bindListeners(view);

        // hide the click view and start playing before the first draw
        view.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so playback starts only once. Returning false
                // cancels this draw pass, so the next frame is drawn with the click view already
                // gone.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                getRootView().findViewById(R.id.kt_video_onclick_view).setVisibility(View.GONE);
                startPlayback();
                return false;
            }
        });
    }

    public void setupPlayer() {
        // register receivers
        NotificationCenter.addObserver(this, "kt.activity.pause");
        NotificationCenter.addObserver(this, "kt.activity.resume");
        NotificationCenter.addObserver(this, "kt_video_selected_ok");

        this.addSubscription("kt.activity.pause");
        this.addSubscription("kt.activity.resume");

        // Labels and icon are reset to the idle state (level 0) before a source is chosen.
        currentTimeText.setText("00:00");
        totalTimeText.setText("-00:00");
        controlIcon.getDrawable().setLevel(0);

        // i defaults to the last URL. An explicit video.uri wins but leaves i as the last index
        // for the quality label. Otherwise the saved AppConfig2.videoUrlIndex is clamped: with 3
        // URLs a saved 5 becomes 2. An empty URL string sets no source.
        int urlCount = video.urls.size();
        int i = urlCount - 1;
        if (video.uri != null) {
            videoView.setVideoURI(video.uri);
        } else if(urlCount > 0) {
            i = AppConfig2.videoUrlIndex;
            if(i >= urlCount - 1){
            	i = urlCount - 1;
            }
            if( !TextUtils.isEmpty(video.urls.get(i).url) ){
            	Uri uri = Uri.parse(video.urls.get(i).url);
	            if(uri != null){
	        		videoView.setVideoURI(uri);
	        	}
            }
        }

        // The quality picker appears only when there are at least two URLs, and its label starts
        // at the URL chosen above.
        if (urlCount > 1) {
            definitionText.setVisibility(View.VISIBLE);
            definitionText.setText(video.urls.get(i).qualityName);
            // One 50×30 dp label per URL; every label but the first gets a 30 dp left margin.
            for (int j = 0; j < video.urls.size(); j++) {
                TextView tv = new TextView(getAppContext());
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SysUtils.dip2px(getAppContext(), 50), SysUtils.dip2px(getAppContext(), 30));
                tv.setLayoutParams(lp);
                if (j > 0) {
                    lp.leftMargin = SysUtils.dip2px(getAppContext(), 30);
                }
                tv.setText(video.urls.get(j).qualityName);
                tv.setTextSize(14);
                this.definitionOverlay.addView(tv);

                // Choosing a different quality finds the first URL with that name, so duplicate
                // names resolve to the earliest. It stores the index in AppConfig2 and preferences
                // and restarts through playUri. The overlay closes in every case.
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView v1 = (TextView) v;
                        String st = definitionText.getText().toString();
                        String dt = v1.getText().toString();
                        if (!st.equals(dt)) {
                            definitionText.setText(dt);
                            for (int k = 0; k < video.urls.size(); k++) {
                                if (video.urls.get(k).qualityName.equals(dt)) {
                                    SharedPreferences.Editor pref = KTPreferences.getEditor(getAppContext());
                                    AppConfig2.videoUrlIndex = k;
                                    pref.putInt("video_urls_selectedIndex", k);
                                    KTPreferences.commit(pref);
                                    playUri(Uri.parse(video.urls.get(k).url));
                                    break;
                                }
                            }
                        }
                        definitionOverlay.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            definitionText.setVisibility(View.GONE);
        }
    }

    /**
     * manually startPlayback the video when enter this page
     */
    public void startPlayback(){
        // The flag is set before start so the polling thread immediately treats the video as
        // playing.
        playing = true;
        controlIcon.getDrawable().setLevel(1);
        videoView.getView().requestFocus();
        videoView.start();

        // report that the video starts to play
        VideoHelper.trackEvent(getAppContext(), "start");
    }

    public void bindListeners(View contentView){
        contentView.setOnTouchListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        controlIcon.setOnClickListener(this);
        definitionText.setOnClickListener(this);
        definitionOverlay.setOnClickListener(this);
        videoView.setOnCompletionListener(this);
        contentView.findViewById(R.id.kt_video_completion_reply).setOnClickListener(this);
        contentView.findViewById(R.id.kt_video_completion_like_layout).setOnClickListener(this);

        // The play record always takes the first URL, index 0, whatever quality is selected.
        final boolean hasVideoSnapshot = video != null && video.urls != null && !video.urls.isEmpty();
        if(hasVideoSnapshot){
        	playRecord = new VideoHelper.PlayRecord();
        	playRecord.url = video.urls.get(0).url;
        	playRecord.startTime = System.currentTimeMillis();	
        }
        

        // loop and check the playing time
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        // Nothing is polled while the video view is disabled.
                        if (videoView.getView().isEnabled()) {
                            final long duration = videoView.getDuration();
                            // A seek bar max of 100 (SeekBar's default) means the duration is not
                            // applied yet. Once the duration is positive, a queued seek is handled
                            // first; otherwise the current progress is re-applied and the max
                            // becomes the duration in ms (a 90 s clip gives 90000). While seeks
                            // remain queued, the max is not updated.
                            if (seekBar.getMax() == 100 || pendingSeeks.size() > 0) {
                                if (duration > 0) {
                                    try {
                                        if (pendingSeeks.size() > 0) {
                                            int seekPosition = (Integer) pendingSeeks.remove(pendingSeeks.size() - 1);
                                            videoView.seekTo(seekPosition);
                                        } else {
                                            videoView.seekTo(seekBar.getProgress());
                                            seekBar.setMax((int) duration);
                                            totalDuration = duration;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Progress is written only after the position leaves 0 and while the
                            // bottom panel is visible. The secondary progress shows how much is
                            // buffered.
                            if (playing) {
                                final long c = videoView.getCurrentPosition();
                                if (c > 0 && operationBottom.getVisibility() == View.VISIBLE) {
                                    seekBar.setProgress((int) c);
                                    seekBar.setSecondaryProgress((int) videoView.getBufferdPosition());
                                }
                                final long position = videoView.getCurrentPosition();
                                // The record is not updated while the position is still 0, unless
                                // it is already finished.
                                if(hasVideoSnapshot && (position != 0 || playRecord.finished)){
                                	playRecord.update();
                                }
                                
                                // View changes are posted to the main thread's handler, using
                                // duration and position captured in this pass.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                    	//show promotion around the configured position
                                        if (AppConfig2.videoSignatureEnabled && promoHelper != null && promoHelper.getView() != null) {
                                            // The promotion shows once when the position falls
                                            // within ±500 ms of the configured showTime; for
                                            // showTime 10000 that is 9500–10500. The window is
                                            // 1000 ms wide, twice the poll interval.
                                            if (!promoShown && videoView.getCurrentPosition() >= (CoreDefaults.videoSignature.showTime - 500) 
                                            	&& videoView.getCurrentPosition() <= (CoreDefaults.videoSignature.showTime+500)) {
                                            	videoWrapLayout = (ViewGroup) getRootView().findViewById(R.id.kt_video_view_wrap_layout);
                                            	VideoHelper.showPromotion(getAppContext(),promoHelper,(View) videoView,videoWrapLayout,
                                            			creator, true, topicContent);
                                                promoShown = true;
                                            }
                                        }

                                        // The overlay stays up while the duration is unknown. It
                                        // is hidden once the position differs from a nonzero
                                        // previous sample.
                                        if (duration <= 0 && videoOverlay.getVisibility() == View.GONE) {
                                            videoOverlay.setVisibility(View.VISIBLE);
                                        } else if (lastPosition != 0 && lastPosition != position && videoOverlay.getVisibility() == View.VISIBLE) {
                                            videoOverlay.setVisibility(View.GONE);
                                        }

                                        // If the position equals the previous sample, playback is
                                        // treated as stalled and the spinner shows. It hides once
                                        // the position moves, but not on the first sample after
                                        // lastPosition was reset to 0.
                                        if(lastPosition == position ){
                                        	if( loadingBar.getVisibility() == View.GONE ){
                                        		loadingBar.setVisibility(View.VISIBLE);
                                        	}
                                        }else if( lastPosition != 0 && loadingBar.getVisibility() == View.VISIBLE){
                                        	loadingBar.setVisibility(View.GONE);
                                        }
                                        
                                        // A nonzero position equal to the duration ends the
                                        // playing state here too, switching the icon to level 2.
                                        if( position != 0 && position == totalDuration ){
                                        	if( loadingBar.getVisibility() == View.VISIBLE ){
                                        		loadingBar.setVisibility(View.GONE);
                                        	}
                                        	playing = false;
                                        	controlIcon.getDrawable().setLevel(2);
                                        }
                                        // Updated last so that every comparison above uses the
                                        // previous sample.
                                        lastPosition = position;
                                    }
                                });
                            } else {
                                // When not playing, a visible spinner is removed, and the overlay
                                // returns if the duration is still unknown.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingBar.getVisibility() == View.VISIBLE) {
                                            loadingBar.setVisibility(View.GONE);
                                            if (duration <= 0) {
                                                videoOverlay.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        SystemClock.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public View createTitleBar(Context context) {
        return super.createTitleBar(context);
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        // Selects this page's layout and the name it is registered under.
        options.layoutId = R.layout.kt_video_player_layout;
        options.name = "video_play";
    }

    @Override
    public void onPause(Context context) {
        // Acts only when this page is on top of its container. The reset clears the player but
        // keeps the seek bar progress for onResume. lastPosition 0 restarts stall detection.
        if (this.getContainer().getCurrentPage() == this) {

            videoOverlay.setVisibility(View.VISIBLE);
            playing = false;
            resumed = false;

            videoView.hideControls();
            videoView.reset();
            controlIcon.getDrawable().setLevel(0);
            lastPosition = 0;

            PanelController.setFullScreen(false);
            super.onPause(context);
        }
    }

    public boolean resumed = true;

    @Override
    public void onResume(Context context) {
        // Only after onPause: the player is re-prepared, the completion listener set again after
        // the reset, and playback moved to the saved progress when it is beyond 1 ms.
        if (!resumed) {
            videoView.prepare();
            videoView.setOnCompletionListener(this);
            int position = seekBar.getProgress();
            if (position > 1) {
                videoView.seekTo(position);
            }
        }
        // Shows the bottom panel and starts its 5 s auto-hide.
        this.toggleControls(5);
        PanelController.setFullScreen(true);
        // If the end screen is still shown, the icon keeps the replay level so the next tap
        // restarts from 0.
        if (completionOverlay.getVisibility() == View.VISIBLE) {
            controlIcon.getDrawable().setLevel(2);
        }
        super.onResume(context);
    }


    @Override
    public void onDestroy(final Context context) {
    	// An unfinished record is marked canceled, updated and given status 1 before it is
    	// reported. A finished one is reported as is.
    	if(playRecord != null){
    		if(!playRecord.finished){
    			//视屏用户取消
	    		playRecord.action = "video.play.canceled";
	    		playRecord.update();
	    		playRecord.status = 1;
    		}
    		
    		VideoHelper.report(context,playRecord);
    	}

        playing = false;
        // The promotion container is emptied and the helper stopped before the player is reset and
        // released. videoView is cleared last.
        if (videoWrapLayout != null) {
            videoWrapLayout.removeAllViews();
        }

        if(promoHelper != null){
        	promoHelper.stop(true);
        }
        promoHelper = null;
        videoWrapLayout = null;

        videoView.reset();
        videoView.release();
        CoreConfig.getInstance().exitVideoPlayer();
        PanelController.setFullScreen(false);
        videoView = null;

        VideoHelper.trackEvent(getAppContext(), "back");
        super.onDestroy(context);
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        // Pause and resume notifications reuse the lifecycle handlers; a quality-selection
        // notification pops this page.
        if (notification.matchesName("kt.activity.pause")) {
            onPause(this.getAppContext());
        } else if (notification.matchesName("kt.activity.resume")) {
            onResume(this.getAppContext());
        } else if (notification.matchesName("kt_video_selected_ok")) {
            getContainer().popPage(getAppContext(), null, null);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows elapsed time and remaining time: a total of 90000 with progress 30000 shows "-"
        // followed by 60000 formatted.
        this.currentTimeText.setText(TimeFormatter.formatDuration(progress));
        this.totalTimeText.setText("-" + TimeFormatter.formatDuration(totalDuration - progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Clearing playing stops the polling thread from overwriting the thumb while it is
        // dragged. The hide timer is cancelled so the panel stays up.
        controlIcon.getDrawable().setLevel(1);
        playing = false;
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
        }

        //remove promotion view when user drag the progress control
        promoShown = false;
        // Clearing promoShown lets the promotion appear again if playback passes showTime after
        // the seek.
        if (promoHelper != null) {
            promoHelper.stop(true);
        }
        this.completionOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the dropped position, then resumes with the panel's 5 s auto-hide.
        this.videoView.seekTo(seekBar.getProgress());
        playing = true;
        controlIcon.getDrawable().setLevel(1);
        this.videoView.start();
        videoView.getView().requestFocus();
        this.toggleControls(5);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The control icon and the replay button share this path. While playing it pauses, and for
        // videos without a local path it offers the pause interstitial. Otherwise, level 2 means
        // playback ended, so it restarts from 0, re-arms the promotion and counts a view; any
        // other level simply resumes.
        if (id == this.controlIcon.getId() || id == R.id.kt_video_completion_reply) {
            if (playing) {
                this.videoView.hideControls();
                this.controlIcon.getDrawable().setLevel(0);
                playing = false;
                VideoHelper.trackEvent(getAppContext(), "pause");

                if (TextUtils.isEmpty(video.path)) {
                    if (this.pausePromotePosition != null) {
                        PromoteDialogs.showInterstitial(this.pausePromotePosition, getAppContext().getString(R.string.kt_suggested_for_you), false, true, null);
                    }
                }
            } else {
                if (this.controlIcon.getDrawable().getLevel() == 2) {
                    this.videoView.seekTo(0);
                    promoShown = false;

                    if (topicId > 0) PageUtils.sendViewCount(topicId);
                    this.completionOverlay.setVisibility(View.GONE);
                    VideoHelper.trackEvent(getAppContext(), "replay");
                } else {
                    VideoHelper.trackEvent(getAppContext(), "resume");
                }
                playing = true;
                controlIcon.getDrawable().setLevel(1);
                this.videoView.start();
                this.toggleControls(5);
            }
        } else if (id == definitionText.getId()) {
            // Hides the panel and highlights only the label matching the current quality before
            // opening the picker.
            setBottomVisibility(View.GONE);
            // 清楚所有的背景
            String text = definitionText.getText().toString();
            for (int i = 0; i < definitionOverlay.getChildCount(); i++) {
                TextView tv = (TextView) definitionOverlay.getChildAt(i);
                if (tv.getText().toString().equals(text)) {
                    tv.setBackgroundResource(R.drawable.kt_video_definition_tv_background);
                    tv.setTextColor(getAppContext().getResources().getColor(R.color.kt_theme_color));
                } else {
                    tv.setBackgroundDrawable(null);
                    tv.setTextColor(getAppContext().getResources().getColor(R.color.lanvotec_base_color_white));
                }
            }
            definitionOverlay.setVisibility(View.VISIBLE);
        } else if (id == definitionOverlay.getId()) {
            // Tapping outside a label closes the picker and brings the panel back.
            definitionOverlay.setVisibility(View.GONE);
            this.toggleControls(5);
        } else if (id == R.id.kt_video_completion_like_layout) {
            // Delegates liking to the topic layer, which must exist when the like button is
            // visible.
            this.completionLayer.toggleLike();
        }
    }

    public void playUri(Uri uri) {
        // playing is cleared while the player resets. After playback restarts, the current
        // progress is queued so the polling thread seeks the new stream to the same point once its
        // duration is known.
        playing = false;
        videoView.reset();
        videoView.setVideoURI(uri);
        videoView.setOnCompletionListener(this);
        startPlayback();
        pendingSeeks.add(0, seekBar.getProgress());
        this.toggleControls(5);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end screen appears only when the position has reached totalDuration. It sets icon
        // level 2, moves the bar to the end, shows the panel and clears the overlays. The like
        // button shows only when a topic layer exists and its topic is not liked.
        if (videoView.getCurrentPosition() >= totalDuration) {
        	VideoHelper.trackEvent(getAppContext(), "complete");
            controlIcon.getDrawable().setLevel(2);
            playing = false;
            seekBar.setProgress((int) totalDuration);
            this.setBottomVisibility(View.VISIBLE);
            completed = true;
            if (videoOverlay.getVisibility() == View.VISIBLE) {
                videoOverlay.setVisibility(View.GONE);
            }
            if (loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
            }
            if (completionLayer != null) {
                if (completionLayer.topic.liked) {
                    this.setLikeVisibility(View.GONE);
                } else {
                    this.setLikeVisibility(View.VISIBLE);
                }
            } else {
                this.setLikeVisibility(View.GONE);
            }
            this.completionOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only GONE and VISIBLE are handled. The ActionButton is created on the first VISIBLE call and
     * then only has its state refreshed, which needs completionLayer to be set.
     */
    public void setLikeVisibility(int visibility) {
        View likeLayout = this.completionOverlay.findViewById(R.id.kt_video_completion_like_layout);
        if (visibility == View.GONE) {
            likeLayout.setVisibility(visibility);
        } else if (visibility == View.VISIBLE) {
            if (this.likeButton == null) {
                this.likeButton = new ActionButton(getAppContext(), likeLayout);
                this.likeButton.getView().setBackgroundResource(R.drawable.kt_video_completion_background);
                this.likeButton.setIcon(R.drawable.kt_icon_video_like);
            }
            likeLayout.setVisibility(visibility);
            this.likeButton.setState(getAppContext(), this.completionLayer.topic.liked);
        }
    }

    /**
     * Does nothing until the like button exists and is visible. The previous liked state is passed
     * along with the current one.
     */
    public void refreshLikeButton(boolean lastLikedState) {
        View likeLayout = this.completionOverlay.findViewById(R.id.kt_video_completion_like_layout);
        if (this.likeButton != null && likeLayout.getVisibility() == View.VISIBLE) {
            this.likeButton.setState(getAppContext(), this.completionLayer.topic.liked, lastLikedState);
        }
    }

    @Override
    public void onDetach(final Context context) {

        // For videos without a local path and with a pause position, an interstitial is tried. If
        // it shows, the player pauses and the menu popup closes when the handler receives its
        // message. Otherwise the popup closes at once. The return skips the plain close below.
        if (TextUtils.isEmpty(video.path)) {
            if (this.pausePromotePosition != null) {
                boolean shown = PromoteDialogs.showInterstitial(this.pausePromotePosition, context.getString(R.string.kt_suggested_for_you), false, true, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (PageUtils.menuPopup != null)
                            PageUtils.menuPopup.close(getAppContext());
                        return false;
                    }
                }));
                if (shown) {
                    this.onPause(getAppContext());
                } else {
                    if (PageUtils.menuPopup != null)
                        PageUtils.menuPopup.close(getAppContext());
                }
                return;
            }
        }
        
        if (PageUtils.menuPopup != null) {
            PageUtils.menuPopup.close(getAppContext());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first touch after completion only hides the panel; later touches toggle it.
        // Returning false leaves the event unconsumed.
        if (this.completed) {
            this.completed = false;
            this.setBottomVisibility(View.GONE);
        } else {
            this.toggleControls(5);
        }
        return false;
    }

    /**
     * The timer is built once, so only the first timeout passed is used. A running timer is
     * cancelled and the panel hidden immediately. Otherwise starting it shows the panel, and when
     * it finishes it hides the panel only while playing, so a paused video keeps its controls.
     */
    public void toggleControls(int timeoutInSeconds) {
        if (hideTimer == null) {
            hideTimer = new CountdownTimer(timeoutInSeconds, 1);
            hideTimer.setListener(new CountdownTimer.CountdownListener() {
                @Override
                public void onTick(CountdownTimer timer, int fracs) {
                }

                @Override
                public void onStart(CountdownTimer timer) {
                    setBottomVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish(CountdownTimer timer) {
                    if (playing) {
                        setBottomVisibility(View.GONE);
                    }
                }
            });
        }
        if (hideTimer.isRunning()) {
            hideTimer.cancel();
            setBottomVisibility(View.GONE);
        } else {
            hideTimer.start();
        }

    }

    /**
     * show or hide the bottom panel
     *
     * @param visibility
     */
    public void setBottomVisibility(int visibility) {
        // Does nothing when the panel already has this visibility. Layers always follow the
        // requested value. GONE takes effect when the close animation ends, and VISIBLE takes
        // effect at once while the show animation runs.
        if (this.operationBottom.getVisibility() != visibility) {
            if (this.layers != null) {
                for (VideoLayer layer : layers) {
                    layer.setLayerVisibility(visibility);
                }
            }
            switch (visibility) {
                case View.GONE:
                    Animation toClose = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_bottom_to_close);
                    toClose.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            VideoPlayerPage.this.operationBottom.setVisibility(View.GONE);
                        }
                    });
                    this.operationBottom.startAnimation(toClose);
                    break;
                case View.VISIBLE:
                    Animation toShow = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_bottom_to_show);
                    this.operationBottom.startAnimation(toShow);
                    this.operationBottom.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Layers are attached once in onViewCreated before their views are added, and
     * setBottomVisibility keeps their visibility matched to the bottom panel.
     */
    public interface VideoLayer {
        View getView();
        void setLayerVisibility(int visible);
        void attachTo(BasePage page, Video video);
    }
}
