/*
 * Shows one friend as an avatar and nickname, and reports taps on the row to the item's action
 * listener. The constructor builds an avatar loader on the shared thumbnail cache with the default
 * head drawable as placeholder. bindData passes that loader to PageUtils.loadAvatar, and
 * bindListeners wires the whole row.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;

/**
 * 好友列表数据适配器
 * 
 * 
 */
public class FriendAdapter extends ListItem {

	public FriendAdapter(ItemActionListener listener, User user) {
		layoutId = R.layout.lanvotec_adapter_item_friend_kt;
		setActionListener(listener);

		this.data = user;

		imageLoader = new ImageLoader(this, BitmapCacheManager.getInstance().getThumbnailCache());
		imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	public Object createViewHolder(View convertView) {
		return buildHolder(convertView);
	}

	public FriendViewHolder buildHolder(View convertView) {
		FriendViewHolder holder = new FriendViewHolder();

		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) convertView.findViewById(R.id.kt_item_title);
		holder.root = convertView;
		return holder;
	}

	@Override
	public void bindData(Object holderObj, boolean loading) {
		FriendViewHolder holder = (FriendViewHolder) holderObj;

		if (data != null && holder != null) {
			User user = (User) data;

			// The list's loading flag is passed unchanged to PageUtils.loadAvatar along with this
			// item's own loader and avatar view.
			PageUtils.loadAvatar(user.headUrl, imageLoader, holder.avatar, loading);
			holder.title.setText(user.nickname);
		}
	}

	@Override
	public void bindListeners(Object holderObj) {
		FriendViewHolder holder = (FriendViewHolder) holderObj;
		holder.root.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View v) {
				// A single click anywhere on the row dispatches action code 1 with the User as
				// payload.
				dispatchAction(1, data);
			}
		});
	}

	static class FriendViewHolder {
		ImageView avatar;

		TextView title;

		View root;
	}
}
