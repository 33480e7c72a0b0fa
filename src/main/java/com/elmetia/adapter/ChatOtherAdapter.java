/*
 * Shows one received chat message as a list row, choosing among a text bubble, an image, a
 * deeplink card or an unsupported-type notice by message.type. The constructor stores the message
 * as data, the selected flag, the layout and an image loader on the normal bitmap cache from
 * BitmapCacheManager. createViewHolder builds a holder of looked-up views once, bindListeners
 * attaches handlers that report numeric action codes, and bindData fills and hides views for the
 * current data. handleEvent lets outside code toggle the date line, swap the message or rebind a
 * given row view. The listeners read data when they fire, so they follow any swap.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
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
 * 接收信息
 */
public class ChatOtherAdapter extends SelectableItemAdapter {
    public AnimationDrawable animation;

    @Override
    public Object createViewHolder(View view) {
        // The returned holder is the object that bindListeners, bindData and isViewHolder later
        // receive and cast back to ChatOtherHolder.
        return buildHolder(view);
    }

    /**
     * selected decides whether bindData shows the date line. message becomes data, which every
     * listener and bindData cast to KTChatMessage, so a later swap through event 102 must also
     * pass a KTChatMessage.
     */
    public ChatOtherAdapter(final ItemActionListener listener, KTChatMessage message, boolean selected) {
        super();
        this.layoutId = R.layout.lanvotec_adapter_item_chat_other;
        setActionListener(listener);
        this.selected = selected;
        this.data = message;
        imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
    }

    //view holder
    static class ChatOtherHolder {
        /**
         * Views are found once in buildHolder and reused on every bind, so rebinding never repeats
         * the lookups.
         */
        TextView userNameText;
        KTEmojiText messageText;
        ImageView avatar;
        LinearLayout textBox;
        LinearLayout imageBox;
        ImageView messageImage;
        TextView dateText;

        /**
         * Deeplink card views, made visible only for type 10 messages.
         */
        RelativeLayout deeplinkLayout;
        KTEmojiText deeplinkTitle;
        KTEmojiText deeplinkContent;
        ImageView deeplinkImage;
        ImageView deeplinkImageDisplay;
    }

