/*
 * Shows one video as a square thumbnail tile with its duration, its size in megabytes and, in edit
 * mode, a check mark for selection. bindData sizes the thumbnail to a third or a quarter of the
 * list width, loads the thumbnail and, in edit mode, sets or clears a color filter depending on
 * the selected flag. bindListeners sends action 0 to open the video and, in edit mode, action 1
 * when the check mark is tapped. Only handleEvent changes the selected flag, so the selection
 * shown after a rebind depends on the event the listener sends back.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Video;
import com.elmetia.sdk.R;
import com.elmetia.support.TimeFormatter;

public class VideoItem extends ListItem {
    /**
     * Read by bindData. It is set by handleEvent state 3 and cleared by state 2.
     */
    public boolean selected;
    /**
     * Fixed at construction. It controls whether the check mark is shown and given a click
     * handler.
     */
    public boolean editMode;

    public VideoItem(ItemActionListener actionListener, Video video, boolean editMode) {
        layoutId = R.layout.kt_adapter_item_video;
        setActionListener(actionListener);
        data = video;
        this.editMode = editMode;
        BitmapCacheManager.getInstance();
        imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_album);
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    public VideoHolder createHolder(View view) {
        VideoHolder holder = new VideoHolder();
        holder.root = view;
        holder.thumbnail = (ImageView) view.findViewById(R.id.kt_imageview_thumbnail);
        holder.checkMark = (ImageView) view.findViewById(R.id.kt_video_check);
        holder.durationText = (TextView) view.findViewById(R.id.kt_vodie_info_time);
        holder.sizeText = (TextView) view.findViewById(R.id.kt_vodie_info_size);
        holder.thumbnailOverlay = (ImageView) view.findViewById(R.id.kt_imageview_thumbnail_overlay);
        return holder;
    }

    @Override
    public void bindData(Object hold, boolean fromScroll) {
        // Duration, size and the enabled flag are read from video with no null check, so data must
        // hold a Video when binding.
        Video video = (Video) data;
        VideoHolder holder = (VideoHolder) hold;

        // duration
        String durationText = TimeFormatter.formatDuration(video.duration);
        holder.durationText.setText(durationText);
        // size
        double r = Math.round(video.size / 1024.0 / 1024.0 * 10.0) / 10.0;
        holder.sizeText.setText(r + "M");
        // thumbnail
        Resources resources = AppContext.getContext().getResources();
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        int cols = 3;
        if (isLandscape) {
            cols = 4;
        }
        ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
        // For example, a 1080 px list with three columns gives 360 px tiles.
        int thumnailWidth = (int) (LayoutMetrics.listRect.width() / cols + 0.5);
        params.width = thumnailWidth;
        params.height = thumnailWidth;

        // The overlay gets the same size, so it covers the thumbnail exactly.
        params = holder.thumbnailOverlay.getLayoutParams();
        params.width = thumnailWidth;
        params.height = thumnailWidth;
        if (data != null && video.getThumbnail() != null) {
            if (!editMode) {
                holder.checkMark.setVisibility(View.GONE);
                // Both branches load at CoreDefaults.thumbSize square, with the flag true only
                // when not scrolling. They differ only in the check mark and the filter.
                imageLoader.loadSized(video.getThumbnail(),CoreDefaults.thumbSize, CoreDefaults.thumbSize, holder.thumbnail, !fromScroll);
            } else {
                holder.checkMark.setVisibility(View.VISIBLE);
                imageLoader.loadSized(video.getThumbnail(),CoreDefaults.thumbSize, CoreDefaults.thumbSize, holder.thumbnail, !fromScroll);

                // Selected passes a new matrix, so applyGrayscale sets its filter. Unselected
                // passes null, which removes a filter left by an earlier bind of this recycled
                // view.
                if(selected)
                {
                	ColorMatrix cm = new ColorMatrix();
                    applyGrayscale(holder.thumbnail, cm);
                }
                else
                {
                	applyGrayscale(holder.thumbnail, null);
                }
                holder.checkMark.setSelected(selected);
            }
        } else {
            // With no thumbnail, the app's default icon bitmap is shown, and check mark visibility
            // still follows editMode.
            if(editMode)
            	holder.checkMark.setVisibility(View.VISIBLE);
            else
                holder.checkMark.setVisibility(View.GONE);
            Bitmap bm = ((BitmapDrawable)AppContext.getContext().getResources().getDrawable(R.drawable.lanvotec_default_icon_app)).getBitmap();
            holder.thumbnail.setImageBitmap(bm);
        }
        // A disabled video gets the overlay on top of the thumbnail, and bindListeners then puts
        // the click handler on the overlay instead.
        if(video.enabled){
            holder.thumbnailOverlay.setVisibility(View.GONE);
        }else{
            holder.thumbnailOverlay.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Changes the drawable the view currently holds, so the view must already have a drawable. A
     * null cm removes any color filter. Otherwise cm is filled with a matrix that keeps each
     * channel and adds one offset, worked out from scale, to red, green and blue, while alpha is
     * left unchanged.
     */
    public void applyGrayscale(ImageView view, ColorMatrix cm) { 
    	Drawable drawable=view.getDrawable(); 
    	if(cm==null){
    		drawable.setColorFilter(null);
    	}else{
	        float scale = 1.3888888f; 
	        float translate = (scale * -0.5f + 0.5f) * 255.0f; 
	        float[] matrix=new float[]{ 1,0,0,0,translate,
	                                    0,1,0,0,translate, 
	                                    0,0,1,0,translate, 
	                                    0,0,0,1,0}; 
	        cm.set(matrix);
	        drawable.setColorFilter(new ColorMatrixColorFilter(cm)); 
    	}
    	// Forces a redraw so the filter change shows on a drawable that is already on screen.
    	drawable.invalidateSelf();
    }

    @Override
    public void bindListeners(Object hold) {
        final VideoHolder holder = (VideoHolder) hold;
        // open video
        if (((Video) data).enabled) {
            holder.thumbnail.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    VideoItem.this.dispatchAction(0, data);
                }
            });

            // select
            if (editMode) {
                // This handler is attached only for enabled videos in edit mode.
                holder.checkMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mark is cleared locally on tap; the listener's response to action 1
                        // decides the real state, which arrives through handleEvent.
                        holder.checkMark.setSelected(false);
                        VideoItem.this.dispatchAction(1, data);
                    }
                });
            }
        } else {
            // A disabled video still sends action 0, but from the overlay, because the overlay
            // covers the thumbnail.
            holder.thumbnailOverlay.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    VideoItem.this.dispatchAction(0, data);
                }
            });
        }
    }

    @Override
    public void handleEvent(int state, int type, Object o) {
    	
        // States other than 3 and 2 leave the selection unchanged.
        switch (state) {
        case 3:
            selected = true;
            break;
        case 2:
            selected = false;
            break;
        default:
            break;
        }
    }

    static class VideoHolder {
        View root;
        ImageView thumbnail;
        ImageView thumbnailOverlay;
        ImageView checkMark;
        TextView durationText;
        TextView sizeText;
    }
}
