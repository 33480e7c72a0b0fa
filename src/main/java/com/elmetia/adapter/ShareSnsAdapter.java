/*
 * Shows one icon cell for a PluginInfo's SNS plugin. bindData asks KTSNS for the plugin's "medium"
 * localized icon by plugin name. A tap enqueues a "kt.snslogin.request" Notification carrying that
 * same name. Taps therefore go through NotificationCenter, not an item action listener.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.model.PluginInfo;
import com.elmetia.sdk.R;

public class ShareSnsAdapter extends ListItem {

	public ShareSnsAdapter(PluginInfo info) {
		this.data = info;
		layoutId = R.layout.lanvotec_shareto_sns_item;
	}

	@Override
	public Object createViewHolder(View view) {
		return findViews(view);
	}

	public ShareSnsViewHolder findViews(View convertView) {
		ShareSnsViewHolder holder = new ShareSnsViewHolder();
		holder.icon = (ImageView) convertView.findViewById(R.id.lanvotec_shareto_sns_item_icon);
		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		Context context = AppContext.getContext();
		// Uses the application context from AppContext, both to resolve the plugin name and to
		// load the icon.
		Drawable drawable = KTSNS.localizedIcon(context, ((PluginInfo) data).plugin.getName(context), "medium", null);
		((ShareSnsViewHolder) holder).icon.setImageDrawable(drawable);
	}

	@Override
	public void bindListeners(Object holder) {
		((ShareSnsViewHolder) holder).icon.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View v) {
				Notification notification = new Notification("kt.snslogin.request");
				// The name is looked up again at click time and is not taken from bindData.
				notification.obj = ((PluginInfo) data).plugin.getName(AppContext.getContext());
				NotificationCenter.enqueueNotification(notification);
			}
		});
	}

	public static class ShareSnsViewHolder {
		ImageView icon;
	}
}
