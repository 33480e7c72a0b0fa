package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.image.ImageLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 话题摘要Item
 */
@SuppressLint("ResourceAsColor")
public class TopicSummaryAdapter extends ListItem {
    public ImageLoader videoImageLoader;

    /**
     * Shared by every instance and cleared before each use, so it is only valid on the thread that
     * binds views; two binds running at once would interleave their text.
     */
    public static StringBuffer builder = new StringBuffer(64);

    /**
     * Keeps two loaders so the video cover and the first image have separate loaders; both are
     * returned from getLoaders.
     */
    public TopicSummaryAdapter(ItemActionListener listener, Topic topic) {
        layoutId = R.layout.lanvotec_adapter_item_topic_summary;
        setActionListener(listener);
        this.data = topic;
        imageLoader = new ImageLoader(this, BitmapCacheManager.getLargeCache());
        videoImageLoader = new ImageLoader(this, BitmapCacheManager.getLargeCache());
    }

    /**
     * Marks the item as bound as soon as its view exists, before any data is bound into it.
     */
    @Override
    public View inflateView(View view, boolean needBindViewHolder) {
        View root = super.inflateView(view, needBindViewHolder);
        bound = true;
        return root;
    }

    /**
     * 创建holder
     */
    public SummaryHolder createHolder(View root) {
        SummaryHolder holder = new SummaryHolder();
        holder.root = root;

        holder.icon = (ImageView) root.findViewById(R.id.kt_icon);
        holder.title = (KTEmojiText) root.findViewById(R.id.kt_summary_title);
        holder.time = (TextView)root.findViewById(R.id.kt_item_summary_time);
        holder.author = (TextView) root.findViewById(R.id.kt_item_summary_author);
        holder.content = (KTEmojiText)root.findViewById(R.id.kt_item_summary_content);

        holder.itemLayout = (RelativeLayout) root.findViewById(R.id.lanvotec_topic_item);
        holder.imageLayout = (FrameLayout) root.findViewById(R.id.lanvotec_topic_item_image_layout);
        holder.image = (ImageView) root.findViewById(R.id.lanvotec_topic_item_image);
        holder.videoPlayIcon = (ImageView) root.findViewById(R.id.lanvotec_topic_item_videoplay);
        holder.imageCount = (TextView) root.findViewById(R.id.lanvotec_topic_item_image_count);

        return holder;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void bindData(Object holderObject, boolean loadImage) {
        // The cast comes before the null check; a null model casts to a null topic, and the check
        // below stops its use.
        Topic topic = (Topic) data;

        SummaryHolder holder = (SummaryHolder) holderObject;
        if (data == null || holder == null) {
            return;
        }

        Context context = AppContext.getContext();

        // Every branch below sets the icon's visibility again, so a recycled view never keeps an
        // icon from an earlier topic.
        holder.icon.setVisibility(View.GONE);
        // Priority is share reward, then a vote with at least one option, then highlighted; only
        // one icon is shown.
        if(topic.shareReward != null){
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.kt_share_icon);
        }else if(topic.style == 1 && topic.styleOptions != null && topic.styleOptions.count > 0){
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.kt_vote_icon);
        }else if(topic.highlighted){
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.kt_rec_icon);
        }else{
            holder.icon.setVisibility(View.GONE);
        }

        // 处理媒体显示，视频 > 图片
        if (topic.video != null) {
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.videoPlayIcon.setVisibility(View.VISIBLE);
            holder.imageCount.setVisibility(View.GONE);

            String thumb = topic.video.url;
            // The last argument is the reverse of loadImage, so a bind with loadImage false defers
            // the network fetch.
            videoImageLoader.load(ToastUtil.buildImageUrl(thumb, CoreDefaults.thumbSize, CoreDefaults.thumbSize),
                    holder.image, !loadImage);
        } else if(topic.images !=null && !topic.images.isEmpty()){
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.videoPlayIcon.setVisibility(View.GONE);

            String thumb = topic.images.get(0);
            holder.imageCount.setVisibility(View.GONE);
            if(topic.images.size() > 1){
                holder.imageCount.setVisibility(View.VISIBLE);
                // Shows how many images are not shown: five images give "+4".
                holder.imageCount.setText("+" + (topic.images.size()-1));
            }else{
                holder.imageCount.setVisibility(View.GONE);
            }

            imageLoader.load(ToastUtil.buildImageUrl(thumb, CoreDefaults.imageWidth, CoreDefaults.imageHeight),
                    holder.image, loadImage ? false : true);
        }else{
            holder.imageLayout.setVisibility(View.GONE);
            holder.videoPlayIcon.setVisibility(View.GONE);
            holder.imageCount.setVisibility(View.GONE);
        }
        
        // 内容
        String title = topic.title;
        String content = topic.content;
        // When there is no title, the trimmed content becomes the title and the content line is
        // hidden, so the text is not shown twice. A null content with an empty title would throw
        // here.
        if(TextUtils.isEmpty(title)){
            title = content.trim();
            content = null;
        }
        if(TextUtils.isEmpty(title)){
            title = "";
        }

        holder.title.setImageText(title);

        if(TextUtils.isEmpty(content)){
            // INVISIBLE rather than GONE keeps the row height the same whether or not there is
            // content.
            holder.content.setVisibility(View.INVISIBLE);
        }else{
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setImageText(content);
        }

        // A locked topic shows "[locked]" text in place of its time.
        if (topic.locked) {
            builder.delete(0, builder.length());
            holder.time.setText(builder.append('[').append(context.getString(R.string.kt_locked)).append(']').toString());
        } else {
            // createTime is in seconds; it is multiplied as a long, so a large value does not
            // overflow int before the conversion to milliseconds.
            holder.time.setText(String.valueOf(DateUtils.formatTime(context, topic.createTime*1000L, false)));
        }

        // 分类
        String category = AppContext.getContext().getString(R.string.kt_all_topics);
        // Falls back to the "all topics" label when no category id matches.
        ArrayList<GameConfig.Category> categories = GameConfig.categories;
        if (categories.size() > 0) {
            for (GameConfig.Category item : categories) {
                if(item.id == topic.category){
                    category = item.name;
                    break;
                }
            }
        }

        // reply & like count
        category = " · " + category;
        if(topic.replyCount > 0){
            category += (" · " + DateUtils.formatCount(topic.replyCount) +
                    " " + context.getResources().getString(R.string.kt_profile_reply));
        }
        if(topic.likeCount > 0){
            category += (" · " + DateUtils.formatCount(topic.likeCount) + " "
                    + context.getResources().getString(R.string.kt_likes));
        }

        holder.author.setText(category);
    }

    @Override
    public void bindListeners(Object holderObject) {
        SummaryHolder holder = (SummaryHolder) holderObject;
        if (holder == null) {
            return;
        }
        holder.itemLayout.setOnClickListener(getItemClickListener());
        holder.itemLayout.setOnTouchListener(new PressFeedbackTouchListener());
    }

    /**
     * Created once and reused, so rebinding does not make a new listener each time.
     */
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

    @Override
    public void handleEvent(int eventId, int targetId, Object param) {
        switch (eventId) {
            // Event 3 removes the deleted reply from the cached list. replyId is a boxed Long
            // compared with == to reply.replyId; this unboxes only if reply.replyId is a
            // primitive.
            case 3:
                if (((Topic) data).replies != null) {
                    Long replyId = (Long) param;
                    Iterator<Reply> iterator = ((Topic) data).replies.iterator();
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

    @Override
    public boolean isViewHolder(Object holder) {
        if (holder != null && holder instanceof SummaryHolder) {
            return true;
        }
        return false;
    }

    @Override
    public ImageLoader[] getLoaders() {
        // Both loaders are listed so the base class can manage them together.
        return new ImageLoader[] {imageLoader, videoImageLoader};
    }

    @Override
    public Object createViewHolder(View contentView) {
        return createHolder(contentView);
    }

    static class SummaryHolder {
        View root;

        ImageView icon;
        KTEmojiText title;
        TextView time;
        TextView author;
        KTEmojiText content;
        
        // 媒体
        RelativeLayout itemLayout;
        FrameLayout imageLayout;
        ImageView image;
        ImageView videoPlayIcon;
        TextView imageCount;
    }
}
