/*
 * List adapter that binds each ItemModel to a row inflated from the layout resource given to the
 * constructor, filling an icon and a text view when the layout has them. Row clicks are forwarded
 * to an optional AdapterView.OnItemClickListener.
 */
package com.elmetia.core.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

import java.util.List;

public class IconTextAdapter extends BaseAdapter {
	AdapterView.OnItemClickListener itemClickListener;
	int layoutRes;
	List<ItemModel> items;

	public IconTextAdapter(List<ItemModel> items, int layoutRes) {
		this.layoutRes = layoutRes;
		this.items = items;
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is; all its fields are rebound below.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(AppContext
					.getContext());
			view = inflater.inflate(layoutRes, null);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.kt_image);
		ItemModel item = items.get(position);
		// Both views are optional, so a layout without an icon or text id still binds.
		if (imageView != null) {
			imageView.setImageResource(item.iconResId);
		}
		TextView nameView = (TextView) view.findViewById(R.id.kt_text);
		if (nameView != null) {
			nameView.setText(item.text);
		}
		// The listener is read at bind time, so one set later only reaches rows bound after that.
		if (itemClickListener != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener gets a null parent and id 0; only the view and position carry
					// data.
					itemClickListener.onItemClick(null, v, position, 0L);
				}
			});
		}
		// Hidden items still count in getCount and take a row; they are collapsed with GONE.
		view.setVisibility(item.visible ? View.VISIBLE : View.GONE);
		return view;
	}
}
