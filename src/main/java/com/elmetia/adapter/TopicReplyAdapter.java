/*
 * Binds a Reply into a row showing the creator, time, content, a like button, an image grid and
 * its sub-replies. Sub-replies are limited to two unless expanded is set. The row keeps three
 * loaders: avatarLoader for avatars, a thumbnail-cache imageLoader declared here, and the
 * inherited super.imageLoader, whose placeholder is sized to the reply width and which feeds the
 * grid. Clicks dispatch numeric codes through dispatchAction. Results come back through
 * handleEvent, which stores the event type so that the next bindData animates the like button for
 * type 2, and then refreshes the adapter. release frees this class's two loaders before calling
 * super.release.
 */
package com.elmetia.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.Reply;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.social.action.TopicActions;
import com.elmetia.support.DateUtils;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.HashMap;

public class TopicReplyAdapter extends ListItem {

    public ImageLoader avatarLoader;
    /**
     * This field hides the inherited imageLoader: an unqualified imageLoader in this class means
     * this field, and super.imageLoader means the inherited one.
     */
    public ImageLoader imageLoader;

    /**
     * While false, bindSubReplies stops after the second answer.
     */
    public boolean expanded = false;
    /**
     * Holds the last type passed to handleEvent; the next bindData reads it and resets it to 0.
     */
    public int eventType;

    public TopicReplyAdapter(ItemActionListener actionListener, Reply data) {
        super();        
        this.setActionListener(actionListener);
        this.layoutId = R.layout.lanvotec_adapter_item_topicreply;
        this.data = data;

        this.avatarLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
        this.avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        this.imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
        this.imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_image_small);
        // Shares the image cache with imageLoader but sizes placeholders to the reply width used
        // by the grid binding in bindData.
        super.imageLoader = new ImageLoaderWithPlaceholder(this, BitmapCacheManager.getNormalCache(), LayoutMetrics.replyWidth);
        super.imageLoader.setPlaceholderResId(-1);
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    static class TopicReplyViewHolder {

        View itemView;
        KTNoScrollGridView gridView;
        ImageView avatarView;
        TextView titleView;
        TextView timeView;
        KTEmojiText contentView;
        ImageView imageView;
        ImageView menuView;
        ActionButton likeButton;
        ActionButton replyButton;
        LinearLayout itemLayout;

        TextView subReplyTitleView;
        TextView moreSubReplyView;
        LinearLayout subReplyLayout;
    }

    public TopicReplyViewHolder createHolder(View view) {
        TopicReplyViewHolder holder = new TopicReplyViewHolder();

        Context ctx = AppContext.getContext();
        holder.itemView = view;
        holder.itemLayout = (LinearLayout) view.findViewById(R.id.lanvotec_item_layout);
        holder.avatarView = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.titleView = (TextView) view.findViewById(R.id.kt_item_title);
        holder.timeView = (TextView) view.findViewById(R.id.kt_item_time);
        holder.contentView = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        holder.imageView = (ImageView) view.findViewById(R.id.kt_item_image);
        holder.gridView = (KTNoScrollGridView) view.findViewById(R.id.kt_item_gridview);
        holder.menuView = (ImageView) view.findViewById(R.id.kt_item_menu);
        // ActionButton wraps the found view, and the icon is set once, here, rather than on every
        // bind.
        holder.likeButton = new ActionButton(ctx, view.findViewById(R.id.kt_like));
        holder.likeButton.setIcon(R.drawable.kt_icon_like);
        holder.replyButton = new ActionButton(ctx, view.findViewById(R.id.kt_reply_imageview));
        holder.replyButton.setIcon(R.drawable.lanvotec_icon_reply);
        holder.subReplyTitleView = (TextView) view.findViewById(R.id.kt_item_sub_reply_title);
        holder.moreSubReplyView = (TextView) view.findViewById(R.id.kt_more_sub_reply_textview);
        holder.subReplyLayout = (LinearLayout) view.findViewById(R.id.lanvotec_topic_item_sub_reply);
        return holder;
    }

    @Override
    public boolean isViewHolder(Object tag) {
        // Returns true only for a TopicReplyViewHolder, so a recycled tag built by another item
        // type is not reused for this row.
        return (tag != null) && (tag instanceof TopicReplyViewHolder);
    }

