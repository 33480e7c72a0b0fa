/*
 * Shows a recent-conversation row built from either a Draft or a ChatMessage: summary text, a
 * nickname and an avatar. bindData picks the fields by the runtime type of data. bindListeners
 * gives the whole row and the avatar one shared ClickListener, which tells them apart by view
 * identity. A row tap sends action 1 with the data, an avatar tap sends action 2 with a User, and
 * a long press sends action 3.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.config.Identifiable;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.ChatMessage;
import com.elmetia.model.User;
import com.elmetia.social.action.TopicActions;
import com.elmetia.d.adapter.Draft;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;

public class RecentTopicItem extends ListItem {

	public RecentTopicItem(ItemActionListener itemActionListener, Identifiable data) {
		setActionListener(itemActionListener);

		this.data = data;

		layoutId = R.layout.kt_simple_topic;

		// This loader is tied to this item and is what PageUtils.loadAvatar uses in bindData.
		imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
	}

	@Override
	public Object createViewHolder(View convertView) {
		SimpleTopicViewHolder holder = new SimpleTopicViewHolder();
		holder.itemView = convertView;
		holder.content = (KTEmojiText) convertView.findViewById(R.id.kt_item_content);
		holder.nickname = (TextView) convertView.findViewById(R.id.kt_item_nickname);
		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);

		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		super.bindData(holder, recycling);
		// All three start as null, so data of any other type binds empty text and a null avatar
		// URL.
		String avatarUrl = null;
		String nickname = null;
		CharSequence display = null;
		if (data instanceof Draft) {
			Draft draft = (Draft) data;
			display = TopicActions.getDisplayText(draft, true);
			// A draft with no target keeps the nickname and avatar null, while its display text is
			// still shown.
			if (draft.getTarget() != null) {
				nickname = draft.getTarget().nickname;
				avatarUrl = draft.getTarget().headUrl;
			}
		} else if (data instanceof ChatMessage) {
			ChatMessage chatMessage = (ChatMessage) data;
			display = chatMessage.getSummary();
			nickname = chatMessage.creatorNickname;
			avatarUrl = chatMessage.creatorAvatar;
		}
		SimpleTopicViewHolder h = (SimpleTopicViewHolder) holder;
		h.content.setImageText(display);
		h.nickname.setText(nickname);
		PageUtils.loadAvatar(avatarUrl, imageLoader, h.avatar, recycling);
	}

	@Override
	public void bindListeners(Object holder) {
		super.bindListeners(holder);
		// Declared final so the anonymous listener can compare the clicked view with the holder's
		// views.
		final SimpleTopicViewHolder h = (SimpleTopicViewHolder) holder;

		ClickListener listener = new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (v == h.itemView) {
					dispatchAction(1, data);
				} else if (v == h.avatar) {
					// For a ChatMessage, only a bare User holding creatorUserId is built. For any
					// other data type, user stays null and action 2 is sent with null.
					User user = null;
					if (data instanceof Draft) {
						Draft draft = (Draft) data;
						user = draft.getTarget();
					} else if (data instanceof ChatMessage) {
						ChatMessage chatMessage = (ChatMessage) data;
						user = new User();
						user.userId = chatMessage.creatorUserId;
					}
					dispatchAction(2, user);
				}
			}
		};

		h.itemView.setOnClickListener(listener);
		h.avatar.setOnClickListener(listener);

		h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				dispatchAction(3, data);
				// Returning true consumes the long press, so the row's click listener does not
				// fire as well.
				return true;
			}
		});
	}

	static class SimpleTopicViewHolder {
		View itemView;
		KTEmojiText content;
		TextView nickname;
		ImageView avatar;
	}
}
