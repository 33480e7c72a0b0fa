package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.image.ImageLoader;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicActions;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.video.ui.VideoSignatureState;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ResourceAsColor")
public class TopicAdapter extends ListItem {
    public ImageLoader avatarLoader;
    public ImageLoader videoCoverLoader;
    public boolean likePending;
    public boolean favoritePending;
    /**
     * Shared by every instance and also used by bindReplies; it is only valid on the thread that
     * binds views.
     */
    public static StringBuffer builder = new StringBuffer(64);

    public TopicAdapter(ItemActionListener listener, Topic topic) {
        layoutId = R.layout.lanvotec_adapter_item_topic;
        setActionListener(listener);
        data = topic;
        avatarLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
        avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        // Large images are sized to the card width. A default icon of -1 gives them no default
        // icon.
        imageLoader = new ImageLoaderWithPlaceholder(this, BitmapCacheManager.getLargeCache(), LayoutMetrics.cardWidth);
        imageLoader.setPlaceholderResId(-1);
        videoCoverLoader = new ImageLoader(this, BitmapCacheManager.getLargeCache());
    }

    @Override
    public View inflateView(View view, boolean needBindViewHolder) {
        View root = super.inflateView(view, needBindViewHolder);
        bound = true;
        return root;
    }

    /**
     * 创建holder
     */
    public TopicHolder createHolder(View root) {
        TopicHolder holder = new TopicHolder();
        holder.root = root;
        Context context = AppContext.getContext();
        
        holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView)root.findViewById(R.id.kt_item_title);
        holder.time = (TextView)root.findViewById(R.id.kt_item_time);
        holder.category = (TextView)root.findViewById(R.id.kt_item_category);
        holder.menu = (ImageView)root.findViewById(R.id.kt_item_menu);
        holder.topicTitle = (KTEmojiText) root.findViewById(R.id.kt_item_topic_title);
        holder.content = (KTEmojiText)root.findViewById(R.id.kt_item_content);
        
        holder.image = (ImageView) root.findViewById(R.id.lanvotec_topic_item_image);
        holder.gridView = (KTNoScrollGridView) root.findViewById(R.id.lanvotec_topic_item_gridview);

        holder.itemLayout = (LinearLayout) root.findViewById(R.id.lanvotec_topic_item);

        // 喜欢、收藏、评论
        holder.favoriteView = new ActionButton(context, root.findViewById(R.id.lanvotec_topic_item_info_favorite));
        holder.favoriteView.setIcon(R.drawable.kt_icon_favorite);
        // The counts set here come from the model at creation; bindData sets them again on each
        // bind.
        holder.favoriteView.setCount(((Topic)data).favoriteCount);
        
        holder.likeView = new ActionButton(context, root.findViewById(R.id.lanvotec_topic_item_info_like));
        holder.likeView.setIcon(R.drawable.kt_icon_like);
        holder.likeView.setCount(((Topic)data).likeCount);
        
        holder.replyView = new ActionButton(context, root.findViewById(R.id.lanvotec_topic_item_info_reply));
        holder.replyView.setIcon(R.drawable.lanvotec_icon_reply);
        
        holder.replyLayout = (LinearLayout) root.findViewById(R.id.lanvotec_topic_item_reply);

        // 视频
        holder.videoImage = (ImageView) root.findViewById(R.id.lanvotec_video_image);
        holder.videoMaskImage = (ImageView) root.findViewById(R.id.lanvotec_video_mask_image);
        
        holder.videoView = root.findViewById(R.id.kt_video);

        // When video is off, the video view is hidden once here. bindData can still show it for a
        // topic with a video.
        if(!ConfigManager.isEnabled()){
            holder.videoView.setVisibility(View.GONE);
        }
        
        holder.activityView = root.findViewById(R.id.lanvotec_topic_item_activity);
        holder.activityDescription = (TextView) root.findViewById(R.id.lanvotec_topic_item_activity_description);

