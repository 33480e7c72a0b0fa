/*
 * Shows one emoji cell, chosen by the id of the wrapped IdHolder. createViewHolder finds the
 * single ImageView, bindData fills it, and bindListeners wires a tap that sends that same IdHolder
 * to the action listener under code 1000. The ids "delete" and "dummy" are special cases: the
 * first shows the delete icon and the second leaves the cell blank. Any other id is loaded as an
 * emoji bitmap through EmojiUtil, using the stored context.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.model.IdHolder;
import com.elmetia.sdk.R;
import com.elmetia.support.EmojiUtil;

public class EmojiAdapter extends ListItem {

	/**
	 * Kept only so bindData can pass it to EmojiUtil.loadEmojiBitmap.
	 */
	public Context context;

	public EmojiAdapter(Context context, IdHolder item, ItemActionListener listener) {
		setActionListener(listener);
		layoutId = R.layout.lanvotec_chat_item_emoji;
		this.data = item;
		this.context = context;
	}

	@Override
	public Object createViewHolder(View view) {
		return findViews(view);
	}

	public EmojiViewHolder findViews(View convertView) {
		EmojiViewHolder holder = new EmojiViewHolder();
		holder.icon = (ImageView) convertView.findViewById(R.id.kt_item_iv_emoji);
		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		EmojiViewHolder emojiViewHolder = (EmojiViewHolder) holder;
		IdHolder emoji = (IdHolder) data;
		// The literal is on the left, so a null id matches neither special case and falls through
		// to the bitmap branch.
		if ("delete".equals(emoji.getId())) {
			emojiViewHolder.icon.setImageResource(R.drawable.lanvotec_emoji_del_icon);
		} else if ("dummy".equals(emoji.getId())) {
			// Clearing the drawable makes sure a reused holder does not keep the emoji from the
			// cell it showed before.
			emojiViewHolder.icon.setImageDrawable(null);
		} else {
			emojiViewHolder.icon.setImageBitmap(EmojiUtil.loadEmojiBitmap(context, emoji.getId()));
		}
	}

	@Override
	public void bindListeners(Object holder) {
		EmojiViewHolder emojiViewHolder = (EmojiViewHolder) holder;
		emojiViewHolder.icon.setOnClickListener(createClickListener());
	}

	public View.OnClickListener createClickListener() {
		return new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				dispatchAction(1000, data);
			}

			@Override
			public boolean allowsRapidClick() {
				return true;
			}

			@Override
			public long clickIntervalMs() {
				return 0L;
			}
		};
	}

	static class EmojiViewHolder {
		ImageView icon;
	}
}
