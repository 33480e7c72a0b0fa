/*
 * List row for a profile menu entry. It shows an icon and a title taken from resource IDs in its
 * ListItemData, an optional count after the title, and a new-message badge, and a tap dispatches
 * action 0 to the listener.
 */
package com.elmetia.userprofile.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.model.ListItemData;
import com.elmetia.sdk.R;

public class ProfileListItem extends ListItem {

	public int count;
	public boolean hasNewMsg;

	public ProfileListItem(ItemActionListener listener, ListItemData data) {
		layoutId = R.layout.lanvotec_adapter_item_userprofile;
		setActionListener(listener);
		this.data = data;
	}

	@Override
	public Object createViewHolder(View itemView) {
		return findViews(itemView);
	}

	public ViewHolder findViews(View itemView) {
		ViewHolder vh = new ViewHolder();
		vh.icon = (ImageView) itemView.findViewById(R.id.kt_item_icon);
		vh.title = (TextView) itemView.findViewById(R.id.kt_item_title);
		vh.newMsgBadge = (ImageView) itemView.findViewById(R.id.kt_newmsg);

		vh.root = itemView;

		return vh;
	}

	@Override
	public void bindData(Object viewHolder, boolean isFling) {
		ListItemData data = (ListItemData) this.data;

		ViewHolder vh = (ViewHolder) viewHolder;

		// extra1 is used as a drawable resource ID and extra2 as a string resource ID.
		vh.icon.setImageResource(data.extra1);

		String text = AppContext.getContext().getString(data.extra2);

		CharSequence textSequence = text;

		// A positive count is added after a space, so a count of 3 turns the title into the title
		// text followed by " 3". A count of zero or less shows the title alone.
		if(count > 0) {
			StringBuilder sb = new StringBuilder(text.length() + 6 );
			sb.append(text);
			sb.append(' ');
			sb.append(count);

			textSequence = sb;
		}

		vh.title.setText(textSequence);

		vh.newMsgBadge.setVisibility(hasNewMsg ? View.VISIBLE:View.GONE);

	}

	@Override
	public void bindListeners(Object viewHolder) {
		ViewHolder vh = (ViewHolder) viewHolder;

		vh.root.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				dispatchAction(0,data);
			}
		});
	}

	static class ViewHolder  {
		ImageView icon;
		TextView title;
		ImageView newMsgBadge;
		View root;
	}

	@Override
	public void handleEvent(int what, int argi, Object argo) {
		switch (what) {
			case 1:
				hasNewMsg = argi > 0;
		 		break;
			case 2:
				this.count = argi;
				break;
		}
	}
}
