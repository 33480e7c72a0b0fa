/*
 * Shows one hot category as a rounded icon with its name. The constructor stores the category and
 * listener, buildHolder finds the two views and turns on the icon's touch feedback, and bindData
 * fills them in. The icon bitmap comes straight from the shared thumbnail cache through a
 * callback, while the name is set right away.
 */
package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.GameConfig.Category;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTRoundRectImageView;

/**
 * 热门分类列表项
 * 
 * 
 */
public class CategoryCell extends ListItem {

	/**
	 * No loader is created here. imageLoader is built lazily on first bind.
	 */
	public CategoryCell(Category category, ItemActionListener listener) {
		data = category;
		setActionListener(listener);

		layoutId = R.layout.lanvotec_hot_item_categories_layout;
	}

	@Override
	public Object createViewHolder(View convertView) {
		return buildHolder(convertView);
	}

	public CategoryViewHolder buildHolder(View convertView) {
		CategoryViewHolder holder = new CategoryViewHolder();
		holder.root = convertView;

		holder.icon = (KTRoundRectImageView) convertView.findViewById(R.id.lanvotec_hot_categories_icon);
		holder.name = (TextView) convertView.findViewById(R.id.lanvotec_hot_categories_name);
		holder.icon.setTouchFeedbackEnabled(true);
		return holder;
	}

	@Override
	public void bindData(Object holderObj, boolean loading) {
		final CategoryViewHolder holder = (CategoryViewHolder) holderObj;

		if (data != null && holder != null) {
			// Created once, on the first bind that has both data and a holder, and tied to that
			// holder's icon view.
			if (imageLoader == null) {
				imageLoader = new ImageLoader(holder.icon, BitmapCacheManager.getInstance().getThumbnailCache());
			}
			// A null or empty icon URL skips the fetch, but the name below is still set.
			if (!TextUtils.isEmpty(((Category) data).iconUrl)) {
				// The request asks for a square thumbnail, with CoreDefaults.thumbSize as both
				// width and height.
				BitmapCacheManager.getInstance().getThumbnailCache().load(
						ToastUtil.buildImageUrl(((Category) data).iconUrl, CoreDefaults.thumbSize,
								CoreDefaults.thumbSize),
						new BitmapLoadListener() {

					@Override
					public void onLoadFailed(String url) {

					}

					@Override
					public void onLoadFinished(String url, Bitmap obj) {
						// A failed load runs the empty onLoadFailed and a null bitmap is ignored,
						// so in both cases the icon keeps what it already showed.
						if (obj != null) {
							holder.icon.setImageBitmap(obj);
						}
					}

				});
			}
			holder.name.setText(((Category) data).categoryName);
		}
	}

	static class CategoryViewHolder {

		View root;

		KTRoundRectImageView icon;

		TextView name;
	}

}
