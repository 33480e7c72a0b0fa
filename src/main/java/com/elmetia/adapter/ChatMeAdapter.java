/*
 * Binds one chat message to a row: the sender's avatar, a date line while the row is selected, and
 * then a text bubble (type 1), an image (type 2), a link card (type 10) or an unsupported-type
 * notice for any other type. Within each known type, the message status drives the sending
 * progress views and the resend button. Holder listeners dispatch numbered actions with the
 * message. handleEvent copies updates into the message model, flips the selected flag, or rebinds
 * a view tagged with its holder. bindImageSize fits images to a 160 dp box.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.MediaImage;
import com.elmetia.chat.MediaLink;
import com.elmetia.image.ImageLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.graphics.AvatarBitmaps;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.io.File;

@SuppressLint("NewApi")
public class ChatMeAdapter extends SelectableItemAdapter {
	public AnimationDrawable animation;
	public boolean avatarVisible = true; 
	public boolean loaded = false;
	int unknownType = 11;

	@Override
	public Object createViewHolder(View cv) {
		return createHolder(cv);
	}

	/**
	 * isSelected seeds the inherited selected flag, which decides whether the date line is shown.
	 * The message object is later updated in place by handleEvent.
	 */
	public ChatMeAdapter(ItemActionListener listener, KTChatMessage msg,
			boolean isSelected) {
		this.layoutId = R.layout.lanvotec_adapter_item_chat_me;
		setActionListener(listener);
		this.selected = isSelected;
		this.data = msg;
		this.imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
	}

	/**
	 * Every child view is looked up once per row view. The image view must be a
	 * KTRoundRectImageView, because it is cast here to set a 5 dp corner radius.
	 */
	public ChatMeHolder createHolder(View convertView) {
		ChatMeHolder holder = new ChatMeHolder();
		holder.dateText = (TextView) convertView
				.findViewById(R.id.lanvotec_chat_me_msg_date);
		holder.messageText = (KTEmojiText) convertView
				.findViewById(R.id.lanvotec_chat_me_msg_text);
		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.imageMessage = (ImageView) convertView
				.findViewById(R.id.lanvotec_chat_me_msg_imageview);
		((KTRoundRectImageView) holder.imageMessage)
				.setRadius(SysUtils.dip2px(AppContext.getContext(), 5));

		holder.resendButton = (ImageView) convertView
				.findViewById(R.id.lanvotec_chat_me_msg_again);
		holder.imageLoadingBar = (LinearLayout) convertView
				.findViewById(R.id.lanvotec_chat_me_imageview_loading_bar);
		holder.sendingBar = (ProgressBar) convertView
				.findViewById(R.id.lanvotec_chat_me_msg_loading_bar);
		holder.imageLayout = (RelativeLayout) convertView
				.findViewById(R.id.lanvotec_chat_me_msg_imageview_layout);
		holder.textBox = (LinearLayout) convertView
				.findViewById(R.id.lanvotec_chat_me_msg_box_text);
		holder.tipText = (TextView) convertView
				.findViewById(R.id.lanvotec_chat_me_tip);
		holder.deeplinkTitle = (KTEmojiText) convertView
				.findViewById(R.id.lanvotec_chat_me_deeplink_title);
		holder.deeplinkContent = (KTEmojiText) convertView
				.findViewById(R.id.lanvotec_chat_me_deeplink_content);
		holder.deeplinkImage = (ImageView) convertView
				.findViewById(R.id.lanvotec_chat_me_deeplink_imageview);
		holder.deeplinkDisplay = (ImageView) convertView
				.findViewById(R.id.lanvotec_chat_me_deeplink_imageview_display);
		holder.deeplinkLayout = (RelativeLayout) convertView
				.findViewById(R.id.lanvotec_chat_me_deeplink_layout);
		// Text bubbles and link cards are capped at two thirds of the list width, for example 720
		// px when the list is 1080 px wide.
		int maxTextWidth = LayoutMetrics.listRect.width() * 2 / 3;
		holder.messageText.setMaxWidth(maxTextWidth);
		ViewGroup.LayoutParams lp1 = holder.deeplinkLayout.getLayoutParams();
		lp1.width = LayoutMetrics.listRect.width() * 2 / 3;
		holder.deeplinkLayout.setLayoutParams(lp1);

		return holder;
	}

	@Override
	public void bindListeners(Object holderObject) {
		final ChatMeHolder holder = (ChatMeHolder) holderObject;
		// Text and image bubbles get press feedback. Every long-clickable view shares the single
		// longClickListener field, which dispatches action 3.
		holder.textBox.setOnTouchListener(new PressFeedbackTouchListener());
		holder.imageLayout.setOnTouchListener(new PressFeedbackTouchListener());
		holder.imageMessage.setOnLongClickListener(longClickListener);
		holder.imageLayout.setOnLongClickListener(longClickListener);
		holder.textBox.setOnLongClickListener(longClickListener);

		holder.deeplinkLayout.setOnLongClickListener(longClickListener);
		// Resend dispatches action 7 and a tap on the link card dispatches action 9, both with the
		// message.
		holder.resendButton.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View view) {
				dispatchAction(7, data);
			}
		});
		
		holder.deeplinkLayout.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View view) {
				dispatchAction(9, data);
			}
		});
	}

	@Override
	public void bindData(Object holderObject, boolean scrolling) {
		final ChatMeHolder holder = (ChatMeHolder) holderObject;
		KTChatMessage msg = (KTChatMessage) data;
		// An empty sender avatar gives a null URL. Otherwise the URL is built with the avatar size
		// for both width and height.
		String avatarUrl = TextUtils.isEmpty(msg.sender.avatar()) ? null
				: ToastUtil.buildImageUrl(msg.sender.avatar(),
						CoreDefaults.avatarSize, CoreDefaults.avatarSize);

		holder.avatar.setVisibility(View.VISIBLE);
		holder.avatar.setImageBitmap(AvatarBitmaps.create(AppContext.getContext(),
				avatarUrl, true, false));

		// The date appears only for a selected row with a positive timestamp, so a time of 0 hides
		// it even when the row is selected.
		if (selected && msg.time > 0) {
			holder.dateText.setVisibility(View.VISIBLE);
			holder.dateText.setText(DateUtils.formatTime(AppContext.getContext(),
					msg.time, true));
		} else {
			holder.dateText.setVisibility(View.GONE);
		}

		if (msg.type == 1) {
			holder.tipText.setVisibility(View.GONE);
			holder.textBox.setVisibility(View.VISIBLE);
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setImageText(msg.mText);
			holder.imageLayout.setVisibility(View.GONE);
			holder.imageLoadingBar.setVisibility(View.GONE);

			holder.deeplinkLayout.setVisibility(View.GONE);
			// Statuses 2 and 4 hide the progress and resend views, 3 shows the sending bar, 5
			// shows the resend button, and any other status hides both.
			switch (msg.status) {
				case 2:
				case 4:
					holder.sendingBar.setVisibility(View.GONE);
					holder.resendButton.setVisibility(View.GONE);
					break;
				case 3:// sending
					// The sending bar is switched on only when it is not already visible, so
					// repeated binds while sending leave it alone.
					if (holder.sendingBar.getVisibility() != View.VISIBLE) {
						holder.sendingBar.setVisibility(View.VISIBLE);
					}
					holder.resendButton.setVisibility(View.GONE);
					break;
				case 5:// send failed
					holder.sendingBar.setVisibility(View.GONE);
					holder.imageLoadingBar.setVisibility(View.GONE);
					holder.resendButton.setVisibility(View.VISIBLE);
					break;
				default:
					holder.sendingBar.setVisibility(View.GONE);
					holder.resendButton.setVisibility(View.GONE);
					break;
			}

		} else if (msg.type == 2) {
			holder.tipText.setVisibility(View.GONE);
			holder.deeplinkLayout.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.textBox.setVisibility(View.GONE);
			holder.sendingBar.setVisibility(View.GONE);

			KTChatMessage tmp = (KTChatMessage) data;
			MediaImage media = (MediaImage) tmp.media;
			// A local file at mExtraPath takes priority over the remote media. It is loaded at 240
			// by 240, and bindImageSize reads the real dimensions from the file, so the zeros
			// passed here get replaced.
			if (!(TextUtils.isEmpty(tmp.mExtraPath))
					&& (new File(tmp.mExtraPath)).exists()) {
				imageLoader.loadSized(tmp.mExtraPath, 240, 240, holder.imageMessage,
						!scrolling);
				bindImageSize(holder, 0, 0);
			} else {
				// Without a local file, the stored media dimensions set the size, passed height
				// first as bindImageSize expects. An empty media URL is loaded as an empty path at
				// 240 by 240.
				if (tmp.media != null) {
					int width = media.width;
					bindImageSize(holder, media.height, width);
					if (!TextUtils.isEmpty(media.url)) {
						String url = ToastUtil.buildImageUrl(media.url,
								CoreDefaults.imageWidth, CoreDefaults.imageHeight);
						imageLoader.load(url, holder.imageMessage, !scrolling);
					} else {
						imageLoader.loadSized("", 240, 240, holder.imageMessage, !scrolling);
					}
				}
			}
			// The tap listener is set again on every bind, replacing the previous one, and
			// dispatches action 2.
			holder.imageMessage.setOnClickListener(new ClickListener() {
				@Override
				public void onSingleClick(View view) {
					dispatchAction(2, data);
				}
			});
			// For images, the sending state shows the overlay loading bar on the picture rather
			// than the sending bar, which was hidden above.
			switch (msg.status) {
				case 2:
				case 4:
					holder.imageLoadingBar.setVisibility(View.GONE);
					holder.resendButton.setVisibility(View.GONE);
					break;
				case 3:// sending
					holder.imageLoadingBar.setVisibility(View.VISIBLE);
					holder.resendButton.setVisibility(View.GONE);
					break;
				case 5:// send failed
					holder.sendingBar.setVisibility(View.GONE);
					holder.imageLoadingBar.setVisibility(View.GONE);
					holder.resendButton.setVisibility(View.VISIBLE);
					break;
				default:
					holder.imageLoadingBar.setVisibility(View.GONE);
					holder.resendButton.setVisibility(View.GONE);
					break;
			}
		} else if (msg.type == 10) {
			holder.tipText.setVisibility(View.GONE);
			holder.imageLoadingBar.setVisibility(View.GONE);
			holder.resendButton.setVisibility(View.GONE);
			holder.sendingBar.setVisibility(View.GONE);
			holder.textBox.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);

			holder.textBox.setVisibility(View.GONE);
			holder.messageText.setVisibility(View.GONE);

			holder.deeplinkLayout.setVisibility(View.VISIBLE);
			if (msg != null && msg.media != null) {
				MediaLink ml = (MediaLink) msg.media;
				// An empty title hides the title view, while the content text is always set.
				if (!TextUtils.isEmpty(ml.title)) {
					holder.deeplinkTitle.setVisibility(View.VISIBLE);
					holder.deeplinkTitle.setImageText(ml.title);
				} else {
					holder.deeplinkTitle.setVisibility(View.GONE);
				}

				holder.deeplinkContent.setImageText(ml.content);

				if (!TextUtils.isEmpty(ml.imageUrl)) {
					holder.deeplinkImage.setVisibility(View.VISIBLE);
					String url = ToastUtil.buildImageUrl(ml.imageUrl,
							CoreDefaults.imageWidth, CoreDefaults.imageHeight);
					imageLoader.load(url, holder.deeplinkImage, !scrolling);
				} else {
					// Without an image URL, the card image falls back to PageUtils.loadAvatar with
					// a null source.
					PageUtils.loadAvatar(null, imageLoader,
							holder.deeplinkImage, scrolling);
				}

				// The display indicator shows only for display mode 1.
				holder.deeplinkDisplay
						.setVisibility(ml.displayMode == 1 ? View.VISIBLE : View.GONE);
				switch (msg.status) {
					case 2:
					case 4:
						holder.sendingBar.setVisibility(View.GONE);
						holder.resendButton.setVisibility(View.GONE);
						break;
					case 3:// sending
						if (holder.sendingBar.getVisibility() != View.VISIBLE) {
							holder.sendingBar.setVisibility(View.VISIBLE);
						}
						holder.resendButton.setVisibility(View.GONE);
						break;
					case 5:// send failed
						holder.sendingBar.setVisibility(View.GONE);
						holder.imageLoadingBar.setVisibility(View.GONE);
						holder.resendButton.setVisibility(View.VISIBLE);
						break;
					default:
						holder.sendingBar.setVisibility(View.GONE);
						holder.resendButton.setVisibility(View.GONE);
						break;
				}
			}
		} else {
			// Unknown types show the notice in the text box and hide the image and link views.
			holder.textBox.setVisibility(View.VISIBLE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.deeplinkLayout.setVisibility(View.GONE);
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setText(AppContext.getContext().getString(
					R.string.kt_unsupported_chat_message_type));
			holder.sendingBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sizes the image view and its loading overlay to keep the aspect ratio. Height and width come
	 * in that order, and a local file's real bounds override them.
	 */
	public void bindImageSize(ChatMeHolder holder, int realHeight, int realWidth) {
		String imgpath = ((KTChatMessage) data).mExtraPath;
		if (data != null) {
			if (!TextUtils.isEmpty(imgpath)
					&& (new File(((KTChatMessage) data).mExtraPath)).exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decoding with inJustDecodeBounds reads only the image header, filling outWidth
				// and outHeight without allocating pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(((KTChatMessage) data).mExtraPath,
						opts);
				realHeight = opts.outHeight;
				realWidth = opts.outWidth;
			}

			// maxSize is 160 dp converted to pixels, while the checks below compare raw image
			// pixels against 160.
			int maxSize = SysUtils.dip2px(AppContext.getContext(), 160);
			FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) holder.imageMessage
					.getLayoutParams();
			// Wide images fill the box width. For example, 800 by 400 gets width maxSize and
			// height maxSize / 2.
			if (realWidth > realHeight) {
				if (realWidth > 160) {
					lp.width = maxSize;
					lp.height = (int) (maxSize / (realWidth / (float) realHeight));
					holder.imageMessage.setLayoutParams(lp);
					// The loading overlay receives the same params object, so it covers exactly
					// the image area.
					holder.imageLoadingBar.setLayoutParams(lp);
					return;
				}
			} else {
				// Tall images fill the box height. For example, 300 by 600 gets width maxSize / 2
				// and height maxSize.
				if (realWidth < realHeight) {
					if (realHeight > 160) {
						lp.width = (int) (maxSize / (realHeight / (float) realWidth));
						lp.height = maxSize;
						holder.imageMessage.setLayoutParams(lp);
						holder.imageLoadingBar.setLayoutParams(lp);
						return;
					}
				}
			}
			// Square images wider than 160 fill the whole box. Any image whose width and height
			// stay within the earlier limits is shown at its pixel size read as dp, so 100 by 50
			// becomes 100 dp by 50 dp.
			if (realWidth > 160) {
				lp.width = maxSize;
				lp.height = maxSize;
			} else {
				lp.width = SysUtils.dip2px(AppContext.getContext(), realWidth);
				lp.height = SysUtils.dip2px(AppContext.getContext(), realHeight);
			}

			holder.imageMessage.setLayoutParams(lp);
			holder.imageLoadingBar.setLayoutParams(lp);
		}
	}

	@Override
	public void release() {
		super.release();

	}

	@Override
	public void handleEvent(int eventCode, int errorCode, Object obj) {
		// The superclass handles the event first. After that, the message model and selection are
		// updated here, and only event 202 rebinds a view.
		super.handleEvent(eventCode, errorCode, obj);
		KTChatMessage me = (KTChatMessage) data;
		switch (eventCode) {
			// Event 0 copies the updated message into this row's own model, which the next bind
			// displays.
			case 0: {
				me.copyValues((KTChatMessage) obj);
			}

				break;

			// Event 1 also copies the message in. Error 403 or 810 then shows the not-in-group
			// toast, 805 shows the blocked-message toast, and any other code only updates the
			// model.
			case 1: {
				KTChatMessage msg = (KTChatMessage) obj;
				me.copyValues(msg);

				switch (errorCode) {
					case 403:
					case 810:
						ToastUtil.showToast(R.string.kt_not_in_group);
						break;
					case 805:
						ToastUtil.showToast(R.string.kt_tip_message_blocked);
						break;
					default:
						break;
				}
			}

				break;
			// Events 4 and 5 set and clear selection, which controls the date line on the next
			// bind.
			case 4:
				selected = true;
				break;
			case 5:
				selected = false;
				break;
			case 8: {
				final KTChatMessage msgProgress = (KTChatMessage) obj;
			}

				break;
			case 201:
				if (animation != null && animation.isRunning()) {
				}
				break;
			// Event 202 carries a row view. If its tag is this adapter's holder type, the row is
			// rebound at once with scrolling false.
			case 202: {
				View target = (View) obj;
				if (target != null && target.getTag() instanceof ChatMeHolder) {
					ChatMeHolder holder = (ChatMeHolder) target.getTag();
					if (holder != null) {
						bindData(holder, false);
					}
				}
			}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isViewHolder(Object holder) {
		return holder != null && holder instanceof ChatMeHolder;
	}

	static class ChatMeHolder {
		/** 时间文本 */
		TextView dateText;
		/** 消息文本 */
		KTEmojiText messageText;
		/** 发送者头像 */
		ImageView avatar;
		/** 图片消息 */
		ImageView imageMessage;
		/** 重新发送按钮 */
		ImageView resendButton;
		/** 图片消息加载状态 */
		LinearLayout imageLoadingBar;
		/** 消息发送状态栏 */
		ProgressBar sendingBar;
		/** 图片消息布局 */
		RelativeLayout imageLayout;
		/** 文本消息布局 */
		LinearLayout textBox;

		TextView tipText;
		KTEmojiText deeplinkTitle;
		KTEmojiText deeplinkContent;
		ImageView deeplinkImage;
		ImageView deeplinkDisplay;
		RelativeLayout deeplinkLayout;
	}

	/**
	 * Returning true consumes the long press, so a tap listener on the same view does not also
	 * fire.
	 */
	android.view.View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			dispatchAction(3, data);
			return true;
		}
	};
}
