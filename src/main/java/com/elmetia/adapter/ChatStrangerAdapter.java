/*
 * Shows one chat message from a stranger as a list row with text, image, deeplink and
 * unsupported-type variants, plus an extra icon view beside the avatar. The constructor stores the
 * message, a showTime flag for the date line, the layout and an image loader on the normal bitmap
 * cache. buildHolder looks views up once, bindListeners attaches handlers that send action codes
 * between 500 and 509, and bindData picks the visible parts from message.type. The avatar comes
 * only from the user cache, and handleEvent reacts only to 202, a rebind of a given view.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.MediaImage;
import com.elmetia.chat.MediaLink;
import com.elmetia.chat.MessageHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.PressFeedbackTouchListener;

/**
 * stranger消息
 */
public class ChatStrangerAdapter extends ListItem {

    @Override
    public Object createViewHolder(View view) {
        // The holder returned here is what bindListeners, bindData and isViewHolder later receive
        // and cast back to ChatStrangerHolder.
        return buildHolder(view);
    }

    /**
     * show becomes showTime, which bindData reads for the date line. message becomes data, which
     * every handler casts to KTChatMessage.
     */
    public ChatStrangerAdapter(final ItemActionListener listener, KTChatMessage message, boolean show) {
        super();
        this.layoutId = R.layout.lanvotec_adapter_item_chat_stranger;
        setActionListener(listener);
        this.showTime = show;
        this.data = message;

        imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
    }

    //view holder
    static class ChatStrangerHolder {
        /**
         * rootLayout is a long-press target. All views are kept in the holder so rebinds skip the
         * lookups.
         */
        ViewGroup rootLayout;
        KTEmojiText messageText;
        ImageView avatar;
        /**
         * A separate icon whose tap reports the sender with its own action code.
         */
        ImageView iconView;
        LinearLayout textBox;
        LinearLayout imageBox;
        ImageView messageImage;
        TextView dateText;

        /**
         * Deeplink card views, shown only for type 10.
         */
        KTEmojiText deeplinkTitle;
        KTEmojiText deeplinkContent;
        ImageView deeplinkImage;
        ImageView deeplinkImageDisplay;
        RelativeLayout deeplinkLayout;
    }

    public ChatStrangerHolder buildHolder(View view) {
        // messageImage is cast to KTRoundRectImageView to get 5dp corners, so the layout must
        // declare that view type.
        ChatStrangerHolder holder = new ChatStrangerHolder();
        holder.messageText = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_stranger_msg_text);

        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.messageImage = (ImageView) view.findViewById(R.id.lanvotec_chat_stranger_msg_imageview);
        ((KTRoundRectImageView) holder.messageImage).setRadius(SysUtils.dip2px(AppContext.getContext(), 5f));

        holder.textBox = (LinearLayout) view.findViewById(R.id.lanvotec_chat_stranger_msg_box_text);
        holder.imageBox = (LinearLayout) view.findViewById(R.id.lanvotec_chat_stranger_msg_box_imagview);
        holder.dateText = (TextView) view.findViewById(R.id.lanvotec_chat_stranger_msg_date);
        holder.iconView = (ImageView) view.findViewById(R.id.lanvotec_chat_stranger_icon);
        holder.rootLayout = (ViewGroup) view.findViewById(R.id.lanvotec_chat_stranger_layout);

