/*
 * Builds one featured-topic row for a list. The constructor picks a layout variant from the topic,
 * and inflateHolder swaps the row's ViewStub for that variant's layout and sizes it to the list.
 * bindData then fills the row with text or a thumbnail, and bindListeners sends action 1001 with
 * the topic on click. The variant is kept both on the item and on each holder, and isViewHolder
 * compares the two, so a recycled row is rebound only to an item of the same variant.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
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

public class FeaturedTopicItem extends ListItem {
    static class FeaturedTopicHolder {
        public int type;
        public View root;
        public ImageView image;
        public KTEmojiText content;
    }

    public ImageLoader secondaryImageLoader;
    // Layout variant: 0 text, 1 image, 2 video
    public int type = 0;

    /**
     * The checks run in priority order. A cover URL gives 1 even when a video exists, and a video
     * without a cover gives 2. Failing both, a non-empty image list gives 1. A topic with none of
     * these stays 0 and shows text.
     */
    public FeaturedTopicItem(Topic topic, ItemActionListener actionListener) {
        this.layoutId = R.layout.lanvotec_hot_item_featured_topic_sub_layout;
        setActionListener(actionListener);
        this.data = topic;
        if (!TextUtils.isEmpty(topic.coverUrl)) {
            this.type = 1;
        } else if (topic.video != null) {
            this.type = 2;
        } else if (topic.images != null && !topic.images.isEmpty()) {
            this.type = 1;
        }
    }

    @Override
    public Object createViewHolder(View view) {
        return inflateHolder(view);
    }

    public FeaturedTopicHolder inflateHolder(View view) {
        KTLog.v("TAG", "debugPager.findView,view.visibility=" + view.getVisibility() + ",obj=" + this);
        FeaturedTopicHolder holder = new FeaturedTopicHolder();
        holder.type = this.type;
        // A ViewStub can be inflated only once, so each holder is fixed to the variant chosen
        // here; that is why isViewHolder rejects holders of another type.
        ViewStub stub = (ViewStub) view.findViewById(R.id.kt_stub);

        // The text layout is the default, so any type other than 1 or 2 falls back to it.
        int layoutResource = R.layout.kt_featuredtopic_text;
        switch (type) {
            case 1:
                layoutResource = R.layout.kt_featuredtopic_image;
                break;
            case 2:
                layoutResource = R.layout.kt_featuredtopic_video;
                break;
        }
        stub.setLayoutResource(layoutResource);
        View inflateView = stub.inflate();

        switch (type) {
            case 0:
                holder.content = (KTEmojiText) inflateView.findViewById(R.id.kt_content);
                break;
            case 1:
            case 2:
                holder.image = (ImageView) view.findViewById(R.id.kt_image);
                break;
        }
        holder.root = view;

        AppContext.getContext().getResources();
        // The inflated variant takes the full list width at a 5:2 ratio with integer division: a
        // 1000 px list gives 1000 × 2 / 5 = 400 px of height.
        int containWidth = LayoutMetrics.listRect.width();
        int containHeight = containWidth * 2 / 5;
        android.view.ViewGroup.LayoutParams layoutParams = inflateView.getLayoutParams();
        layoutParams.width = containWidth;
        layoutParams.height = containHeight;
        return holder;
    }

    @Override
    public void bindData(Object holder, boolean flinging) {
        KTLog.v("TAG", "debugPager.setValue,obj=" + this);
        FeaturedTopicHolder viewHolder = (FeaturedTopicHolder) holder;
        Topic topic = (Topic) data;
        if (topic == null) {
            return;
        }
        // Type 0 shows the topic content, or the title when the content is empty. Types 1 and 2
        // share the image path and differ only in where the URL comes from.
        switch (type) {
            case 0:
                String content = topic.content;
                if (TextUtils.isEmpty(content)) {
                    content = topic.getTitle();
                }
                viewHolder.content.setImageText(content);
                break;
            case 1:
            case 2:
                String url;
                // Type 2 is set only when video is non-null, so video.getThumbnail() is reached only then;
                // type 1 with an empty cover URL relies on the image list being non-empty, as the
                // constructor checked.
                if (type == 2) {
                    url = topic.video.getThumbnail();
                } else if (!TextUtils.isEmpty(topic.coverUrl)) {
                    url = topic.coverUrl;
                } else {
                    url = topic.getImagePaths().get(0);
                }

                // A new ImageLoader is made on every bind for the holder's image. The request asks
                // for a square thumbSize × thumbSize image and passes true only while the list is
                // not flinging.
                imageLoader = new ImageLoader(((FeaturedTopicHolder) holder).image, BitmapCacheManager.getNormalCache());
                imageLoader.load(ToastUtil.buildImageUrl(url, CoreDefaults.thumbSize, CoreDefaults.thumbSize),
                        ((FeaturedTopicHolder) holder).image, !flinging);
                break;
        }
    }

    @Override
    public void bindListeners(Object holder) {
        ((FeaturedTopicHolder) holder).root.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                dispatchAction(1001, data);
            }
        });
    }

    /**
     * Returns true only when the holder was built for this item's variant, so the list can reuse
     * that holder's already-inflated stub.
     */
    @Override
    public boolean isViewHolder(Object holder) {
        FeaturedTopicHolder obj = (FeaturedTopicHolder) holder;
        return this.type == obj.type;
    }

    /**
     * Releases the secondary loader and nulls it, so a second release skips it, then lets ListItem
     * release the rest.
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
