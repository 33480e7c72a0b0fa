/*
 * Overlay for a video player page that shows a topic's favorite, like and reply buttons and a back
 * control. The constructor inflates the layout, and attachTo builds the buttons from the topic's
 * current flags and counts, subscribes to topic and login notifications, and wires the clicks.
 * Clicks pass a login check and then go to TopicActions or push a publish page. The notifications
 * that follow reach update, which adopts the notified topic and refreshes the matching button.
 * After a login notification, fetchTopic reloads the topic's status and calls attachTo again, so
 * the buttons show the signed-in user's state.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Topic;
import com.elmetia.model.Video;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.publish.DraftHelper;
import com.elmetia.social.action.PublishPage;
import com.elmetia.social.action.TopicActions;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves both as the layer the player page hosts and as an Observer of NotificationCenter; update
 * can replace topic, so code should read the field each time rather than keep an earlier
 * reference.
 */
public class VideoTopicLayer implements VideoPlayerPage.VideoLayer, Observer {
    public View rootView;
    public Topic topic;
    public VideoPlayerPage topicPage;
    public ActionButton favoriteButton;
    public ActionButton likeButton;
    public ActionButton replyButton;

    /**
     * The layout is inflated with a null parent; topicPage stays null until attachTo, and update
     * returns early until then.
     */
    public VideoTopicLayer(Topic topic) {
        this.topic = topic;
        rootView = View.inflate(AppContext.getContext(), R.layout.kt_video_layer_for_topic, null);
    }

    @Override
    public void attachTo(BasePage topicPage, Video video) {
        // The cast requires a VideoPlayerPage, and any other BasePage throws ClassCastException.
        // initButtons must run before bindClicks, because bindClicks sets listeners on the button
        // views that initButtons creates.
        this.topicPage = (VideoPlayerPage) topicPage;
        initButtons();
        bindClicks(rootView);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Each button wraps a view found in rootView. Favorite and like take both a state and a count
     * from the topic, while reply takes only a count.
     */
    public void initButtons() {
        favoriteButton = new ActionButton(AppContext.getContext(), rootView.findViewById(R.id.kt_video_favorite_layout));
        favoriteButton.getView().setBackgroundResource(R.drawable.kt_video_title_background);
        favoriteButton.setIcon(R.drawable.kt_icon_video_favorite);
        favoriteButton.setState(AppContext.getContext(), topic.favorited);
        favoriteButton.setCount(topic.favoriteCount);

        likeButton = new ActionButton(AppContext.getContext(), rootView.findViewById(R.id.kt_video_like_layout));
        likeButton.getView().setBackgroundResource(R.drawable.kt_video_title_background);
        likeButton.setIcon(R.drawable.kt_icon_video_like);
        likeButton.setState(AppContext.getContext(), topic.liked);
        likeButton.setCount(topic.likeCount);

        replyButton = new ActionButton(AppContext.getContext(), rootView.findViewById(R.id.kt_video_reply_layout));
        replyButton.getView().setBackgroundResource(R.drawable.kt_video_title_background);
        replyButton.setIcon(R.drawable.kt_icon_video_reply);
        replyButton.setCount(topic.replyCount);

        // These names must match the strings compared in update, or the buttons will not refresh.
        NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
        NotificationCenter.addObserver(this, "kt.favoritedtopic");
        NotificationCenter.addObserver(this, "kt.likedtopic");
        NotificationCenter.addObserver(this, "kt.unlikedtopic");
        NotificationCenter.addObserver(this, "kt.loginregister.finish");

    }

    public void bindClicks(View rootView) {
        final Context context = AppContext.getContext();
        rootView.findViewById(R.id.kt_back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check keeps onDetach from running on a page that is already detached.
                if (!topicPage.isDetached()) {
                    topicPage.onDetach(context);
                }
            }
        });

