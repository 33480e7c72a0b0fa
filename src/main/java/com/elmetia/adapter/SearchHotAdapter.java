/*
 * Shows one search-suggestion row whose look and tap action depend on type. Type 1 shows a search
 * icon, types 2 to 4 show a recent icon, and type 5 hides the icon and shows a UserRecord's
 * avatar. The text comes from a CharSequence, a ChatMessage summary or a UserRecord nickname.
 * inflateView inflates the view and tags it with its own holder, then binds data and listeners on
 * each call.
 */
package com.elmetia.adapter;

import android.view.LayoutInflater;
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
import com.elmetia.model.ChatMessage;
import com.elmetia.model.UserRecord;
import com.elmetia.sdk.R;

public class SearchHotAdapter extends ListItem {

	/**
	 * Used both to pick the look in bindData and as the action code sent on tap.
	 */
	public int type;
	
	public SearchHotAdapter(ItemActionListener actionListener, Object data, int type) {
		layoutId = R.layout.lanvotec_adapter_item_search_hot;
		setActionListener(actionListener);

		this.data = data;
		this.type = type;

		// only user entries show an avatar
		if (type == 5) {
			imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
		}
	}

	@Override
    public View inflateView(View convertView, boolean recycling) {
		// The first call inflates the layout and stores the holder in the view's tag. Later calls
		// reuse that tag, so a convertView tagged with any other holder type fails the cast.
		SearchHotViewHolder searchHotViewHolder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.lanvotec_adapter_item_search_hot, null);

			searchHotViewHolder = findViews(convertView);

			convertView.setTag(searchHotViewHolder);
		} else {
			searchHotViewHolder = (SearchHotViewHolder) convertView.getTag();
		}

		// Data and listeners are bound again on each call, whether the view is new or reused.
		bindData(searchHotViewHolder, recycling);
		bindListeners(searchHotViewHolder);

	    return convertView;
    }

	static class SearchHotViewHolder {
		View itemView;
		TextView content;
		ImageView icon;
		ImageView avatar;
	}
	
	public SearchHotViewHolder findViews(View convertView) {
		SearchHotViewHolder holder = new SearchHotViewHolder();

		holder.itemView = convertView;
		holder.content = (TextView) convertView.findViewById(R.id.kt_item_content);
		holder.icon = (ImageView) convertView.findViewById(R.id.kt_item_icon);
		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);

		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		SearchHotViewHolder searchHotViewHolder = (SearchHotViewHolder) holder;
		// Type 5 casts data to UserRecord, so it needs that data type. Types outside 1 to 5 leave
		// both image views as they were.
		switch (type) {
			case 1:
				searchHotViewHolder.avatar.setVisibility(View.GONE);
				searchHotViewHolder.icon.setImageResource(R.drawable.lanvotec_icon_search);
				break;
			case 2:
			case 3:
			case 4:
				searchHotViewHolder.avatar.setVisibility(View.GONE);
				searchHotViewHolder.icon.setImageResource(R.drawable.lanvotec_icon_recent);
				break;
			case 5:
				searchHotViewHolder.icon.setVisibility(View.GONE);
				searchHotViewHolder.avatar.setVisibility(View.VISIBLE);
				PageUtils.loadAvatar(((UserRecord) data).headUrl, imageLoader, searchHotViewHolder.avatar,
						recycling);
				break;
			default:
				break;
		}

		// Null data leaves the old text in place. Data of a type not listed below sets null, which
		// the TextView shows as empty.
		if (data != null) {
			CharSequence content = null;

			if (data instanceof CharSequence) {
				content = (CharSequence) data;
			} else if (data instanceof ChatMessage) {
				content = ((ChatMessage) data).getSummary();
			} else if (data instanceof UserRecord) {
				content = ((UserRecord) data).nickname;
			}

			searchHotViewHolder.content.setText(content);
		}
	}

	@Override
	public void bindListeners(Object holder) {
		SearchHotViewHolder searchHotViewHolder = (SearchHotViewHolder) holder;

		searchHotViewHolder.itemView.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View v) {
				// The row's type is sent as the action code, so a type-5 tap arrives as action 5.
				dispatchAction(type, data);
			}
		});
	}
}
