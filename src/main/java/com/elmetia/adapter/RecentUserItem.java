/*
 * Shows a User as a row with nickname, optional username and avatar. The avatar is loaded through
 * this item's own thumbnail-cache loader. A tap anywhere on the row sends action 1 with the User.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.config.Identifiable;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;

public class RecentUserItem extends ListItem {

	public RecentUserItem(ItemActionListener itemActionListener, Identifiable data) {
		setActionListener(itemActionListener);

		this.data = data;
		layoutId = R.layout.kt_simple_user;
		imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
	}

	@Override
	public Object createViewHolder(View view) {
		SimpleUserViewHolder simpleHolder = new SimpleUserViewHolder();
		simpleHolder.itemView = view;
		simpleHolder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		simpleHolder.nickname = (TextView) view.findViewById(R.id.kt_item_nickname);
		simpleHolder.username = (TextView) view.findViewById(R.id.kt_username);
		return simpleHolder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		super.bindData(holder, recycling);
		// The constructor accepts any Identifiable, but binding needs a User. Any other type fails
		// this cast with a ClassCastException.
		User user = (User) data;
		SimpleUserViewHolder h = (SimpleUserViewHolder) holder;
		h.nickname.setText(user.nickname);
		// Visibility is set on every bind because holders are reused. A null or "" username hides
		// the view completely, so the layout keeps no space for it.
		h.username.setVisibility(TextUtils.isEmpty(user.username) ? View.GONE : View.VISIBLE);
		h.username.setText(user.username);
		PageUtils.loadAvatar(user.headUrl, imageLoader, h.avatar, recycling);
	}

	@Override
	public void bindListeners(Object holder) {
		super.bindListeners(holder);
		SimpleUserViewHolder h = (SimpleUserViewHolder) holder;
		h.itemView.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				dispatchAction(1, data);
			}
		});
	}

	static class SimpleUserViewHolder {
		View itemView;
		ImageView avatar;
		TextView nickname;
		TextView username;
	}
}