    public ChatOtherHolder buildHolder(View view) {
        // Looks up every child view of the inflated row. The image view must be declared as a
        // KTRoundRectImageView in the layout, because it is cast to that type to get 5dp rounded
        // corners.
        ChatOtherHolder holder = new ChatOtherHolder();
        holder.userNameText = (TextView) view.findViewById(R.id.lanvotec_chat_other_user_name_text);
        holder.messageText = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_other_msg_text);
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.messageImage = (ImageView) view.findViewById(R.id.lanvotec_chat_other_msg_imageview);
        ((KTRoundRectImageView) holder.messageImage).setRadius(SysUtils.dip2px(AppContext.getContext(), 5f));
        holder.textBox = (LinearLayout) view.findViewById(R.id.lanvotec_chat_other_msg_box_text);
        holder.imageBox = (LinearLayout) view.findViewById(R.id.lanvotec_chat_other_msg_box_imagview);
        holder.dateText = (TextView) view.findViewById(R.id.lanvotec_chat_other_msg_date);
        holder.deeplinkTitle = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_other_deeplink_title);
        holder.deeplinkContent = (KTEmojiText) view.findViewById(R.id.lanvotec_chat_other_deeplink_content);
        holder.deeplinkImage = (ImageView) view.findViewById(R.id.lanvotec_chat_other_deeplink_imageview);
        holder.deeplinkImageDisplay = (ImageView) view.findViewById(R.id.lanvotec_chat_other_deeplink_imageview_display);
        holder.deeplinkLayout = (RelativeLayout) view.findViewById(R.id.lanvotec_chat_other_deeplink_layout);
        // Text and deeplink card are both capped at two thirds of the list width using integer
        // math. A 1080px list gives 720px, and a 1000px list gives 666px.
        int emojiMaxWidth = LayoutMetrics.listRect.width() * 2 / 3;
        holder.messageText.setMaxWidth(emojiMaxWidth);
        // The changed width is written back with setLayoutParams so the layout applies it.
        ViewGroup.LayoutParams params = holder.deeplinkLayout.getLayoutParams();
        params.width = LayoutMetrics.listRect.width() * 2 / 3;
        holder.deeplinkLayout.setLayoutParams(params);
        return holder;
    }

    /**
     * Runs per holder, not per bind, so every handler here reads data at click time instead of
     * capturing one message. Long presses on the text box, image box, image and card all send 101
     * with the current data.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bindListeners(Object viewHolder) {
        ChatOtherHolder holder = (ChatOtherHolder) viewHolder;
        holder.textBox.setOnTouchListener(new PressFeedbackTouchListener());
        holder.imageBox.setOnLongClickListener(longClickListener);
        holder.textBox.setOnLongClickListener(longClickListener);
        holder.deeplinkLayout.setOnLongClickListener(longClickListener);
        holder.messageImage.setOnLongClickListener(longClickListener);
        // A tap on the deeplink card sends 105 with the whole message and leaves link handling to
        // the listener.
        holder.deeplinkLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                dispatchAction(105, data);
            }
        });
        // A tap on the avatar sends 106 with a new User that carries only the sender id as a
        // string. For example, mSenderId 42 becomes userId "42".
        holder.avatar.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                KTChatMessage message = (KTChatMessage) data;
                User user = new User();
                user.userId = String.valueOf(message.mSenderId);
                dispatchAction(106, user);
            }
        });
    }

    /**
     * One listener is shared by all long-press targets. Returning true marks the press as handled,
     * so the pressed view's click handler does not also fire.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            dispatchAction(101, data);
            return true;
        }
    };

    /**
     * Can run many times on the same recycled holder, so each type branch sets the visibility of
     * the text box, image box and card it uses. fromCache is passed to loadAvatar as is, but it is
     * inverted for imageLoader calls.
     */
    @Override
    public void bindData(Object viewHolder, boolean fromCache) {
        final ChatOtherHolder holder = (ChatOtherHolder) viewHolder;
        //设置聊天信息
        final KTChatMessage message = (KTChatMessage) data;

        //设置日期和时间
        if (selected && message.time > 0) {
            // The date appears only when the row is selected and time is positive. A zero or
            // negative time hides it even when the row is selected.
            holder.dateText.setVisibility(View.VISIBLE);

            holder.dateText.setText(DateUtils.formatTime(AppContext.getContext(), message.time, true));
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        //设置头像和用户名
        if (message.receiver instanceof User) {
            // Avatar and name are handled only when the receiver is a User. Otherwise this method
            // leaves those views as they were.
            User userX = MessageHelper.userCache.get(String.valueOf(message.mSenderId));
            // Prefers the sender's own avatar. When that is empty, it falls back to the cached
            // user's headUrl for the sender id, and to null when the cache has no entry.
            String avatarUrl = TextUtils.isEmpty(message.sender.avatar()) ? userX == null ? null : userX.headUrl : message.sender.avatar();

            PageUtils.loadAvatar(avatarUrl, imageLoader, holder.avatar, fromCache);
            holder.userNameText.setVisibility(View.GONE);
        }

        // Type 1 is text. A null mText is shown as an empty string, so setImageText is not handed
        // null here.
        if (message.type == 1) {
            holder.textBox.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setImageText(message.mText == null ? "" : message.mText);
            holder.imageBox.setVisibility(View.GONE);
            holder.deeplinkLayout.setVisibility(View.GONE);
        } else if (message.type == 2) {
            // Type 2 is an image. The view is sized from the media's stated width and height
            // before the bitmap is requested.
            holder.deeplinkLayout.setVisibility(View.GONE);
            holder.textBox.setVisibility(View.GONE);
            holder.messageImage.setVisibility(View.VISIBLE);
            if (null != ((KTChatMessage) data).media) {
                // media is cast to MediaImage without a type check, so type 2 messages must carry
                // image media.
                MediaImage image = (MediaImage) ((KTChatMessage) data).media;
                if (null != image) {
                    int h = image.height;
                    int w = image.width;
                    resizeImage(holder, w, h);

                    String imgUrl = image.url;
                    // The URL goes through buildImageUrl with the configured chat image width and
                    // height. The loader's last argument is the inverse of fromCache.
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
            // Set on every bind and capturing this bind's message. A tap sends 100 with the
            // message shown at bind time rather than reading data later.
            holder.messageImage.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dispatchAction(100, message);
                }

            });
        } else if (message.type == 10) {
            // Type 10 is a deeplink card. media must be a MediaLink, because it is cast without a
            // check.
            holder.deeplinkLayout.setVisibility(View.VISIBLE);
            holder.imageBox.setVisibility(View.GONE);
            holder.textBox.setVisibility(View.GONE);

            if (null != message && null != message.media) {
                MediaLink link = (MediaLink) message.media;
                // An empty title hides its view, so the card then shows content only.
                if (!TextUtils.isEmpty(link.title)) {
                    holder.deeplinkTitle.setVisibility(View.VISIBLE);
                    holder.deeplinkTitle.setImageText(link.title);
                } else {
                    holder.deeplinkTitle.setVisibility(View.GONE);
                }
                holder.deeplinkContent.setImageText(link.content);
                // With an image URL, the card loads a copy sized to the chat image dimensions.
                // Without one, loadAvatar is given a null URL for this view.
                if (!TextUtils.isEmpty(link.imageUrl)) {
                    holder.deeplinkImage.setVisibility(View.VISIBLE);
                    String iconURL = ToastUtil.buildImageUrl(link.imageUrl, CoreDefaults.chatImageWidth, CoreDefaults.chatImageHeight);
                    imageLoader.load(iconURL, holder.deeplinkImage, !fromCache);
                } else {
                    PageUtils.loadAvatar(null, imageLoader, holder.deeplinkImage, fromCache);
                }
                // displayMode 1 shows the extra overlay image, and any other value hides it.
                if (link.displayMode == 1)
                    holder.deeplinkImageDisplay.setVisibility(View.VISIBLE);
                else
                    holder.deeplinkImageDisplay.setVisibility(View.GONE);
            }
        } else {
            // Any other type shows a fixed unsupported-type string through setText rather than
            // setImageText.
            holder.textBox.setVisibility(View.VISIBLE);
            holder.imageBox.setVisibility(View.GONE);
            holder.deeplinkLayout.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(AppContext.getContext().getString(R.string.kt_unsupported_chat_message_type));
        }
    }

    /**
     * Scales the image slot so its longer side is at most 160dp while keeping the aspect ratio.
     * The media size is compared with 160 as a raw number, but the results are pixels from dip2px.
     * With maxlen 320px: 640x320 gives 320x160px, 100x400 gives 80x320px, 200x200 gives 320x320px,
     * and 100x80 gives 200x160px.
     */
    public void resizeImage(ChatOtherHolder holder, int width, int height) {
        int maxlen = SysUtils.dip2px(AppContext.getContext(), 160f);
        ViewGroup.LayoutParams params = holder.messageImage.getLayoutParams();
        if (width > height) {
            if (width > 160) {
                params.width = maxlen;
                // Float division keeps the ratio from truncating. A zero height makes the ratio
                // infinite, so the computed height is 0 instead of an exception.
                params.height = (int) (maxlen / ((float) width / height));
                holder.messageImage.setLayoutParams(params);
                return;
            }
        } else if (width < height) {
            if (height > 160) {
                // Mirrors the landscape case. A zero width likewise yields a width of 0.
                params.width = (int) (maxlen / ((float) height / width));
                params.height = maxlen;
                holder.messageImage.setLayoutParams(params);
                return;
            }
        }

        // Reached for square images and for images whose longer side is 160 or less. Only a square
        // larger than 160 is capped; smaller sizes are converted from dp as given.
        if (width > 160) {
            params.width = maxlen;
            params.height = maxlen;
        } else {
            params.width = SysUtils.dip2px(AppContext.getContext(), width);
            params.height = SysUtils.dip2px(AppContext.getContext(), height);
        }

        holder.messageImage.setLayoutParams(params);
    }

    //释放
    @Override
    public void release() {
        super.release();
    }

    /**
     * Runs the base handling first, then reacts to event ids. 4 and 5 only flip selected, so the
     * date line changes on the next bindData. 102 replaces data with objArg without a type check.
     * 202 rebinds the view passed in.
     */
    @Override
    public void handleEvent(int eventId, int intArg, Object objArg) {
        super.handleEvent(eventId, intArg, objArg);

        switch (eventId) {
            case 4:
                selected = true;
                break;
            case 5:
                selected = false;
                break;
            case 102:
                data = objArg;
                break;
            case 201:
                if (null != animation) {
                    if (animation.isRunning()) {

                    }
                }
                break;
            case 202: {
                View view = (View) objArg;
                if (null != view) {
                    // The view's tag must hold this adapter's holder, since a tag of another type
                    // fails the cast. A null view or tag skips the rebind, and fromCache false
                    // makes image loads pass true as their last argument.
                    ChatOtherHolder holder = (ChatOtherHolder) view.getTag();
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
        // True only for a ChatOtherHolder; a null tag gives false.
        return null != tag && tag instanceof ChatOtherHolder;
    }
}