    @Override
    public void bindData(Object holder, boolean fling) {
        Reply model = (Reply) data;
        TopicReplyViewHolder _holder = (TopicReplyViewHolder) holder;
        if (model != null) {
            Context ctx = AppContext.getContext();

            // For example, handleEvent(2) stores 2 and refreshes, and this bind then animates the
            // like state. Resetting eventType to 0 means that later rebinds, such as during
            // scrolling, do not animate again.
            boolean changeAnimation = eventType == 2;

            eventType = 0;

            _holder.likeButton.setCount(model.likeCount);
            // Any liked value greater than 0 counts as liked.
            _holder.likeButton.setState(ctx, model.liked > 0 ? true : false, changeAnimation);
            // Bind the user.
            TopicActions.bindTopicTitle(ctx, _holder.itemView, model.creator, false, 0);
            _holder.titleView.setText(model.creator.nickname);
            // createTime is in seconds and is scaled to milliseconds, so 1500 becomes 1,500,000.
            _holder.timeView.setText(DateUtils.formatTime(ctx, model.createTime * 1000L, false) + "");
            // content must be non-null here, because it is trimmed before anything checks it.
            _holder.contentView.setImageText(model.content.trim() + "");

            // Whitespace-only content such as "  " trims to length 0, and the content view is
            // hidden.
            if (model.content.trim().length() == 0) {
                _holder.contentView.setVisibility(View.GONE);
            } else {
                _holder.contentView.setVisibility(View.VISIBLE);
            }
            // Bind the avatar.
            PageUtils.loadAvatar(model.creator.headUrl, avatarLoader, _holder.avatarView, fling);

            // The grid uses the inherited loader with the reply-width placeholder and the
            // inherited listener, and it has the same width limit as the placeholder.
            PageUtils.bindImageGrid(model.images, _holder.imageView, _holder.gridView, fling, LayoutMetrics.replyWidth, super.imageLoader, listener);
            // Bind sub replies
            bindSubReplies(_holder, fling);
        }
    }

    public void notifyDataChanged() {
        // The refresh is skipped when the item is not attached to an adapter.
        if (getAdapter() != null) {
            getAdapter().refresh();
        }
    }

    @Override
    public void bindListeners(Object holder) {
        TopicReplyViewHolder _holder = (TopicReplyViewHolder) holder;

        _holder.menuView.setOnClickListener(getTopicClickListener());
        _holder.likeButton.getView().setOnClickListener(getLikeClickListener());
        // The reply button sends 10, and the row body and the "more" link both send 7. These
        // listeners clear extraCreator and extraTime first, so the 7 sent from here targets the
        // reply itself and not a sub-reply.
        _holder.replyButton.getView().setOnClickListener(createActionListener(10));
        _holder.itemLayout.setOnClickListener(createActionListener(7));
        _holder.moreSubReplyView.setOnClickListener(createActionListener(7));
        _holder.avatarView.setOnClickListener(getAvatarClickListener());
        int imageCount = ((Reply) data).images == null ? 0 : ((Reply) data).images.size();

        if (imageCount > 0) {
        }
    }

    public View.OnClickListener topicClickListener;
    public View.OnClickListener likeClickListener;
    public View.OnClickListener avatarClickListener;

