/*
 * Shows a game icon in a grid cell and sends the GameInfo to the action listener under code 1 when
 * the icon is tapped. The icon URL is built from GameInfo.iconUrl, asking for a
 * CoreDefaults.imageSize square, and is loaded through the thumbnail cache.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.GameInfo;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

public class GridItem extends ListItem {

	public int index;

	public GridItem(ItemActionListener actionListener, GameInfo game) {
		setActionListener(actionListener);
		layoutId = R.layout.lanvotec_secure_authentication_item_layout;
		this.data = game;
	}

	@Override
	public Object createViewHolder(View view) {
		return findViews(view);
	}

	public SecureAuthViewHolder findViews(View convertView) {
		SecureAuthViewHolder holder = new SecureAuthViewHolder();
		holder.icon = (ImageView) convertView.findViewById(R.id.lanvotec_secure_authentication_gameicon);
		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		SecureAuthViewHolder secureAuthViewHolder = (SecureAuthViewHolder) holder;
		// A new ImageLoader is made on each bind and is tied to the icon view itself. Other items
		// in this package instead keep one loader in the inherited imageLoader field. The same
		// imageSize value is passed for both width and height.
		new ImageLoader(secureAuthViewHolder.icon, BitmapCacheManager.getThumbnailCache()).load(
				ToastUtil.buildImageUrl(((GameInfo) data).iconUrl, CoreDefaults.imageSize,
						CoreDefaults.imageSize), secureAuthViewHolder.icon);
	}

	@Override
	public void bindListeners(Object holder) {
		SecureAuthViewHolder secureAuthViewHolder = (SecureAuthViewHolder) holder;

		secureAuthViewHolder.icon.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				dispatchAction(1, data);
			}
		});
	}

	/**
	 * This holder is not static, so each instance keeps a reference to the GridItem that made it.
	 */
	class SecureAuthViewHolder {
		ImageView icon;
	}
}
