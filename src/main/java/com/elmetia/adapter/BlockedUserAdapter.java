/*
 * Renders one chat target as a list row showing its display name. The unblock button dispatches
 * action 1 and a tap anywhere on the row dispatches action 2, both with the target.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.sdk.R;

public class BlockedUserAdapter extends ListItem {

	@Override
	public Object createViewHolder(View cv) {
		return createHolder(cv);
	}

	/**
	 * The target is stored as data and read again by both bindData and the click listeners.
	 */
	public BlockedUserAdapter(ItemActionListener listener, KTChatTarget target) {
		this.layoutId = R.layout.lanvotec_adapter_item_chat_blocked_users;
		setActionListener(listener);
		this.data = target;
	}

	public BlockedUserHolder createHolder(View convertView) {
		BlockedUserHolder holder = new BlockedUserHolder();
		holder.title = (TextView) convertView.findViewById(R.id.kt_item_title);
		holder.unblockButton = (TextView) convertView
				.findViewById(R.id.lanvotec_chat_blocked_user_unblock);
		holder.root = convertView;
		return holder;
	}

	@Override
	public void bindData(Object holderObject, boolean scrolling) {
		BlockedUserHolder holder = (BlockedUserHolder) holderObject;
		// The name is only written when both the target and the holder are present. Otherwise the
		// row keeps whatever text it already had.
		if (data != null && holderObject != null) {
			KTChatTarget target = (KTChatTarget) data;
			holder.title.setText(target.displayName());
		}
	}

	@Override
	public void bindListeners(Object holderObject) {
		final BlockedUserHolder holder = (BlockedUserHolder) holderObject;

		holder.unblockButton.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View view) {
				dispatchAction(1, data);
			}
		});

		// The row's own listener is separate from the button's, so a tap on the button dispatches
		// only action 1.
		holder.root.setOnClickListener(new ClickListener() {

			@Override
			public void onSingleClick(View view) {
				dispatchAction(2, data);
			}
		});

	}

	static class BlockedUserHolder {
		TextView title;
		TextView unblockButton;
		View root;
	}
}
