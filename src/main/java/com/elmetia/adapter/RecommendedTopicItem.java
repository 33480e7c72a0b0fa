/*
 * Renders a recommended topic as a half-width card. inflateHolder looks up the card's views and
 * sizes the card and its image area from the list width. bindData fills the image from a video
 * thumbnail or the first picture, or falls back to the content text, and sets a one-line message.
 * A click sends action 4001 with the topic. Images are loaded straight through the normal bitmap
 * cache, with listeners that write into the holder captured when bindData ran.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;

public class RecommendedTopicItem extends ListItem {

    static class RecommendedTopicHolder {
        public View root;
        public ImageView image;
        public ImageView videoPlayIcon;
        public KTEmojiText message;
        public KTEmojiText content;
    }

    public ImageLoader secondaryImageLoader;

    public RecommendedTopicItem(Topic topic, ItemActionListener actionListener) {
        this.layoutId = R.layout.lanvotec_hot_item_recommended_topic_sub_layout;
        setActionListener(actionListener);
        this.data = topic;
    }

    @Override
    public Object createViewHolder(View view) {
        return inflateHolder(view);
    }

    public RecommendedTopicHolder inflateHolder(View view) {
        RecommendedTopicHolder holder = new RecommendedTopicHolder();
        holder.image = (ImageView) view.findViewById(R.id.lanvotec_hot_item_image);
        holder.videoPlayIcon = (ImageView) view.findViewById(R.id.lanvotec_video_play_image);
        holder.content = (KTEmojiText) view.findViewById(R.id.lanvotec_hot_item_content);
        holder.root = view;

        holder.message = (KTEmojiText) view.findViewById(R.id.lanvotec_hot_item_msg);
        // The card width is half the list width after subtracting 2.3 times the left padding: a
        // 1080 px list with 20 px padding gives (1080 − 46) / 2 = 517 px, truncated to int.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Resources res = AppContext.getContext().getResources();
        double width = LayoutMetrics.listRect.width();
        width -= (res.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft)) * 2.3;
        width /= 2.0;
        params.width = (int) width;
        holder.root.setLayoutParams(params);

        // The image and the fallback text get one size whose height keeps the short-to-long ratio
        // from the integer resources. The multiplication runs before the integer division, so less
        // is lost to truncation.
        int nWidth = (int) width;
        int nHeight = nWidth * res.getInteger(R.integer.kt_hot_image_short)
                / res.getInteger(R.integer.kt_hot_image_long);
        // One params object is assigned to both views, so they always have the same width and
        // height.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(nWidth, nHeight);
        holder.image.setLayoutParams(params2);
        holder.content.setLayoutParams(params2);

        return holder;
    }

    @Override
    public void bindData(Object holder, boolean flinging) {
        final RecommendedTopicHolder viewHolder = (RecommendedTopicHolder) holder;
        Topic topic = (Topic) data;
        if (topic == null) {
            return;
        }
        // A video counts only when its thumbnail is non-empty. Then the play icon is shown and the
        // thumbnail is requested at thumbSize × thumbSize.
        if (topic.video != null && !TextUtils.isEmpty(topic.video.getThumbnail())) {
            viewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
            BitmapCacheManager.getNormalCache().load(ToastUtil.buildImageUrl(topic.video.getThumbnail(), CoreDefaults.thumbSize, CoreDefaults.thumbSize), new BitmapLoadListener() {
                @Override
                public void onLoadFinished(String key, Bitmap value) {
                    if (value != null) {
                        viewHolder.image.setImageBitmap(value);
                    }
                }

                @Override
                public void onLoadFailed(String key) {
                }
            });
        } else if (topic.getImagePaths() != null && topic.getImagePaths().size() > 0) {
            BitmapCacheManager.getNormalCache().load(ToastUtil.buildImageUrl(topic.getImagePaths().get(0), CoreDefaults.thumbSize, CoreDefaults.thumbSize), new BitmapLoadListener() {
                @Override
                public void onLoadFinished(String key, Bitmap value) {
                    if (value != null) {
                        viewHolder.image.setImageBitmap(value);
                    }
                }

                @Override
                public void onLoadFailed(String key) {
                }
            });
        } else {
            // With no image source at all, the image is hidden but keeps its space (INVISIBLE).
            // The topic content is then shown as emoji text in the same-sized area.
            viewHolder.image.setVisibility(View.INVISIBLE);
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.content.setImageText(topic.content);
        }

        // The message prefers a non-empty title, then non-empty content, and otherwise shows the
        // image tip string wrapped in square brackets.
        if (!TextUtils.isEmpty(topic.title)) {
            viewHolder.message.setImageText(topic.title);
        } else if (!TextUtils.isEmpty(topic.content)) {
            viewHolder.message.setImageText(topic.content);
        } else {
            viewHolder.message.setImageText(new StringBuilder().append('[')
                    .append(AppContext.getContext().getString(R.string.kt_tip_chattype_image))
                    .append(']'));
        }
    }

    @Override
    public void bindListeners(Object holder) {
        ((RecommendedTopicHolder) holder).root.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                dispatchAction(4001, data);
            }
        });
    }

    /**
     * Releases and clears the secondary loader if it is set, then lets ListItem release its own
     * resources.
     */
    @Override
    public void release() {
        if (secondaryImageLoader != null) {
            secondaryImageLoader.release();
            secondaryImageLoader = null;
        }
        super.release();
    }

}