        holder.voteView = root.findViewById(R.id.lanvotec_topic_item_vote);
        holder.voteDescription = (TextView) root.findViewById(R.id.lanvotec_topic_item_vote_description);

        holder.videoPlayTime = (TextView) root.findViewById(R.id.lanvotec_video_play_time);
        holder.videoPlayNumber = (TextView) root.findViewById(R.id.lanvotec_video_play_number);
        holder.videoCamera = (ImageView) root.findViewById(R.id.lanvotec_video_camera);

        return holder;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void bindData(Object holder, boolean loadImage) {
        Topic topic = (Topic) data;
        TopicHolder topicHolder = (TopicHolder) holder;
        if (data == null || topicHolder == null) {
            return;
        }

        Context context = AppContext.getContext();
        
        // 发帖状态
        if (topic.locked) {
            builder.delete(0, builder.length());
            topicHolder.time.setText(builder.append('[').append(context.getString(R.string.kt_locked)).append(']').toString());
        } else {
            long sentTime = topic.createTime*1000L;
            topicHolder.time.setText(String.valueOf(DateUtils.formatTime(context, sentTime, false)));
        }

        // 分类
        topicHolder.category.setVisibility(View.VISIBLE);
        String category = AppContext.getContext().getString(R.string.kt_all_topics);
        ArrayList<GameConfig.Category> categories = GameConfig.categories;
        if (categories.size() > 0) {
            for (GameConfig.Category item : categories) {
                if(item.id == topic.category){
                    category = item.name;
                    break;
                }
            }
        }
        topicHolder.category.setText(" · " + category);

        // 话题内容显示
        if(topic.highlighted){
            // 若精华帖显示话题
            if(!TextUtils.isEmpty(topic.title)){
                topicHolder.topicTitle.setVisibility(View.VISIBLE);
                TopicActions.bindImageText(topicHolder.topicTitle, (Topic) data, false);

                if(TextUtils.isEmpty(topic.getDisplayContent())){
                    topicHolder.content.setText("");
                    topicHolder.content.setVisibility(View.GONE);
                }else{
                    topicHolder.content.setVisibility(View.VISIBLE);
                    topicHolder.content.setImageText(topic.getDisplayContent());
                }
            }else {
                topicHolder.topicTitle.setVisibility(View.GONE);
                topicHolder.content.setVisibility(View.VISIBLE);
                TopicActions.bindImageText(topicHolder.content, (Topic) data, false);
            }
        }else{
            // 其他的显示内容
            if(TextUtils.isEmpty(topic.title)){
                topicHolder.topicTitle.setText("");
                topicHolder.topicTitle.setVisibility(View.GONE);
            }else{
                topicHolder.topicTitle.setVisibility(View.VISIBLE);
                topicHolder.topicTitle.setImageText(topic.title.trim());
            }

            if(TextUtils.isEmpty(topic.getDisplayContent())){
                topicHolder.content.setText("");
                topicHolder.content.setVisibility(View.GONE);
            }else{
                topicHolder.content.setVisibility(View.VISIBLE);
                topicHolder.content.setImageText(topic.getDisplayContent());
            }
        }

        // 用户详情
        if(topic.creator != null){
            TopicActions.bindTopicTitle(context, topicHolder.itemLayout, topic.creator, false, 0);
            topicHolder.title.setText(topic.creator.name);
            PageUtils.loadAvatar(topic.creator.avatar, avatarLoader, topicHolder.avatar, loadImage);
        }

        // 视频、图片
        if(topic.video != null){
            // The single image and the grid are hidden here, but bindImageGrid runs after this for
            // every topic and may set them again.
            topicHolder.image.setVisibility(View.GONE);
            topicHolder.gridView.setVisibility(View.GONE);
            topicHolder.videoView.setVisibility(View.VISIBLE);
            topicHolder.videoCamera.setVisibility(View.VISIBLE);
            VideoSignatureState state = new VideoSignatureState();
            // The video card is given an aspect ratio of 1.67.
            state.aspectRatio = 1.67;
            state.video = topic.video;
            state.signatureModel = topic;
            state.container = topicHolder.videoView;
            state.loading = loadImage;
            state.tracker = videoCoverLoader;
            PageUtils.bindVideoCard(state);
        }else{
            topicHolder.videoView.setVisibility(View.GONE);
        }

        PageUtils.bindImageGrid(topic.images, topicHolder.image, topicHolder.gridView, loadImage, LayoutMetrics.cardWidth, imageLoader, listener);
        // Landscape limits content to 3 lines and portrait to 5.
        if(AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            topicHolder.content.setMaxLines(3);
        }else{
            topicHolder.content.setMaxLines(5);
        }


        bindReplies(topicHolder, loadImage);

        // 喜欢、收藏状态
        topicHolder.likeView.setCount(topic.likeCount);
        // A pending flag set by handleEvent is passed once and then cleared, so only the next bind
        // sees it.
        topicHolder.likeView.setState(AppContext.getContext(), topic.liked, likePending);
        likePending = false;
        
        topicHolder.favoriteView.setCount(topic.favoriteCount);
        topicHolder.favoriteView.setState(AppContext.getContext(), topic.favorited, favoritePending);
        favoritePending = false;

        // 显示活动
        if(topic.shareReward != null){
            topicHolder.activityView.setVisibility(View.VISIBLE);
            topicHolder.activityDescription.setText(context.getString(R.string.kt_campaign_share_topic));
        }else{
            topicHolder.activityView.setVisibility(View.GONE);
        }

        // 显示投票
        if(topic.style == 1){
            if(topic.styleOptions != null && topic.styleOptions.count > 0){
                topicHolder.voteView.setVisibility(View.VISIBLE);
                topicHolder.voteDescription.setText(
                        ToastUtil.format(context.getString(R.string.kt_vote_is_ongoing), new Object[]{ToastUtil.formatNumber(""+topic.styleValue, 3)})
                );
            }else{
                topicHolder.voteView.setVisibility(View.GONE);
            }
        }else{
            topicHolder.voteView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindListeners(Object o) {
        // topic is captured when the listeners are bound, so they keep reading this model until
        // they are bound again.
        TopicHolder holder = (TopicHolder) o;
        final Topic topic = (Topic) data;

        if (holder == null) {
            return;
        }

        // 用户头像
        holder.avatar.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                dispatchAction(0, topic.creator);
            }
        });
        
