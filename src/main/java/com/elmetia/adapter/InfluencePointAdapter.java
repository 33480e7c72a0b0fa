/*
 * Shows an Announcement as a read-only row, with its title and content in two TextViews.
 * bindListeners and handleEvent are left empty, and nothing here calls dispatchAction. The action
 * listener given to the constructor is stored but never triggered by this row.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.model.Announcement;
import com.elmetia.sdk.R;

public class InfluencePointAdapter extends ListItem {

	public InfluencePointAdapter(ItemActionListener actionListener, Announcement announcement) {
		layoutId = R.layout.lanvotec_adapter_item_about_influence_point;

		setActionListener(actionListener);
		this.data = announcement;
	}

	@Override
	public Object createViewHolder(View view) {
		return findViews(view);
	}

	public InfluencePointViewHolder findViews(View convertView) {
		InfluencePointViewHolder holder = new InfluencePointViewHolder();

		holder.title = (TextView) convertView.findViewById(R.id.kt_item_title);
		holder.content = (TextView) convertView.findViewById(R.id.kt_item_content);

		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		Announcement announcement = (Announcement) data;
		InfluencePointViewHolder influencePointHolder = (InfluencePointViewHolder) holder;

		// The casts above do not throw on null. This check stops a null announcement or a null
		// holder from being dereferenced, and leaves the views as they were in that case.
		if (data != null && holder != null) {
			influencePointHolder.title.setText(announcement.title);
			influencePointHolder.content.setText(announcement.content);
		}
	}

	@Override
	public void bindListeners(Object holder) {

	}

	@Override
	public void handleEvent(int eventType, int resultCode, Object result) {

	}

	@Override
	public boolean isViewHolder(Object currentHolder) {
		return currentHolder != null && currentHolder instanceof InfluencePointViewHolder;
	}

	static class InfluencePointViewHolder {
		TextView title;
		TextView content;
	}
}
