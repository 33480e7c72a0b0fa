/*
 * Runs the video step of topic creation. It shows the draft's video, a suggested video from the
 * device, or an add button, and lets the user pick, preview or remove a video and choose a
 * signature overlay. onViewCreated binds the views and calls refreshSelectedVideo, which checks
 * the draft's video asynchronously and falls back to showVideoHint when there is none.
 * applySelectedVideo copies selectedVideo into the draft, fills the thumbnail, size and duration
 * views, and calls refreshSignature for videos of at least 15 seconds. selectedVideo holds the
 * candidate and draft.video holds what the topic will publish; signature state is also refreshed
 * from notifications and per-account preferences.
 */
package com.elmetia.social.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.KTPreferences;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.login.LoginManager;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.User;
import com.elmetia.model.Video;
import com.elmetia.page.BasePage;
import com.elmetia.runtime.VideoPageState;
import com.elmetia.publish.DraftTopic;
import com.elmetia.sdk.R;
import com.elmetia.support.TimeFormatter;
import com.elmetia.support.ToastUtil;
import com.elmetia.video.ui.PromoteHelper;
import com.elmetia.video.ui.PromoteHelperFactory;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.video.ui.VideoSelectPage;
import com.elmetia.widget.KTMaskableImageView;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.FROYO)
public class CreateTopicVideoPage extends BasePage {

    public LinearLayout selectedVideoAllLayout;
    public View selectedVideoLayout;
    public LinearLayout signatureHintLayout;
    public LinearLayout signatureHintLayoutWindows;
    public View signatureNoView;
    /**
     * True when a chosen signature or the no-signature view is showing, and false while the picker
     * window (signatureHintLayoutWindows) is open; the outer-layout click checks this flag to
     * decide whether to dismiss the picker.
     */
    public boolean signatureVisible = false;
    /**
     * Signature name read from the draft or from the per-account preference; an empty string means
     * none was saved.
     */
    public String lastSignatureModel = "";
    /**
     * Signature currently displayed; it stays null until refreshSignature sets it, and
     * handleNotification does nothing while it is null.
     */
    public PromoteHelper signatureModel;

    public ImageView thumbnailImage;
    public ImageView thumbnailDeleteButton;
    public TextView thumbnailSizeText;
    public ImageView thumbnailIcon;
    public View videoHintLayout;
    public ImageView videoHintImage;
    public TextView videoHintText;

    /**
     * Draft being edited, supplied by the caller under "draft"; this page writes the user's choice
     * into its video field.
     */
    public DraftTopic draft;
    /**
     * Candidate video: the one being checked, picked or suggested by the hint; it reaches the
     * draft only through applySelectedVideo.
     */
    public Video selectedVideo;
    /**
     * Caller-supplied origin; the value "draft" makes refreshSignature use the draft's own
     * signType instead of preferences.
     */
    public String source;
    /**
     * Logged-in user id, used to build the per-account preference key for the saved signature.
     */
    public String accountId;

