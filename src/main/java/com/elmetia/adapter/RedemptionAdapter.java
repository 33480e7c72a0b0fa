/*
 * Shows one KTRewardItem as an icon, a name and a quantity written as "x" followed by the value.
 * Its loader rounds the corners of every loaded bitmap with a radius of 7 before passing it on to
 * the normal display path. No click listeners are set by this row.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.open.KTRewardItem;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

@SuppressLint("NewApi")
public class RedemptionAdapter extends ListItem {

	public RedemptionAdapter(KTRewardItem reward) {
		layoutId = R.layout.lanvotec_adapter_item_redemption;

		this.data = reward;
		BitmapCacheManager.getInstance();
		this.imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache()) {
			@Override
			public void showBitmap(View v, Bitmap bitmap, String url) {
				// The rounded copy is made on each display, and the URL is passed through
				// unchanged.
				super.showBitmap(v, BitmapUtil.getRoundedCornerBitmap(bitmap, 7.0f), url);
			}
		};
	}

	@Override
	public Object createViewHolder(View view) {
		return findViews(view);
	}

	public RedemptionViewHolder findViews(View convertView) {
		RedemptionViewHolder holder = new RedemptionViewHolder();

		holder.icon = (ImageView) convertView.findViewById(R.id.kt_item_icon);
		holder.name = (TextView) convertView.findViewById(R.id.kt_item_name);
		holder.value = (TextView) convertView.findViewById(R.id.kt_item_value);

		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		RedemptionViewHolder bindHolder = (RedemptionViewHolder) holder;
		KTRewardItem item = (KTRewardItem) data;

		// A null or empty icon skips the network load and shows a local drawable instead.
		if (item.getIcon() != null && !"".equals(item.getIcon())) {
			// The third argument is !recycling, so binds made while recycling pass false to the
			// loader.
			imageLoader.load(ToastUtil.buildImageUrl(item.getIcon(), CoreDefaults.imageSize, CoreDefaults.imageSize), bindHolder.icon, !recycling);
		} else {
			bindHolder.icon.setImageResource(R.drawable.lanvotec_corner_bg_white_dx);
		}

		bindHolder.name.setText(item.getName());

		// A value of 3 is shown as "x3".
		bindHolder.value.setText("x" + item.getValue());
	}

	static class RedemptionViewHolder {
		ImageView icon;
		TextView name;
		TextView value;
	}
}