        favoriteButton.getView().setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The action is the opposite of the current flag, so favorited true calls
                // unfavoriteTopic. This layer changes the button itself only later, in update,
                // when the matching notification arrives.
                boolean favoriteState = topic.favorited;
                if (!PageUtils.requireLogin(topicPage, null)) {
                    return;
                }
                if (favoriteState) {
                    TopicActions.unfavoriteTopic(context, topic, topicPage);
                } else {
                    TopicActions.favoriteTopic(context, topic, topicPage);
                }
            }
        });

        likeButton.getView().setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                toggleLike();
            }

        });

        replyButton.getView().setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The locked check comes before the login check, so a logged-out user sees the
                // locked tip rather than a login prompt.
                if (topic.locked) {
                    ToastUtil.showToast(R.string.kt_tip_reply_locked);
                    return;
                }
                if (!PageUtils.requireLogin(topicPage, null)) {
                    return;
                }
                // The player page is paused before the publish page is pushed over it, and the
                // reply draft is built from the topic as it is held now.
                topicPage.onPause(AppContext.getContext());
                HashMap<String, Object> intentExtras = new HashMap<String, Object>();
                intentExtras.put("draft", DraftHelper.createTopicDraft(context, topic));
                Intent intent = new Intent();
                PublishPage action = new PublishPage(context, intent, intentExtras);
                PanelController.getCurrentContainer().pushPage(AppContext.getContext(), action, null, null);
            }
        });
    }

    /**
     * Requires login, then calls unlikeTopic if liked is true and likeTopic otherwise; the button
     * is updated later through update.
     */
    public void toggleLike() {
        if (!PageUtils.requireLogin(topicPage, null)) {
            return;
        }
        if (topic.liked) {
            TopicActions.unlikeTopic(AppContext.getContext(), topic, topicPage);
        } else {
            TopicActions.likeTopic(AppContext.getContext(), topic, topicPage);
        }
    }

    @Override
    public void setLayerVisibility(int visibility) {
        // For VISIBLE, the top bar animates in and the root is shown at once. For GONE, the root
        // stays visible until the close animation ends, so the animation can be seen. Any other
        // value, such as INVISIBLE, changes nothing.
        View topLayout = rootView.findViewById(R.id.kt_video_top_layout);
        switch (visibility) {
            case View.VISIBLE: {
                Animation show = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_show);
                topLayout.startAnimation(show);
                rootView.setVisibility(View.VISIBLE);
            }
            break;
            case View.GONE: {
                Animation close = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_close);
                close.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rootView.setVisibility(View.GONE);
                    }
                });
                topLayout.startAnimation(close);
            }
            break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Updates are ignored before attachTo (topicPage is null), after the page detaches, and
        // when the data is not a Notification.
        if (topicPage == null || topicPage.isDetached() || data == null || !(data instanceof Notification)) {
            return;
        }

        Notification notification = (Notification) data;
        if (notification.obj instanceof Topic) {
            // A notification for another topic is ignored. Otherwise the notification's topic
            // replaces the held one, so the button state below is read from the topic that
            // carried the change.
            if (((Topic) notification.obj).topicId != topic.topicId) {
                return;
            }
            topic = (Topic) notification.obj;
        }
        // The codes passed to updateButtons are: unfavorited 3, favorited 2, liked 0, unliked 1. A
        // notification whose obj is not a Topic skips the id check and uses the topic already
        // held.
        if (notification.matchesName("kt.unfavoritedtopic")) {
            updateButtons(3);
        } else if (notification.matchesName("kt.favoritedtopic")) {
            updateButtons(2);
        } else if (notification.matchesName("kt.likedtopic")) {
            updateButtons(0);
        } else if (notification.matchesName("kt.unlikedtopic")) {
            updateButtons(1);
        } else if (notification.matchesName("kt.loginregister.finish")) {
            if (topicPage != null) {
                fetchTopic();
            }
        }
    }

    /**
     * Fetch topic matched topic summary by topic id
     */
    public void fetchTopic() {
        // The id is sent as a string, so topicId 42 becomes "42". On success, the first item is
        // cast to TopicStatus and its values are copied onto the held topic. attachTo then
        // rebuilds the buttons with a null video, and the page's like button is refreshed without
        // animation. An empty item list changes nothing, and a failure shows the KTError
        // description.
        int requestId = TopicApi.getTopicSummaries("" + topic.topicId, null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object successResult, Object failureResult) {
                // The page may have detached while the request was in flight; in that case the
                // result is dropped.
                if (topicPage.isDetached()) {
                    return;
                }
                if (succeeded) {
                    ListResponseSpec responseSpec = (ListResponseSpec) successResult;
                    if (responseSpec != null) {
                        ArrayList<JsonModel> topics = responseSpec.getItems();
                        if (topics.size() > 0) {
                            Topic.TopicStatus status = (Topic.TopicStatus) topics.get(0);
                            status.applyTo(topic);
                            VideoTopicLayer.this.attachTo(topicPage, null);
                            topicPage.refreshLikeButton(false);
                        }

                    }
                } else {
                    ToastUtil.showToast(((KTError) failureResult).description);
                }
            }
        });
        // The request id is recorded among the page's request tags.
        topicPage.addRequestTag(requestId);
    }

    /**
     * 0 liked, 1 unliked, 2 favorited, 3 unfavorited
     */
    public void updateButtons(int status) {
        // Codes 0 and 1 share a branch, and so do 2 and 3, because each branch rereads the current
        // flag and count from topic; the code says which pair changed, not the new value. Like
        // changes also refresh the page's like button with true, while favorite changes touch only
        // this layer. Any other code does nothing.
        final Context context = AppContext.getContext();
        switch (status) {
            case 0:
            case 1:
                likeButton.setState(context, topic.liked, true);
                likeButton.setCount(topic.likeCount);
                topicPage.refreshLikeButton(true);
                break;
            case 2:
            case 3:
                favoriteButton.setState(context, topic.favorited, true);
                favoriteButton.setCount(topic.favoriteCount);
                break;
        }
    }

}
