/*
 * Hosts another ItemAdapter inside a GridView row. The adapter and the column count are fixed when
 * the row is built. bindData applies both on every bind, so a recycled row's grid is reset to this
 * item's adapter and width.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.GridView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;

public class EmojiGridAdapter extends ListItem {

	public ItemAdapter adapter;
	public int columns;

	public EmojiGridAdapter(ItemAdapter adapter, int columns) {
		layoutId = R.layout.lanvotec_input_gridview_layout;
		this.adapter = adapter;
		this.columns = columns;
	}

	@Override
	public Object createViewHolder(View view) {
		return findViews(view);
	}

	public EmojiGridViewHolder findViews(View convertView) {
		EmojiGridViewHolder holder = new EmojiGridViewHolder();
		holder.itemView = convertView;
		holder.gridView = (GridView) convertView.findViewById(R.id.lanvotec_tool_input_emoji_gv);
		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		EmojiGridViewHolder gridViewHolder = (EmojiGridViewHolder) holder;
		// The column count is set on every bind because a recycled holder may still carry another
		// row's grid settings.
		gridViewHolder.gridView.setNumColumns(columns);
		gridViewHolder.gridView.setAdapter(adapter);
	}

	static class EmojiGridViewHolder {
		View itemView;
		GridView gridView;
	}
}