    /**
     * Expects params to hold a DraftTopic under "draft", cast without a check, and expects a
     * logged-in user because userId is read at once; "source" may be absent and then stays null.
     */
    public CreateTopicVideoPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        draft = (DraftTopic) params.get("draft");
        source = (String) params.get("source");
        accountId = LoginManager.getLoginUser().userId;
        VideoPageState.setActive(true);
    }

    @Override
    public void configurePage(PageOptions pageOptions) {
        super.configurePage(pageOptions);

        // Each id in clickableIds is routed to onViewClicked, so a new clickable view must be
        // added here and also handled there.
        pageOptions.layoutId = R.layout.kt_create_topic_select_video_layout;
        pageOptions.clickableIds = new int[] {
                R.id.kt_create_topic_selected_video_all_layout,
                R.id.kt_create_topic_selected_video_layout,
                R.id.kt_create_topic_video_hint_layout,
                R.id.lanvotec_video_thumbnail_delete,
                R.id.kt_create_topic_video_signature_hint_layout,
                R.id.kt_create_topic_video_signature_hint_layout_windows,
                R.id.kt_create_topic_signature_no
        };
    }

    @Override
    public void onViewCreated(Context context, View content) {
        super.onViewCreated(context, content);

        // Views must be bound first because refreshSelectedVideo and its callbacks use the fields
        // that bindViews fills.
        bindViews(content);

        refreshSelectedVideo();

        showContent();
    }

    public void refreshSelectedVideo() {
        ViewGroup.LayoutParams params = thumbnailImage.getLayoutParams();
        // The thumbnail is sized as one cell of a 6-column grid in landscape or a 4-column grid in
        // portrait.
        int columnCount = getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 4;
        // Example: a 1080 px list width minus 72 px of padding, split over 4 columns, gives 252;
        // adding 0.5 and subtracting 5 then truncates to a 247 px square.
        params.height = params.width = (int) (((LayoutMetrics.listRect.width() - SysUtils.dip2px(AppContext.getContext(), 24.0F)) / columnCount) + 0.5 - 5);

        // The slot is reset to the add-button state before the query returns, so a missing or
        // rejected video leaves the placeholder visible.
        thumbnailImage.setImageResource(R.drawable.lanvotec_button_add_image_icon);
        thumbnailDeleteButton.setVisibility(View.GONE);
        thumbnailSizeText.setVisibility(View.GONE);
        thumbnailIcon.setVisibility(View.GONE);
        if (draft.video != null && !TextUtils.isEmpty(draft.video.path)) {
            // Re-reads the stored video's metadata; the callback result replaces selectedVideo,
            // and a null result means the file could not be resolved.
            VideoSelectPage.queryVideoInfo(getAppContext(), draft.video, new VideoSelectPage.VideoQueryCallback() {
                @Override
                public void onResult(Video video) {
                    selectedVideo = video;
                    if (selectedVideo != null) {
                        if (selectedVideo.enabled) {
                            applySelectedVideo();
                        } else {
                            // A video not flagged as enabled exceeds the limits. The toast shows
                            // the limits in whole megabytes and minutes, truncated by integer
                            // division, and the draft's video is dropped.
                            ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_video_exceed),
                                    new Object[] { Long.valueOf(CoreDefaults.maxVideoBytes / 1024L / 1024L),
                                    Long.valueOf(CoreDefaults.maxVideoDurationMillis / 60000L) }));
                            draft.video = null;
                            showVideoHint();
                        }
                    } else {
                        draft.video = null;
                        showVideoHint();
                    }
                }
            });
        } else {
            draft.video = null;
            showVideoHint();
        }
    }

    /**
     * Loads selectedVideo's thumbnail through the shared bitmap cache; a failed load is ignored
     * and leaves the image already shown.
     */
    public void loadThumbnail() {
        BitmapCacheManager.getNormalCache().load(selectedVideo.getThumbnail(), new BitmapLoadListener() {
            @Override
            public void onLoadFailed(String path) {
            }

            @Override
            public void onLoadFinished(String path, Bitmap thumbnail) {
                // While the suggestion hint is showing, the bitmap goes to the hint image rather
                // than the thumbnail slot.
                if (videoHintLayout != null && videoHintLayout.getVisibility() == View.VISIBLE) {
                    videoHintImage.setImageBitmap(thumbnail);
                } else if (selectedVideo != null && path.equalsIgnoreCase(selectedVideo.getThumbnail())) {
                    thumbnailImage.setImageBitmap(thumbnail);
                }
            }
        });
    }

    /**
     * Asks for a suggested video from the device and shows it in the hint layout, or hides the
     * hint when the callback returns null. The size text is hidden at once, before the callback
     * runs.
     */
    public void showVideoHint() {
        VideoSelectPage.loadAllVideos(getAppContext(), new VideoSelectPage.VideoQueryCallback() {
            @Override
            public void onResult(Video video) {
                selectedVideo = video;
                if (selectedVideo == null) {
                    videoHintLayout.setVisibility(View.GONE);
                } else {
                    videoHintLayout.setVisibility(View.VISIBLE);
                    loadThumbnail();
                }
            }
        });
        videoHintText.setVisibility(View.GONE);
    }

    /**
     * Each signature layout gets its own inflated copy of the nickname layout, so both contain the
     * same child ids and later lookups must be scoped to one layout. The context from
     * getAppContext must be an Activity for the inflater cast.
     */
    public void bindViews(View content) {
        selectedVideoLayout = content.findViewById(R.id.kt_create_topic_selected_video_layout);
        thumbnailImage = (ImageView)content.findViewById(R.id.lanvotec_video_thumbnail);
        thumbnailDeleteButton = (ImageView)content.findViewById(R.id.lanvotec_video_thumbnail_delete);
        thumbnailSizeText = (TextView)content.findViewById(R.id.kt_video_thumbnail_size);
        thumbnailIcon = (ImageView)content.findViewById(R.id.lanvotec_video_thumbnail_icon_iv);
        videoHintLayout = content.findViewById(R.id.kt_create_topic_video_hint_layout);
        videoHintImage = (ImageView)content.findViewById(R.id.kt_create_topic_video_hint_iv);
        videoHintText = (TextView)content.findViewById(R.id.kt_create_topic_video_hint_tv);
        selectedVideoAllLayout = (LinearLayout) content.findViewById(R.id.kt_create_topic_selected_video_all_layout);
        signatureHintLayout = (LinearLayout) content.findViewById(R.id.kt_create_topic_video_signature_hint_layout);
        FrameLayout FL = (FrameLayout) signatureHintLayout.findViewById(R.id.kt_create_topic_signature);
        FL.addView(((Activity)getAppContext()).getLayoutInflater().inflate(R.layout.kt_video_signature_nickname_layout, null));
        signatureNoView  = content.findViewById(R.id.kt_create_topic_signature_no);

        signatureHintLayoutWindows = (LinearLayout) content.findViewById(R.id.kt_create_topic_video_signature_hint_layout_windows);
        FrameLayout FL_W = (FrameLayout) signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_signature_windows);
        FL_W.addView(((Activity)getAppContext()).getLayoutInflater().inflate(R.layout.kt_video_signature_nickname_layout, null));
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        // A suggestion is dropped when the page pauses, so selectedVideo does not keep pointing at
        // a hint that is no longer on screen.
        if (videoHintLayout.getVisibility() == View.VISIBLE) {
            videoHintLayout.setVisibility(View.GONE);
            selectedVideo = null;
        }
    }

    @Override
    public void onViewClicked(View view) {
        super.onViewClicked(view);
        int viewId = view.getId();
        if (viewId == selectedVideoLayout.getId()) {
            // The delete button is visible only after applySelectedVideo has accepted a video. Its
            // visibility decides whether tapping the slot previews the current video or opens the
            // picker.
            if (thumbnailDeleteButton.getVisibility() == View.VISIBLE) {
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("KTVideo", draft.video);
                ArrayList layers = new ArrayList();
                layers.add(new VideoSelectLayer());
                param.put("layers", layers);
                param.put("creator", LoginManager.getLoginUser());
                Intent intent = new Intent();
                intent.putExtra("pageSource", "topic_create");
                PageUtils.showVideoPreview(intent, param, this);
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The picker is limited to one video and reports back through a main-looper
                // Handler whose message carries an ArrayList of Video in obj; an empty list clears
                // the selection.
                params.put("videoMaxCount", 1);
                params.put("videoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        ArrayList<Video> videos = (ArrayList<Video>) msg.obj;
                        if (!videos.isEmpty()) {
                            selectedVideo = videos.get(0);
                            applySelectedVideo();
                        } else {
                            clearSelectedVideo();
                        }
                        return false;
                    }
                }));
                VideoSelectPage page = new VideoSelectPage(AppContext.getContext(), null, params);
                PanelController.getCurrentContainer().pushPage(this.getAppContext(), page, null, null);
            }
        } else if (viewId == videoHintLayout.getId()) {
            // Tapping the hint accepts the suggested video that showVideoHint stored in
            // selectedVideo.
            applySelectedVideo();
        } else if (viewId == thumbnailDeleteButton.getId()) {
            clearSelectedVideo();
        } else if (AppConfig2.videoSignatureEnabled && viewId == selectedVideoAllLayout.getId()) {
            // With signatures enabled, a tap on the outer layout while the picker window is open
            // (signatureVisible false) closes the picker and shows the no-signature view. This
            // applies only to videos of 15 s or more.
            if (draft.video != null && (draft.video.duration >= 15000L) && !signatureVisible) {
                signatureHintLayout.setVisibility(View.GONE);
                signatureHintLayoutWindows.setVisibility(View.GONE);
                signatureNoView.setVisibility(View.VISIBLE);
            }
        } else if (AppConfig2.videoSignatureEnabled && ((viewId == signatureHintLayout.getId()) || (viewId == signatureHintLayoutWindows.getId()) || (viewId == R.id.kt_create_topic_signature_no))) {
            // Any of the three signature views opens the video page with the draft's video and,
            // when a signature is chosen, its name.
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("KTVideo", draft.video);
            if (this.signatureModel != null) {
                param.put("KTVideoSignature", this.signatureModel.getSignatureName());
            }
            PageUtils.pushVideoPage(null, param, this);
        }
    }

    /**
     * Expects selectedVideo to be non-null, and returns without any change when external storage
     * is unavailable.
     */
    public void applySelectedVideo() {
        if (!SysUtils.isExternalStorageAvailabe(getAppContext())) {
            return;
        }
        if (videoHintLayout.getVisibility() == View.VISIBLE) {
        }
        videoHintLayout.setVisibility(View.GONE);

        // Only enabled videos are copied into the draft. A rejected one clears selectedVideo and
        // shows the same limit toast as refreshSelectedVideo, leaving draft.video as it was.
        if (selectedVideo.enabled) {
            draft.video = selectedVideo;
            loadThumbnail();
            videoHintText.setVisibility(View.VISIBLE);
            // Size is shown in megabytes to one decimal place: 5,347,737 bytes is 5.0999 MB, times
            // 10 rounds to 51, and divided by 10 gives 5.1.
            String label = ToastUtil.format(AppContext.getContext().getString(R.string.kt_video_size),
                    new Object[] { "" + Math.round(draft.video.size / 1024.0 / 1024.0 * 10.0) / 10.0 });
            videoHintText.setText(label);

            // Signature overlays are offered only for videos of at least 15000 ms, and only when
            // the feature flag is on.
            if (AppConfig2.videoSignatureEnabled && (draft.video.duration >= 15000L)) {
                refreshSignature();
            }
            thumbnailDeleteButton.setVisibility(View.VISIBLE);
            thumbnailSizeText.setVisibility(View.VISIBLE);
            thumbnailIcon.setVisibility(View.VISIBLE);
            thumbnailSizeText.setText(TimeFormatter.formatDuration(draft.video.duration));
        } else {
            selectedVideo = null;
            ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_video_exceed),
                    new Object[] { Long.valueOf(CoreDefaults.maxVideoBytes / 1024L / 1024L),
                    Long.valueOf(CoreDefaults.maxVideoDurationMillis / 60000L) }));
        }
    }

    /**
     * Returns every video and signature view to its empty state and drops the draft's video;
     * selectedVideo itself is left unchanged.
     */
    public void clearSelectedVideo() {
        draft.video = null;
        thumbnailImage.setImageResource(R.drawable.lanvotec_button_add_image_icon);
        videoHintLayout.setVisibility(View.GONE);
        videoHintText.setVisibility(View.GONE);
        thumbnailDeleteButton.setVisibility(View.GONE);
        thumbnailSizeText.setVisibility(View.GONE);
        thumbnailIcon.setVisibility(View.GONE);
        signatureNoView.setVisibility(View.GONE);
        signatureHintLayout.setVisibility(View.GONE);
        signatureHintLayoutWindows.setVisibility(View.GONE);
    }

    @Override
    public String[] getEventNames() {
        // Event names this page subscribes to; handleNotification reacts to each of them.
        return new String[] { "kt.phone.bind.success", "kt.email.bind.success", "kt_video_signature_ok" };
    }

    @Override
    public void handleNotification(Notification notification) {
        SharedPreferences preferences;
        // Because && binds tighter than ||, the emailBindable check applies only to the email-bind
        // event; the other two names pass unconditionally.
        if (notification.matchesName("kt_video_signature_ok") || notification.matchesName("kt.phone.bind.success") || notification.matchesName("kt.email.bind.success") && LoginManager.getLoginUser().emailBindable) {
            if (this.signatureModel == null || this.draft.video == null) {
                return;
            }
            // Starts from the current signature's name, but a name saved in the per-account
            // preference takes precedence.
            String sigModel = this.signatureModel.getSignatureName();
            preferences = KTPreferences.getPreferences(this.getAppContext());
            if (preferences.contains("kt_video_signature_model_" + accountId)) {
                sigModel = preferences.getString("kt_video_signature_model_" + accountId, "");
            }
            this.signatureModel = PromoteHelperFactory.getSignature(this.getAppContext(), sigModel);
            // The resolved name is written into the draft's video even when it is "default", so
            // the video records the choice.
            this.draft.video.signType = sigModel;
            // A signature with a view and a name other than "default" is shown in the main hint
            // layout and sets signatureVisible; otherwise the no-signature view is shown.
            if ((this.signatureModel.getView() != null) && this.signatureModel.getSignatureName().equals("default") == false) {
                signatureNoView.setVisibility(View.GONE);
                signatureHintLayoutWindows.setVisibility(View.GONE);
                signatureHintLayout.setVisibility(View.VISIBLE);
                signatureVisible = true;
                ImageView iv = (ImageView)signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
                iv.setImageBitmap(this.signatureModel.getNicknameBackground());
                iv = (ImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
                iv.setImageBitmap(this.signatureModel.getPortraitBefore());
                KTMaskableImageView kt_imgView = (KTMaskableImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar);
                User currentUser = LoginManager.getLoginUser();
                PromoteHelperFactory.loadPortrait(this.getAppContext(), currentUser, kt_imgView, this.signatureModel.getPortraitMask());
            } else {
                signatureHintLayout.setVisibility(View.GONE);
                signatureHintLayoutWindows.setVisibility(View.GONE);
                signatureNoView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Shows the signature picker window, the chosen signature, or the "no signature" option.
    public void refreshSignature() {
        // The first step picks the remembered name: from the draft's video when editing a draft,
        // otherwise from the per-account preference, and empty when neither has one.
        this.lastSignatureModel = "";
        if ("draft".equals(this.source)) {
            this.lastSignatureModel = this.draft.video.signType;
        } else {
            SharedPreferences preferences = KTPreferences.getPreferences(this.getAppContext());
            if (preferences.contains("kt_video_signature_model_" + accountId)) {
                this.lastSignatureModel = preferences.getString("kt_video_signature_model_" + accountId, "");
            }
        }

        boolean popupVisible = false;
        // Outside a draft, the picker window opens whenever the login manager asks for a selection
        // or no name was saved, with the factory's current signature as the preview.
        if (!"draft".equals(this.source)) {
            if ((LoginManager.needsSignatureSelection() || lastSignatureModel.equals(""))
                    && AppConfig2.videoSignatureEnabled) {
                popupVisible = true;
                this.signatureModel = PromoteHelperFactory.getCurrent(this.getAppContext());
            } else if (this.lastSignatureModel != null && !this.lastSignatureModel.equals("")) {
                this.signatureModel = PromoteHelperFactory.getSignature(this.getAppContext(), this.lastSignatureModel);
            } else {
                this.lastSignatureModel = "";
                popupVisible = true;
                this.signatureModel = PromoteHelperFactory.getCurrent(this.getAppContext());
            }
        } else {
            // When editing a draft, the saved signType is reused, and the picker opens only if it
            // is null or empty.
            if (this.lastSignatureModel != null && !this.lastSignatureModel.equals("")) {
                this.signatureModel = PromoteHelperFactory.getSignature(this.getAppContext(), this.lastSignatureModel);
            } else {
                this.lastSignatureModel = "";
                popupVisible = true;
                this.signatureModel = PromoteHelperFactory.getCurrent(this.getAppContext());
            }
        }

        // There are three outcomes. The picker window shows when popupVisible is set. The chosen
        // signature shows in the main layout when it has a view and the saved name is not
        // "default". Otherwise the no-signature view shows.
        if ((this.signatureModel != null && this.signatureModel.getView() != null && !this.lastSignatureModel.equals("default")) || popupVisible != false) {
            if (popupVisible != false) {
                // Preview images in the window are filled only for a non-default signature with a
                // view, but the window is shown in either case.
                if (this.signatureModel.getView() != null && this.signatureModel.getSignatureName().equals("default") == false) {
                    ImageView iv = (ImageView) signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
                    iv.setImageBitmap(this.signatureModel.getNicknameBackground());
                    iv = (ImageView) signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
                    iv.setImageBitmap(this.signatureModel.getPortraitBefore());
                    KTMaskableImageView kt_imgView = (KTMaskableImageView) signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_video_signature_avatar);
                    User currentUser = LoginManager.getLoginUser();
                    PromoteHelperFactory.loadPortrait(this.getAppContext(), currentUser, kt_imgView, this.signatureModel.getPortraitMask());
                }
                signatureHintLayoutWindows.setVisibility(View.VISIBLE);
                // signatureVisible stays false while the picker window is up, which is what the
                // outer-layout click checks.
                signatureVisible = false;
            } else {
                if (this.signatureModel.getView() != null && this.signatureModel.getSignatureName().equals("default") == false) {
                    ImageView iv = (ImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
                    iv.setImageBitmap(this.signatureModel.getNicknameBackground());
                    iv = (ImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
                    iv.setImageBitmap(this.signatureModel.getPortraitBefore());
                    KTMaskableImageView kt_imgView = (KTMaskableImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar);
                    User currentUser = LoginManager.getLoginUser();
                    PromoteHelperFactory.loadPortrait(this.getAppContext(), currentUser, kt_imgView, this.signatureModel.getPortraitMask());
                }

                signatureHintLayout.setVisibility(View.VISIBLE);
                signatureVisible = true;
                // Only this branch records the signature name in the draft's video; the picker and
                // no-signature branches leave signType unchanged.
                this.draft.video.signType = signatureModel.getSignatureName();
            }
        } else {
            // The no-signature view counts as a settled choice, so signatureVisible is true here
            // as well.
            signatureVisible = true;
            signatureHintLayout.setVisibility(View.GONE);
            signatureHintLayoutWindows.setVisibility(View.GONE);
            signatureNoView.setVisibility(View.VISIBLE);
        }
    }
}