    public View.OnClickListener getTopicClickListener() {
        if (topicClickListener == null) {
            topicClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Code 6 carries the whole Reply as its payload.
                    dispatchAction(6, data);

                }
            };
        }
        return topicClickListener;
    }

    public View.OnClickListener ensureAvatarClickListener() {
        if (avatarClickListener == null) {
            avatarClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The payload is the reply's creator User, not the Reply.
                    dispatchAction(3, ((Reply) data).creator);
                }
            };
        }
        return avatarClickListener;
    }

    public View.OnClickListener getAvatarClickListener() {
        // The check repeats the one inside ensureAvatarClickListener, so either path yields the
        // same single cached listener.
        if (avatarClickListener == null) {
            avatarClickListener = ensureAvatarClickListener();
        }
        return avatarClickListener;
    }

    public View.OnClickListener getLikeClickListener() {
        if (likeClickListener == null) {
            likeClickListener = createLikeClickListener();
        }
        return likeClickListener;
    }

    /**
     * Each call returns a new listener; getLikeClickListener caches the first one. The code is
     * chosen at click time: 5 when the reply is already liked and 2 when it is not, and
     * handleEvent(2) then refreshes with the animation.
     */
    public ClickListener createLikeClickListener() {
        return new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                if (((Reply) data).liked > 0) {
                    dispatchAction(5, data);
                } else {
                    dispatchAction(2, data);
                }
            }
        };
    }

    /**
     * Unlike the cached getters, this builds a new listener on every call. Its eventType parameter
     * shadows the field of the same name.
     */
    public View.OnClickListener createActionListener(final int eventType) {
        return new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                ((Reply) data).extraCreator = null;
                ((Reply) data).extraTime = 0L;
                dispatchAction(eventType, data);
            }
        };
    }

    @Override
    public void handleEvent(int eventType, int position, Object event) {
        // Stored so the next bindData can tell whether to animate the like button.
        this.eventType = eventType;
        // Types 1 and 2 only refresh. Type 10 removes the given Answer from the reply's answers
        // using List.remove's equality test, then refreshes. Any other type is only stored.
        switch (eventType) {

            case 1:
            case 2:
                notifyDataChanged();
                break;

            case 10:
                Answer event2 = (Answer) event;
                ((Reply) data).answers.remove(event2);
                notifyDataChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Recycles avatarLoader and imageLoader; super.imageLoader is left to super.release().
     */
    @Override
    public void release() {
        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }

        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }

        // Nulling the two fields above makes a second release call a no-op for them; the inherited
        // loader is left to the superclass.
        super.release();
    }

    public void bindSubReplies(TopicReplyViewHolder holder, boolean fling) {        
        Reply parentReply = (Reply) data;
        if (holder.subReplyLayout != null)
            holder.subReplyLayout.removeAllViews();
        if (parentReply.answers != null && !parentReply.answers.isEmpty()) {
            holder.subReplyLayout.setVisibility(View.VISIBLE);
            // With more than two answers, a collapsed row always shows the "more" link, and an
            // expanded row shows it only when answerMore > 0. With two or fewer answers, the link
            // is hidden.
            if (parentReply.answers.size() > 2) {
                if (expanded) {
                    if (parentReply.answerMore > 0)
                        holder.moreSubReplyView.setVisibility(View.VISIBLE);
                    else
                        holder.moreSubReplyView.setVisibility(View.GONE);
                } else {
                    holder.moreSubReplyView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.moreSubReplyView.setVisibility(View.GONE);
            }
            int childCount = holder.subReplyLayout.getChildCount();
            int count = 0;
            for (final Answer answer : parentReply.answers) {
                View view = null;
                if (count < childCount)
                    view = holder.subReplyLayout.getChildAt(count);
                else {
                    // This cast requires the application-wide context returned by
                    // AppContext.getContext() to be an Activity, or inflation throws
                    // ClassCastException.
                    view = ((Activity) AppContext.getContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapter_item_sub_reply, holder.subReplyLayout, false);
                    final View titleLayout = view.findViewById(R.id.kt_item_sub_reply_title_layout);
                    final View avatarView = view.findViewById(R.id.kt_item_avatar);
                    avatarView.setOnClickListener(new ClickListener() {

                        @Override
                        public void onSingleClick(View v) {
                            // Code 9 carries the sub-reply's creator as its payload.
                            dispatchAction(9, answer.creator);
                        }
                    });
                    titleLayout.setOnClickListener(new ClickListener() {

                        @Override
                        public void onSingleClick(View v) {
                            // The sub-reply's creator and id are recorded on the parent Reply
                            // before code 7 is sent, so the listener can tell which answer is
                            // being replied to.
                            parentReply.extraCreator = answer.creator;
                            parentReply.extraTime = answer.replyAnswerId;
                            dispatchAction(7, parentReply);
                        }
                    });

                    View.OnLongClickListener longOnClickListener = new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // The long-press action is offered only for the logged-in user's own
                            // answers. Both user ids are parsed as longs, and a non-numeric id
                            // throws NumberFormatException.
                            long creatorId = Long.valueOf(answer.creator.userId);
                            if (LoginManager.getLoginUser() != null && creatorId == Long.valueOf(LoginManager.getLoginUser().userId)) {
                                HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                                extraInfo.put("replymodel", answer);
                                extraInfo.put("selectview", avatarView);
                                // Code 8 sends a map holding the answer under "replymodel" and its
                                // avatar view under "selectview".
                                dispatchAction(8, extraInfo);
                            }
                            // Returning true consumes every long press, whoever wrote the answer.
                            return true;
                        }
                    };

                    // The same listener is shared by the title, the avatar and the whole child
                    // view.
                    titleLayout.setOnLongClickListener(longOnClickListener);
                    avatarView.setOnLongClickListener(longOnClickListener);
                    view.setOnLongClickListener(longOnClickListener);
                    holder.subReplyLayout.addView(view);
                }
                // A null answer leaves its child view hidden instead of filled.
                if (answer != null) {
                    view.setVisibility(View.VISIBLE);
                    KTEmojiText titleView = (KTEmojiText) view.findViewById(R.id.kt_item_sub_reply_title);
                    String targetName = "";
                    User targetUser = answer.targetUser;
                    if (targetUser != null)
                        targetName = AppContext.getContext().getString(R.string.kt_create_reply) + " " + targetUser.nickname
                                + " ";
                    String creatorName = answer.creator.nickname + ": ";
                    String content = answer.content;
                    // Newlines become <br> for buildColoredText; for example, "a\nb" becomes
                    // "a<br>b".
                    if (!TextUtils.isEmpty(content))
                        content = content.replaceAll("\n", "<br>");
                    // The text is built from "creator: ", the optional reply label and target
                    // nickname, and the content; targetName stays empty when the answer has no
                    // target user.
                    titleView.setImageText(TopicActions.buildColoredText(creatorName, targetName, content));
                    ImageView avatarView = (ImageView) view.findViewById(R.id.kt_item_avatar);
                    PageUtils.loadAvatar(answer.creator.headUrl, avatarLoader, avatarView, fling);
                } else {
                    view.setVisibility(View.GONE);
                }

                TextView timeView = (TextView) view.findViewById(R.id.kt_item_replytoreply_time);
                timeView.setText(DateUtils.formatTime(AppContext.getContext(), answer.createTime * 1000L, false));
                count++;
                // Only the first two sub replies are shown unless expanded.
                if (!expanded && count >= 2) {
                    // return ends bindSubReplies at once; since nothing follows the loop, this
                    // behaves the same as break.
                    return;
                }
            }
        } else {
            // With no answers, both the sub-reply block and the "more" link are hidden.
            holder.subReplyLayout.setVisibility(View.GONE);
            holder.moreSubReplyView.setVisibility(View.GONE);
        }
    }
}