        holder.deeplinkTitle = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_stranger_deeplink_title);
        holder.deeplinkContent = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_stranger_deeplink_content);
        holder.deeplinkImage = (ImageView) view.findViewById(R.id.lanvotec_chat_stranger_deeplink_imageview);
        holder.deeplinkImageDisplay = (ImageView) view.findViewById(R.id.lanvotec_chat_stranger_deeplink_imageview_display);
        holder.deeplinkLayout = (RelativeLayout) view.findViewById(R.id.lanvotec_chat_stranger_deeplink_layout);
        // Text and card share a width cap of two thirds of the list, computed in integers. A 900px
        // list gives 600px, and a 1000px list gives 666px.
        int emojiMaxWidth = LayoutMetrics.listRect.width() * 2 / 3;
        holder.messageText.setMaxWidth(emojiMaxWidth);
        // The card width is written back into its layout params so the layout applies it.
        ViewGroup.LayoutParams params = holder.deeplinkLayout.getLayoutParams();
        params.width = LayoutMetrics.listRect.width() * 2 / 3;
        holder.deeplinkLayout.setLayoutParams(params);
        return holder;
    }

    /**
     * Called per holder, and each handler reads data when it fires. Taps on the icon and the
     * avatar both send a User holding only the sender id, with 505 and 506 respectively, so the
     * listener can tell them apart.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bindListeners(Object viewHolder) {
        ChatStrangerHolder holder = (ChatStrangerHolder) viewHolder;
        holder.textBox.setOnTouchListener(new PressFeedbackTouchListener());
        holder.iconView.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View view) {
                KTChatMessage message = (KTChatMessage) data;
                User user = new User();
                user.userId = String.valueOf(message.mSenderId);
                dispatchAction(505, user);
            }
        });
        holder.avatar.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View view) {
                KTChatMessage message = (KTChatMessage) data;
                User user = new User();
                user.userId = String.valueOf(message.mSenderId);
                dispatchAction(506, user);
            }
        });
        // Long presses on the whole row, image box, image and card all go through one listener
        // that sends 508.
        holder.rootLayout.setOnLongClickListener(longClickListener);
        holder.imageBox.setOnLongClickListener(longClickListener);
        holder.messageImage.setOnLongClickListener(longClickListener);
        holder.deeplinkLayout.setOnLongClickListener(longClickListener);
        // A tap on the deeplink card sends 509 with the current message.
        holder.deeplinkLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                dispatchAction(509, data);
            }
        });
        // This click is set again in bindData for image messages. Both versions send 500; this one
        // passes the current item.
        holder.messageImage.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                dispatchAction(500, data);
            }

        });
    }

    /**
     * Returns true so a long press is consumed and the pressed view's click does not follow.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            dispatchAction(508, data);
            return true;
        }
    };

    /**
     * Rebinds a possibly recycled holder. fromCache goes to loadAvatar unchanged but is inverted
     * for imageLoader calls.
     */
    @Override
    public void bindData(Object viewHolder, boolean fromCache) {
        final ChatStrangerHolder holder = (ChatStrangerHolder) viewHolder;
        //设置聊天信息
        final KTChatMessage message = (KTChatMessage) data;

        //设置日期和时间
        if (showTime && message.time > 0) {
            // Shown only when showTime is set and time is positive. A zero or negative time hides
            // the date.
            holder.dateText.setVisibility(View.VISIBLE);

            holder.dateText.setText(DateUtils.formatTime(AppContext.getContext(), message.time, true));
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        //设置头像
        String senderId = String.valueOf(message.mSenderId);
        // The sender's own avatar field is not consulted. The URL is the cached user's headUrl, or
        // null when the sender id is not in the cache.
        User userX = MessageHelper.userCache.get(senderId);
        String avatarUrl = userX == null ? null : userX.headUrl;
        PageUtils.loadAvatar(avatarUrl, imageLoader, holder.avatar, fromCache);
        // Type 1 is text, and a null mText becomes an empty string.
        if (message.type == 1) {
            holder.textBox.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.VISIBLE);

            holder.imageBox.setVisibility(View.GONE);
            holder.messageText.setImageText(message.mText == null ? "" : message.mText);
            holder.deeplinkLayout.setVisibility(View.GONE);
        } else if (message.type == 2) {
            // Type 2 is an image, and the slot is sized from the media dimensions before loading.
            // Only the visibility of its box is changed here, not that of messageImage.
            holder.deeplinkLayout.setVisibility(View.GONE);
            holder.textBox.setVisibility(View.GONE);
            if (null != ((KTChatMessage) data).media) {
                // The cast to MediaImage has no type check, so type 2 messages must carry image
                // media.
                MediaImage image = (MediaImage) ((KTChatMessage) data).media;
                if (null != image) {
                    int h = image.height;
                    int w = image.width;
                    resizeImage(holder, w, h);

                    String imgUrl = image.url;
                    // Loads a copy sized to the configured chat image width and height. The last
                    // argument is the inverse of fromCache.
                    if (!TextUtils.isEmpty(imgUrl)) {
                        imageLoader.load(ToastUtil.buildImageUrl(imgUrl,
                                CoreDefaults.chatImageWidth, CoreDefaults.chatImageHeight),
                                holder.messageImage,
                                !fromCache);
                    } else //display place holder.
                        imageLoader.loadSized("", 240, 240, holder.messageImage, !fromCache);
                }
            }
            holder.imageBox.setVisibility(View.VISIBLE);
            // Replaces the tap listener set in bindListeners with one that captured this bind's
            // message object.
            holder.messageImage.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dispatchAction(500, message);
                }

            });
        } else if (message.type == 10) {
            // Type 10 is a deeplink card, and media is cast to MediaLink without a check.
            holder.deeplinkLayout.setVisibility(View.VISIBLE);
            holder.textBox.setVisibility(View.GONE);
            holder.imageBox.setVisibility(View.GONE);

            if (null != message && null != message.media) {
                MediaLink link = (MediaLink) message.media;
                // An empty title hides the title view, leaving only the content text.
                if (!TextUtils.isEmpty(link.title)) {
                    holder.deeplinkTitle.setVisibility(View.VISIBLE);
                    holder.deeplinkTitle.setImageText(link.title);
                } else {
                    holder.deeplinkTitle.setVisibility(View.GONE);
                }
                holder.deeplinkContent.setImageText(link.content);
                // Without an image URL, the card image goes through loadAvatar with a null URL.
                if (!TextUtils.isEmpty(link.imageUrl)) {
                    holder.deeplinkImage.setVisibility(View.VISIBLE);
                    String iconURL = ToastUtil.buildImageUrl(link.imageUrl, CoreDefaults.chatImageWidth, CoreDefaults.chatImageHeight);
                    imageLoader.load(iconURL, holder.deeplinkImage, !fromCache);
                } else {
                    PageUtils.loadAvatar(null, imageLoader, holder.deeplinkImage, fromCache);
                }
                // Only displayMode 1 shows the overlay image; any other value hides it.
                if (link.displayMode == 1)
                    holder.deeplinkImageDisplay.setVisibility(View.VISIBLE);
                else
                    holder.deeplinkImageDisplay.setVisibility(View.GONE);
            }
        } else {
            // Other types show the unsupported-type text. The visibility of the text box, image
            // box and card stays as a previous bind left it.
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(AppContext.getContext().getString(R.string.kt_unsupported_chat_message_type));
        }
    }


    /**
     * Caps the image slot's longer side at 160dp while keeping the aspect ratio, comparing the raw
     * media size with 160. With maxlen 480px: 800x400 gives 480x240px, 300x600 gives 240x480px,
     * and 120x90 is converted as dp to 360x270px.
     */
    public void resizeImage(ChatStrangerHolder holder, int width, int height) {
        int maxlen = SysUtils.dip2px(AppContext.getContext(), 160f);
        ViewGroup.LayoutParams params = holder.messageImage.getLayoutParams();
        if (width > height) {
            if (width > 160) {
                params.width = maxlen;
                // The ratio is a float division. A zero height gives an infinite ratio and a
                // height of 0.
                params.height = (int) (maxlen / ((float) width / height));
                holder.messageImage.setLayoutParams(params);
                return;
            }
        } else if (width < height) {
            if (height > 160) {
                // The portrait case mirrors the landscape one. A zero width gives a width of 0.
                params.width = (int) (maxlen / ((float) height / width));
                params.height = maxlen;
                holder.messageImage.setLayoutParams(params);
                return;
            }
        }

        // Square images and images whose longer side is at most 160 end here. Only squares above
        // 160 are capped; the rest are converted from dp as given.
        if (width > 160) {
            params.width = maxlen;
            params.height = maxlen;
        } else {
            params.width = SysUtils.dip2px(AppContext.getContext(), width);
            params.height = SysUtils.dip2px(AppContext.getContext(), height);
        }

        holder.messageImage.setLayoutParams(params);
    }

    /**
     * Public, and read only in bindData, so a change takes effect on the next bind.
     */
    public boolean showTime;

    //释放
    @Override
    public void release() {
        super.release();
    }

    @Override
    public void handleEvent(int eventId, int intArg, Object objArg) {
        // The base handling runs first. The only event handled here is 202, which rebinds the row
        // view given in objArg with fromCache false.
        super.handleEvent(eventId, intArg, objArg);

        switch (eventId) {
            case 202: {
                View view = (View) objArg;
                if (null != view) {
                    // The view's tag must be this adapter's holder. A null view or tag skips the
                    // rebind.
                    ChatStrangerHolder holder = (ChatStrangerHolder) view.getTag();
                    if (null != holder) {
                        bindData(holder, false);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean isViewHolder(Object tag) {
        // True only for a ChatStrangerHolder; a null tag gives false.
        return null != tag && tag instanceof ChatStrangerHolder;
    }
}
