/*
 * Shows one image model as a square grid thumbnail, three per row in portrait and four in
 * landscape, loaded through an ImageLoader backed by the normal bitmap cache. In multi-select mode
 * a check view is shown and a selected thumbnail is darkened with a color filter. Selection lives
 * in the selected field: handleEvent changes it, and the change appears only when bindData next
 * runs. A thumbnail tap dispatches action 0 and a tap on the check view dispatches action 1, each
 * with the model.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.image.ImageLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.ImageItemModel;
import com.elmetia.sdk.R;

public class AlbumItemAdapter extends ListItem {

	public boolean selected;
	public boolean multiSelect;

	@Override
	public Object createViewHolder(View cv) {
		return createHolder(cv);
	}

	/**
	 * The model is kept as data. The loader gets the album placeholder resource before any image
	 * is requested.
	 */
	public AlbumItemAdapter(ItemActionListener listener,
			ImageItemModel item, boolean multiSelect) {
		this.layoutId = R.layout.lanvotec_adapter_item_album;
		setActionListener(listener);
		this.multiSelect = multiSelect;
		data = item;
		// The returned instance is discarded; this call runs before the normal cache is fetched.
		BitmapCacheManager.getInstance();
		BitmapCache cache = BitmapCacheManager.getNormalCache();

		this.imageLoader = new ImageLoader(this, cache);
		imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_album);
	}

	public AlbumHolder createHolder(View rootView) {
		AlbumHolder holder = new AlbumHolder();
		holder.root = rootView;
		holder.thumbnail = (ImageView) rootView
				.findViewById(R.id.lanvotec_imageview_thumbnail);
		holder.checkBox = (ImageView) rootView
				.findViewById(R.id.lanvotec_album_check);
		return holder;
	}

	@Override
	public void bindData(Object holderObject, boolean scrolling) {
		ImageItemModel img = (ImageItemModel) data;
		AlbumHolder holder = (AlbumHolder) holderObject;
		int perLine = 3;

		int rotation = AppContext.getContext().getResources().getConfiguration().orientation;
		if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
			perLine = 4;
		}
		ViewGroup.LayoutParams imgLp = holder.thumbnail.getLayoutParams();
		// The side is the list width integer-divided by the column count, so the +0.5 adds nothing
		// before the cast: 1080 px gives 360 in portrait and 270 in landscape.
		imgLp.width = imgLp.height = (int) (LayoutMetrics.listRect
				.width() / perLine + 0.5);

		// Both modes load the same sized thumbnail. They differ only in the check view and the
		// color filter.
		if (data != null && !TextUtils.isEmpty(img.path)) {
			if (!multiSelect) {
				holder.checkBox.setVisibility(View.GONE);
				imageLoader.loadSized(img.path, CoreDefaults.thumbSize,
						CoreDefaults.thumbSize, holder.thumbnail,
						!scrolling);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
				imageLoader.loadSized(img.path, CoreDefaults.thumbSize,
						CoreDefaults.thumbSize, holder.thumbnail,
						!scrolling);
				// A fresh ColorMatrix only signals selection. applyColorFilter overwrites its
				// values, and null removes any filter left on a recycled view.
				if (selected) {
					applyColorFilter(holder.thumbnail, new ColorMatrix());
				} else {
					applyColorFilter(holder.thumbnail, null);
				}
				holder.checkBox.setSelected(selected);
			}
		} else {
			// Without a usable path, the check view still follows multi-select mode. The image
			// becomes the app default icon, which must be a bitmap resource because of the
			// BitmapDrawable cast.
			if (multiSelect) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			
			Bitmap loading = ((BitmapDrawable) AppContext.getContext().getResources()
					.getDrawable(R.drawable.lanvotec_default_icon_app))
					.getBitmap();
			holder.thumbnail.setImageBitmap(loading);
		}
	}

	/**
	 * Works on the drawable the ImageView currently holds, so it must run after an image has been
	 * set.
	 */
	public void applyColorFilter(ImageView iv, ColorMatrix cm) {
		Drawable drawable = iv.getDrawable();
		if (cm == null) {
			drawable.setColorFilter(null);
		} else {
			// The offset works out to (-0.5 × 1.3888888 + 0.5) × 255 ≈ -49.6, subtracted from red,
			// green and blue alike; alpha is left unchanged.
			float range = 1.3888888f;
			float translate = (-.5f * range + .5f) * 255.f;
			// identity matrix that only shifts the color channels (darkens the image)
			cm.set(new float[] { 1, 0, 0, 0, translate, 0, 1, 0, 0,
					translate, 0, 0, 1, 0, translate, 0, 0, 0, 1, 0 });
			drawable.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		// Invalidation makes the new filter visible without rebinding the view.
		drawable.invalidateSelf();
	}

	@Override
	public void bindListeners(Object holderObject) {
		final AlbumHolder holder = (AlbumHolder) holderObject;
		holder.thumbnail.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View view) {
				dispatchAction(0, data);
			}
		});
		// The check listener is only attached in multi-select mode. It clears the check's selected
		// look at once and dispatches action 1.
		if (multiSelect) {
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.checkBox.setSelected(false);
					dispatchAction(1, data);
				}
			});
		}
	}

	/**
	 * Event 2 clears the selection and event 3 sets it; the view is not redrawn here, so the next
	 * bindData shows the change.
	 */
	@Override
	public void handleEvent(int eventCode, int errorCode, Object obj) {
		switch (eventCode) {
			case 2:
				selected = false;
				break;
			case 3:
				selected = true;
				break;
			default:
				break;
		}
	}

	static class AlbumHolder {
		View root;
		ImageView thumbnail;
		ImageView checkBox;
	}

}