        // 菜单
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(10, data);
            }
        });
        holder.menu.setOnTouchListener(new PressFeedbackTouchListener());
        
        // 底部功能，喜欢、收藏、评论
        holder.favoriteView.getView().setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View view) {
				// Event 7 or 6 toggles favorite and event 5 or 4 toggles like, chosen by the
				// current state; event 3 opens replies.
				if (topic.favorited)
					dispatchAction(7, data);
				else
					dispatchAction(6, data);
			}
		});
        holder.likeView.getView().setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View view) {
				if (topic.liked)
					dispatchAction(5, data);
				else
					dispatchAction(4, data);
			}
		});
        holder.replyView.getView().setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View view) {
				dispatchAction(3, data);
			}
		});
        
        // 整个条目点击
        holder.itemLayout.setOnClickListener(getItemClickListener());
        holder.itemLayout.setOnTouchListener(new PressFeedbackTouchListener());
    }

    public View.OnClickListener itemClickListener;
    public View.OnClickListener getItemClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dispatchAction(1, data);
                }
            };
        }
        return itemClickListener;
    }

    /**
     * Reuses existing reply child views and inflates new ones only when there are more replies
     * than children. Inflating needs the app context to be an Activity. A null reply hides its
     * slot. A reply with a null content or creator throws.
     */
    public void bindReplies(TopicHolder holder, boolean loadImage) {
        Topic topic = (Topic) data;

        holder.replyView.setCount(topic.replyCount);

        if (topic.replies == null || topic.replies.isEmpty()) {
            holder.replyLayout.setVisibility(View.GONE);
            return;
        }
        holder.replyLayout.setVisibility(View.VISIBLE);
        int size = 0;

        View itemView = null;
        int childCount = holder.replyLayout.getChildCount();
        int i = 0;
        for (Reply itemReply : topic.replies) {
            if (i < childCount) {
                itemView = holder.replyLayout.getChildAt(i);
            } else {
                itemView = ((Activity) AppContext.getContext()).getLayoutInflater().inflate(R.layout.kt_inline_reply, holder.replyLayout, false);
                holder.replyLayout.addView(itemView);
            }
            if(itemReply != null){
                itemView.setVisibility(View.VISIBLE);

                size = itemReply.images == null ? 0 : itemReply.images.size();
                KTEmojiText textView = (KTEmojiText) itemView.findViewById(R.id.kt_content);
                if(size > 0 && !TextUtils.isEmpty(itemReply.images.get(0))){
                    // A reply whose first image URL is non-empty gets a "[image] " prefix before
                    // its text.
                    builder.delete(0, builder.length());
                    textView.setImageText(builder
                            .append('[')
                            .append(AppContext.getContext().getString(R.string.kt_tip_chattype_image))
                            .append(']')
                            .append(' ')
                            .append(itemReply.content.trim())
                            .toString());
                }else{
                    textView.setImageText(itemReply.content.trim());
                }

                ImageView avatar = (ImageView) itemView.findViewById(R.id.kt_item_avatar);
                PageUtils.loadAvatar(itemReply.creator.avatar, avatarLoader, avatar, loadImage);
            }else{
                itemView.setVisibility(View.GONE);
            }
            i++;
        }

        // 隐藏不存在的项
        size = topic.replies.size();
        childCount = holder.replyLayout.getChildCount();
        if(childCount > size){
            while(size < childCount){
                itemView = holder.replyLayout.getChildAt(size);
                itemView.setVisibility(View.GONE);
                size++;
            }
        }
    }

    @Override
    public void handleEvent(int eventId, int targetId, Object param) {
        Topic topic = (Topic)data;
        switch (eventId) {
        // Events 1 and 2 only set a pending flag; the next bindData uses it and clears it.
        case 1:
            likePending = true;
            break;
        case 2:
            favoritePending = true;
            break;
        case 3:
            if (topic.replies != null) {
                Long replyId = (Long) param;
                Iterator<Reply> iterator = topic.replies.iterator();
                while (iterator.hasNext()) {
                    Reply reply = iterator.next();
                    if (replyId == reply.replyId) {
                        iterator.remove();
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Only the avatar loader is released here; the base class handles the rest.
     */
    @Override
    public void release() {
        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }
        super.release();
    }
    
    @Override
    public boolean isViewHolder(Object holder) {
        if (holder != null && holder instanceof TopicHolder) {
            return true;
        }
        return false;
    }
    
    @Override
    public ImageLoader[] getLoaders() {
        // The grid image loader is left out of this list.
        return new ImageLoader[] { avatarLoader, videoCoverLoader};
    }

    @Override
    public Object createViewHolder(View contentView) {
        return createHolder(contentView);
    }

    static class TopicHolder {
        View root;

        ImageView avatar;
        TextView title;
        TextView time;
        TextView category;
        ImageView menu;
        KTEmojiText topicTitle;
        KTEmojiText content;
        
        // 图片
        ImageView image;
        KTNoScrollGridView gridView;
        LinearLayout itemLayout;

        // 动作
        LinearLayout replyLayout;
        ActionButton likeView;
        ActionButton replyView;
        ActionButton favoriteView;

        // 视频
        View videoView;
        // 活动
        View activityView;
        TextView activityDescription;
        // 投票
        View voteView;
        TextView voteDescription;

        ImageView videoImage;
        ImageView videoMaskImage;

        TextView videoPlayTime;
        TextView videoPlayNumber;
        ImageView videoCamera;
    }
}
