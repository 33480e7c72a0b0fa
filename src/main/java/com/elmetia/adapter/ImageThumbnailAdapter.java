/*
 * Binds an ImageItemModel into a square thumbnail cell that is sized to split the list width into
 * ImageLayoutConfig.columnCount columns. A model with an empty url shows its own bitmap stretched,
 * with the delete badge hidden. A model with a url shows the badge and loads the image at
 * CoreDefaults.thumbSize through a thumbnail-cache loader. The delete badge sends code 0 and the
 * image sends code 1, each with the model, through dispatchAction.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageItemModel;
import com.elmetia.sdk.R;
import com.elmetia.social.action.ImageLayoutConfig;
import com.elmetia.widget.StateImageView;
import com.lanvotec.util.SysUtils;

public class ImageThumbnailAdapter extends ListItem {

    public ImageThumbnailAdapter(ItemActionListener actionListener, ImageItemModel model) {
        layoutId = R.layout.lanvotec_add_image_thumbnail_item_layout;
        setActionListener(actionListener);
        data = model;
        imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    static class ImageThumbnailViewHolder {

        ImageView imageView;
        StateImageView deleteView;
        View itemView;

    }

    public ImageThumbnailViewHolder createHolder(View view) {

        ImageThumbnailViewHolder holder = new ImageThumbnailViewHolder();
        holder.itemView = view;
        holder.imageView = (ImageView) view.findViewById(R.id.lanvotec_image_thumbnail);
        holder.deleteView = (StateImageView) view.findViewById(R.id.lanvotec_image_thumbnail_delete);

        return holder;
    }

    @Override
    public void bindData(Object view, boolean fling) {
        ImageThumbnailViewHolder holder = (ImageThumbnailViewHolder) view;
        ImageItemModel model = (ImageItemModel) data;

        ViewGroup.LayoutParams temLayoutParams = holder.imageView.getLayoutParams();
        // Cell side = (list width − 24 dp in px) / columns + 0.5 − 5, truncated. For example, with
        // a 1080 px list, 72 px for 24 dp and 3 columns: 1008 / 3 = 336, plus 0.5 minus 5 gives
        // 331.5, which becomes 331.
        int imageWidth = (int) (((LayoutMetrics.listRect.width() - SysUtils.dip2px(AppContext.getContext(), 24)) / ImageLayoutConfig.columnCount) + 0.5 - 5.0);
        // Width and height get the same value, which keeps the cell square.
        temLayoutParams.height = temLayoutParams.width = imageWidth;
        // The model's bitmap, which may be null, is set first; in the url branch the loader later
        // replaces it.
        holder.imageView.setImageBitmap(model.bitmap);

        // An empty or null url picks the stretched local-bitmap mode with no delete badge.
        if (TextUtils.isEmpty(model.url)) {
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.deleteView.setVisibility(View.GONE);
        } else {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The url is requested at a square thumbSize, and the last argument is the inverse of
            // the fling flag.
            imageLoader.loadSized(model.url, CoreDefaults.thumbSize, CoreDefaults.thumbSize, holder.imageView, !fling);
        }

    }

    @Override
    public void bindListeners(Object viewholder) {
        final ImageThumbnailViewHolder weekView = (ImageThumbnailViewHolder) viewholder;

        weekView.deleteView.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                // Code 0 carries the model of the cell whose badge was tapped; the image tap below
                // sends code 1 with the same model.
                dispatchAction(0, data);
            }
        });

        weekView.imageView.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                dispatchAction(1, data);
            }
        });

    }

}
