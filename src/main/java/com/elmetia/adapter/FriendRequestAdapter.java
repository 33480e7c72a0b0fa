/*
 * Shows one pending friend request: the requester's avatar and nickname, a fixed info line and an
 * agree button. The constructor builds an avatar loader on the thumbnail cache with the default
 * head placeholder. bindData reads everything from the request's nested user, so that user must be
 * non-null whenever data is set. bindListeners maps three gestures to action codes: agree sends 1
 * with the request, an avatar tap sends 3 with the requesting user, and a long press on the row
 * sends 4 with the request.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.FriendRequest;
import com.elmetia.sdk.R;

/**
 * 好友申请列表数据适配器
 * 
 * 
 */
public class FriendRequestAdapter extends ListItem {

	public FriendRequestAdapter(FriendRequest friendRequest, ItemActionListener listener) {
		layoutId = R.layout.lanvotec_adapter_item_friend_request;
		setActionListener(listener);
		this.data = friendRequest;

		imageLoader = new ImageLoader(this, BitmapCacheManager.getInstance().getThumbnailCache());
		imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
	}

	@Override
	public Object createViewHolder(View convertView) {
		return buildHolder(convertView);
	}

	public RequestViewHolder buildHolder(View convertView) {
		RequestViewHolder holder = new RequestViewHolder();

		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) convertView.findViewById(R.id.kt_item_title);
		holder.info = (TextView) convertView.findViewById(R.id.lanvotec_leaderboard_friend_info_content);
		holder.agreeButton = (TextView) convertView.findViewById(R.id.lanvotec_friends_repuest_agree);
		// The agree button is forced visible when the holder is built, so every view made here
		// shows it.
		holder.agreeButton.setVisibility(View.VISIBLE);
		holder.root = convertView;

		return holder;
	}

	@Override
	public void bindData(Object holderObj, boolean loading) {
		RequestViewHolder holder = (RequestViewHolder) holderObj;

		if (data != null && holder != null) {
			PageUtils.loadAvatar(((FriendRequest) data).user.headUrl, imageLoader, holder.avatar, loading);
			holder.title.setText(((FriendRequest) data).user.nickname);
			// The info line always shows the same string resource, not text from the request.
			holder.info.setText(R.string.kt_friend_requst_placeholder);
			AppContext.getContext();
		}
	}

	@Override
	public void bindListeners(Object holderObj) {
		RequestViewHolder holder = (RequestViewHolder) holderObj;

		holder.agreeButton.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View v) {
				dispatchAction(1, data);
			}
		});

		holder.avatar.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View v) {
				dispatchAction(3, ((FriendRequest) data).user);
			}
		});

		holder.root.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				dispatchAction(4, data);
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
	}

	static class RequestViewHolder {
		ImageView avatar;

		TextView title;

		TextView info;

		TextView agreeButton;

		View root;
	}
}
