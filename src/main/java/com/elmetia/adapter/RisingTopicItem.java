/*
 * Renders a rising topic as a half-width card. It has the same view structure and sizing rules as
 * the recommended card, but sends action 2001 on click. inflateHolder sizes the card and its image
 * area from the list width. bindData loads a video thumbnail or the first picture through the
 * normal bitmap cache, or shows the content text when neither exists, then picks a one-line
 * message. The load listeners capture the holder from bindData and write the bitmap into its image
 * view.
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

public class RisingTopicItem extends ListItem {
    static class RisingTopicHolder {
        public View root;
        public ImageView image;
        public ImageView videoPlayIcon;
        public KTEmojiText message;
        public KTEmojiText content;
    }

    public ImageLoader secondaryImageLoader;

    public RisingTopicItem(Topic topic, ItemActionListener actionListener) {
        this.layoutId = R.layout.lanvotec_hot_item_rising_topic_sub_layout;
        setActionListener(actionListener);
        this.data = topic;
    }

    @Override
    public Object createViewHolder(View view) {
        return inflateHolder(view);
    }

    public RisingTopicHolder inflateHolder(View view) {
        RisingTopicHolder holder = new RisingTopicHolder();
        holder.image = (ImageView) view.findViewById(R.id.lanvotec_hot_item_image);
        holder.videoPlayIcon = (ImageView) view.findViewById(R.id.lanvotec_video_play_image);
        holder.content = (KTEmojiText) view.findViewById(R.id.lanvotec_hot_item_content);
        holder.root = view;

        holder.message = (KTEmojiText) view.findViewById(R.id.lanvotec_hot_item_msg);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Resources res = AppContext.getContext().getResources();
        // The width is half of what remains after 2.3 times the left padding: a 720 px list with
        // 16 px padding gives (720 − 36.8) / 2 = 341.6, stored as 341 px.
        double width = LayoutMetrics.listRect.width();
        width -= (res.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft)) * 2.3;
        width /= 2.0;
        params.width = (int) width;
        holder.root.setLayoutParams(params);

        // The height keeps the ratio from the short and long integer resources. Multiplying before
        // dividing keeps integer truncation to the final step.
        int nWidth = (int) width;
        int nHeight = nWidth * res.getInteger(R.integer.kt_hot_image_short)
                / res.getInteger(R.integer.kt_hot_image_long);
        // The image and the fallback text share this params object, so the text area takes exactly
        // the image's place.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(nWidth, nHeight);
        holder.image.setLayoutParams(params2);
        holder.content.setLayoutParams(params2);

        return holder;
    }

    @Override
    public void bindData(Object holder, boolean flinging) {
        final RisingTopicHolder viewHolder = (RisingTopicHolder) holder;
        Topic topic = (Topic) data;
        if (topic == null) {
            return;
        }
        // The video branch needs both a video and a non-empty thumbnail. Only this branch makes
        // the play icon visible.
        if (topic.video != null && !TextUtils.isEmpty(topic.video.getThumbnail())) {
            viewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
            BitmapCacheManager.getNormalCache().load(ToastUtil.buildImageUrl(topic.video.getThumbnail(),
                    CoreDefaults.thumbSize, CoreDefaults.thumbSize), new BitmapLoadListener() {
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
            BitmapCacheManager.getNormalCache().load(ToastUtil.buildImageUrl(topic.getImagePaths()
                            .get(0), CoreDefaults.thumbSize, CoreDefaults.thumbSize),
                    new BitmapLoadListener() {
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
            // With no image source, the image keeps its layout space but is hidden. The content is
            // written with plain setText, unlike the message below, which uses setImageText.
            viewHolder.image.setVisibility(View.INVISIBLE);
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.content.setText(topic.content);
        }

        // The message uses the title when non-empty, else the content, else the image tip string
        // in square brackets.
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
        ((RisingTopicHolder) holder).root.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                dispatchAction(2001, data);
            }
        });
    }

    /**
     * The secondary loader is released at most once, because it is nulled afterwards; ListItem
     * then releases the rest.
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
