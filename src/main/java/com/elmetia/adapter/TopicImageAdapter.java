/*
 * Renders one topic image as a square thumbnail: bindData sets both sides of the ImageView to
 * imageSize and loads a thumbnail URL built from the model's url. A tap dispatches action 50 with
 * that url when a listener is set.
 */
package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.image.ImageLoader;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.ImageItemModel;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;

public class TopicImageAdapter extends ListItem {
    public int imageSize;
    public ImageItemModel image;
    public ArrayList<ImageItemModel> images;

    /**
     * data is the model this cell shows, and its url drives both the image load and the tap
     * action.
     */
    public TopicImageAdapter(ImageItemModel model, int imageSize, ImageItemModel image, ArrayList<ImageItemModel> images) {
        this.data = model;
        layoutId = R.layout.lanvotec_adapter_item_topic_imageadapter;
        this.imageSize = imageSize;
        this.image = image;
        this.images = images;
        imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
    }

    public ImageHolder createHolder(View root) {
        ImageHolder holder = new ImageHolder();
        holder.sourceImage = (ImageView) root.findViewById(R.id.lanvotec_adapter_item_sourceImageView);
        return holder;
    }

    @Override
    public Object createViewHolder(View contentView) {
        return createHolder(contentView);
    }

    @Override
    public void bindData(Object holderObject, boolean loadImage) {
        ImageHolder holder = (ImageHolder) holderObject;
        ViewGroup.LayoutParams param = holder.sourceImage.getLayoutParams();
        // Creates plain LayoutParams when the view has none, and otherwise resizes the existing
        // ones so their type is kept. Either way setLayoutParams applies the new size.
        if (param == null) {
            param = new ViewGroup.LayoutParams(imageSize, imageSize);
        } else {
            param.width = imageSize;
            param.height = imageSize;
        }
        holder.sourceImage.setLayoutParams(param);
        // The URL and the load request both use CoreDefaults.thumbSize for width and height, while
        // the view itself is sized to imageSize.
        String url = ToastUtil.buildImageUrl(((ImageItemModel) data).url, CoreDefaults.thumbSize, CoreDefaults.thumbSize);
        // The last argument is the inverse of loadImage.
        imageLoader.loadSized(url, CoreDefaults.thumbSize, CoreDefaults.thumbSize, holder.sourceImage, !loadImage);
    }

    @Override
    public void bindListeners(Object holderObject) {
        ImageHolder holder = (ImageHolder) holderObject;
        holder.sourceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing when no listener is attached.
                if (listener != null) {
                    dispatchAction(50, ((ImageItemModel) data).url);
                }
            }
        });
    }

    class ImageHolder {
        ImageView sourceImage;
    }

}
