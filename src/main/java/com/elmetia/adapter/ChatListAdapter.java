package com.elmetia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.image.ImageLoader;
import com.elmetia.chat.ConversationRef;
import com.elmetia.chat.MediaLink;
import com.elmetia.chat.MessageHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.widget.KTEmojiText;

public class ChatListAdapter extends ListItem {
	/**
	 * Built once when the class loads and shared by every row; AppContext must already be set up
	 * at that point.
	 */
	public static Bitmap defaultAvatar = BitmapUtil
			.createCircleBitmap(BitmapFactory.decodeResource(AppContext.getContext()
					.getResources(), R.drawable.lanvotec_default_icon_head));

	public ChatListAdapter(ItemActionListener listener, Object... params) {
		this.layoutId = R.layout.lanvotec_adapter_item_chat_list_normal;
		setActionListener(listener);
		data = params[0];
		// This cast makes the constructor fail early if params[0] is not a ConversationRef; the
		// local is unused.
		ConversationRef con = (ConversationRef) data;
		if (imageLoader == null) {
			BitmapCacheManager.getInstance();
			BitmapCache cache = BitmapCacheManager.getNormalCache();
			imageLoader = new ImageLoader(this, cache);
		}
	}

	@Override
	public Object createViewHolder(View cv) {
		return createHolder(cv);
	}

	public ChatListHolder createHolder(View convertView) {
		ChatListHolder holder = new ChatListHolder();

		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);

		holder.unreadCount = (TextView) convertView
				.findViewById(R.id.lanvotec_chat_list_unread_count);
		holder.nickname = (TextView) convertView
				.findViewById(R.id.lanvotec_chat_list_nickname);
		holder.lastMessage = (KTEmojiText) convertView
				.findViewById(R.id.lanvotec_chat_list_last_msg);
		holder.lastTime = (TextView) convertView
				.findViewById(R.id.lanvotec_chat_list_last_time);
		holder.layout = (RelativeLayout) convertView
				.findViewById(R.id.lanvotec_chat_list_layout);
		holder.sendFailed = (ImageView) convertView
				.findViewById(R.id.lanvotec_chat_list_msg_send_failed);
		return holder;

	}

	@Override
	public void bindData(Object holderObject, boolean scrolling) {
		ChatListHolder holder = (ChatListHolder) holderObject;
		if (data != null && holder != null) {
			ConversationRef conv = (ConversationRef) this.data;
			// The name and avatar come only from the user cache; on a cache miss both views keep
			// whatever a recycled row last showed.
			User user = MessageHelper.userCache.get(conv.conversationId);
			if (user != null) {
				PageUtils.loadAvatar(user.headUrl, imageLoader, holder.avatar,
						scrolling);
				holder.nickname.setText(user.nickname);
			}
			bindLastMessage(holder);
			bindUnreadCount(holder);
		}
	}

	public void bindUnreadCount(ChatListHolder holder) {
		ConversationRef conv = (ConversationRef) this.data;
		// Counts above 99 are shown as "99+" on a 24dp-wide badge, 1 to 99 on a 16dp badge, and 0
		// or less hides it.
		if (conv.unreadCount > 0) {
			ViewGroup.LayoutParams lp = holder.unreadCount
					.getLayoutParams();
			if (conv.unreadCount > 99) {
				holder.unreadCount.setVisibility(View.VISIBLE);
				holder.unreadCount
						.setBackgroundResource(R.drawable.lanvotec_chat_unread_more_bg);

				lp.width = SysUtils.dip2px(AppContext.getContext(), 24);
				holder.unreadCount.setLayoutParams(lp);
				holder.unreadCount.setText(String.valueOf("99+"));
			} else {
				holder.unreadCount.setVisibility(View.VISIBLE);

				lp.width = SysUtils.dip2px(AppContext.getContext(), 16);
				holder.unreadCount.setLayoutParams(lp);

				holder.unreadCount
						.setBackgroundResource(R.drawable.lanvotec_new_msg);
				holder.unreadCount.setText(String.valueOf(conv.unreadCount));
			}
		} else {
			holder.unreadCount.setVisibility(View.GONE);
		}
	}

	public void bindLastMessage(ChatListHolder holder) {
		ConversationRef conv = (ConversationRef) this.data;
		// A time of zero or less clears the label instead of formatting an epoch date.
		if (conv.lastTime <= 0) {
			holder.lastTime.setText(null);
		} else {
			holder.lastTime.setText(DateUtils.formatTime(AppContext.getContext(),
					conv.lastTime, true));
		}

		// Only status 5 shows the failed marker.
		switch (conv.sendStatus) {
			case 5:// send failed
				holder.sendFailed.setVisibility(View.VISIBLE);
				break;
			default:
				holder.sendFailed.setVisibility(View.GONE);
				break;
		}

		// Other message types leave the previous text in place, and so does a null media link.
		switch (conv.lastMessageType) {
			case 1:// text
				holder.lastMessage.setImageText(conv.lastMessageText);
				break;
			case 2:// image
				holder.lastMessage.setText("["
						+ AppContext.getContext().getString(R.string.kt_tip_chattype_image)
						+ "]");
				break;
			case 10:// media link
				MediaLink ml = (MediaLink) conv.lastMessageMedia;
				if (ml != null) {
					// An empty title falls back to the link content.
					if (!TextUtils.isEmpty(ml.title)) {
						holder.lastMessage.setImageText(ml.title);
					} else {
						holder.lastMessage.setImageText(ml.content);
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * A tap sends action 2 and a long press sends action 3; returning true stops the tap from also
	 * firing.
	 */
	@Override
	public void bindListeners(Object holderObject) {
		ChatListHolder holder = (ChatListHolder) holderObject;
		holder.layout.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View view) {
				dispatchAction(2, data);
			}
		});

		holder.layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				dispatchAction(3, data);
				return true;
			}
		});
	}

	/**
	 * Event 2 passes the row view and rebinds only the last message and unread count, reading the
	 * holder from the view's tag.
	 */
	@Override
	public void handleEvent(int eventCode, int errorCode, Object obj) {
		switch (eventCode) {
			case 2:
				View view = (View) obj;
				if (view != null) {
					ChatListHolder holder = (ChatListHolder) view.getTag();
					if (holder != null) {
						bindLastMessage(holder);
						bindUnreadCount(holder);
					}
				}
				break;
			default:
				break;
		}
		super.handleEvent(eventCode, errorCode, obj);
	}

	static class ChatListHolder {
		ImageView avatar;
		TextView unreadCount;
		TextView nickname;
		KTEmojiText lastMessage;
		TextView lastTime;
		RelativeLayout layout;
		ImageView sendFailed;
	}
}
