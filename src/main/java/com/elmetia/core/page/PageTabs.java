/*
 * Adapter for a row of tab buttons built from TabItem entries. Each button gets an optional icon
 * from a resource id or a remote URL, a text label, an indicator image and a new-message badge.
 * TabItem adds the two flags that drive those last two views.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.List;

public class PageTabs extends BaseAdapter {

	public List<TabItem> tabs;

	public PageTabs(List<TabItem> tabs) {
		this.tabs = tabs;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Object getItem(int position) {
		return tabs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The cast needs AppContext.getContext() to return an Activity; any other context
			// throws ClassCastException.
			LayoutInflater inflater = ((Activity) AppContext.getContext())
					.getLayoutInflater();
			view = inflater.inflate(R.layout.lanvotec_topic_tab_button, null);
		}
		TabItem item = (TabItem) getItem(position);
		// The icon is set up only when the item has a positive resource id or a non-empty URL.
		if (item.iconResId > 0 || !TextUtils.isEmpty(item.iconUrl)) {
			ImageView iconView = (ImageView) view
					.findViewById(R.id.kt_item_icon);
			// The icon view starts as a ViewStub and is inflated the first time; on later binds of
			// the same row, findViewById returns the inflated image.
			if (iconView == null) {
				ViewStub stub = (ViewStub) view.findViewById(R.id.kt_stub);
				iconView = (ImageView) stub.inflate();
			}
			// A resource id wins over a URL when both are set.
			if (item.iconResId > 0) {
				iconView.setImageResource(item.iconResId);
			} else if (!TextUtils.isEmpty(item.iconUrl)) {
				ImageLoader l = new ImageLoader(iconView,
						BitmapCacheManager.getThumbnailCache());
				// Asks for a square thumbnail of CoreDefaults.imageSize on each side, loaded
				// through the thumbnail bitmap cache.
				String url = ToastUtil.buildImageUrl(
						item.iconUrl, CoreDefaults.imageSize,
						CoreDefaults.imageSize);
				l.load(url,
						iconView, true);
			}
		}
		ImageView imageView = (ImageView) view
				.findViewById(R.id.lanvotec_topic_imageview);
		ImageView newMessage = (ImageView) view.findViewById(R.id.kt_newmsg);
		// Both flags are applied on every bind, so a recycled row never keeps the previous item's
		// badges.
		imageView.setVisibility(item.showIndicator ? View.VISIBLE : View.GONE);
		newMessage.setVisibility(item.hasNewMessage ? View.VISIBLE : View.GONE);
		TextView nameView = (TextView) view
				.findViewById(R.id.lanvotec_topic_textview);
		nameView.setText(item.text);
		return view;
	}

	/**
	 * Tab model whose two flags are read by getView; TabPage.setTabNewMessage changes
	 * hasNewMessage and refreshes the view.
	 */
	public static class TabItem extends ItemModel {

		public boolean showIndicator;

		public boolean hasNewMessage;

		public TabItem(int id, String text, int iconResId) {
			super(id, text, iconResId);
		}

	}
}
