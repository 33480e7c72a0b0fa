/*
 * Binds a User who liked something into a row with avatar, nickname, the time of the like and a
 * one-line preview of the liked item. The preview is built in a StringBuilder: a label for the
 * original topic or original reply comes first, then the first available piece of content, or a
 * fallback tag. Clicks only dispatch codes, with the User as payload: the avatar sends 1 and the
 * whole row sends 2. The constructor stores sourceId and showDivider along with a thumbnail-cache
 * avatar loader.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.support.DateUtils;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;

public class LikerAdapter extends ListItem {
    public boolean showDivider;
    public long sourceId;

    public LikerAdapter(User data, ItemActionListener actionListener, long sourceId, boolean showDivider) {
        this.layoutId = R.layout.lanvotec_adapter_item_liker;
        this.sourceId = sourceId;
        this.showDivider = showDivider;
        this.setActionListener(actionListener);
        this.data = data;
        // The return value is discarded; the call runs only for its side effects, before the
        // static cache lookup.
        BitmapCacheManager.getInstance();
        BitmapCache cache = BitmapCacheManager.getThumbnailCache();
        this.imageLoader = new ImageLoader(this, cache);
        this.imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    static class LikerViewHolder {
        View itemView;
        ImageView avatarView;
        TextView nicknameView;
        TextView timeView;
        KTEmojiText contentView;
    }

    public LikerViewHolder createHolder(View view) {
        LikerViewHolder holder = new LikerViewHolder();
        holder.itemView = view;
        Context ctx = AppContext.getContext();
        holder.avatarView = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.nicknameView = (TextView) view.findViewById(R.id.kt_item_nickname);
        holder.timeView = (TextView) view.findViewById(R.id.kt_item_time);
        holder.contentView = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        return holder;
    }

    @Override
    public void bindData(Object view, boolean fling) {
        LikerViewHolder holder = (LikerViewHolder) view;
        User user = (User) data;
        // data and user are the same object, so this check also protects every user dereference
        // below.
        if (data != null) {
            Context ctx = AppContext.getContext();
            holder.nicknameView.setText(user.nickname);

            // The builder collects the label plus the preview, and setImageText receives the
            // builder itself.
            StringBuilder sb = new StringBuilder();
            // Visibility is reset on every bind because the default branch hides the preview, and
            // a recycled row would otherwise stay hidden.
            holder.contentView.setVisibility(View.VISIBLE);
            // A missing likeContent or an empty type skips the switch and shows the
            // removed-content message. The isEmpty check also keeps a null string out of the
            // string switch, which would throw.
            if (user.likeContent != null && !TextUtils.isEmpty(user.likeContent.type)) {

                switch (user.likeContent.type) {
                    case "topic":
                        sb.append(AppContext.getContext().getString(R.string.kt_original_topic));
                        // The topic preview falls back in order: trimmed title, then content, then
                        // an image tag if there are any images, then a video tag
                        // if video is enabled, and otherwise the removed text.
                        if (!TextUtils.isEmpty(user.likeContent.topic.title)
                                && !TextUtils.isEmpty(user.likeContent.topic.title.trim())) {

                            // Because the title is trimmed before it is tested, a title such as "
                            // " fails the check and falls through to the content branch.
                            sb.append(" " + user.likeContent.topic.title.trim());
                            holder.contentView.setImageText(sb);
                        } else if (!TextUtils.isEmpty(user.likeContent.topic.content)) {
                            sb.append(" " + user.likeContent.topic.content);
                            holder.contentView.setImageText(sb);
                        } else if (!TextUtils.isEmpty(user.likeContent.topic.content) || (user.likeContent.topic.images != null && user.likeContent.topic.images.size() > 0)) {

                            // Content is already known to be empty at this point, so only a
                            // non-empty image list selects this branch.
                            sb.append(" ["+AppContext.getContext().getString(R.string.kt_tip_chattype_image)+"]");
                            holder.contentView.setImageText(sb);
                        } else if (user.likeContent.topic.video != null && ConfigManager.isEnabled()) {

                            sb.append(" ["+AppContext.getContext().getString(R.string.kt_video)+"]");
                            holder.contentView.setImageText(sb);
                        } else {

                            sb.append(" "+AppContext.getContext().getString(R.string.kt_content_already_removed));
                            holder.contentView.setImageText(sb);
                        }

                        break;
                    case "reply":
                        // A reply preview falls back in order: the reply's content, then an image
                        // tag when the reply has images, then the removed-content message.
                        sb.append(AppContext.getContext().getString(R.string.kt_original_reply));
                        if (!TextUtils.isEmpty(user.likeContent.reply.content)) {
                            sb.append(" " + user.likeContent.reply.content);
                            holder.contentView.setImageText(sb);
                        } else if (user.likeContent.reply.images != null && user.likeContent.reply.images.size() > 0) {
                            sb.append(" ["+AppContext.getContext().getString(R.string.kt_tip_chattype_image)+"]");
                            holder.contentView.setImageText(sb);
                        } else {
                            sb.append(" "+AppContext.getContext().getString(R.string.kt_content_already_removed));
                            holder.contentView.setImageText(sb);
                        }
                        break;
                    default:
                        // Any type other than "topic" or "reply" hides the preview entirely.
                        holder.contentView.setVisibility(View.GONE);
                        break;
                }
            } else {
                holder.contentView.setImageText(AppContext.getContext().getString(R.string.kt_content_already_removed));
            }

            if (LoginManager.isLoggedIn()) {

            }

            // lastLikeTime is passed as is, unlike the seconds-to-milliseconds scaling used for reply
            // times elsewhere.
            holder.timeView.setText(DateUtils.formatTime(ctx, user.lastLikeTime, false) + "");

            // The avatar is loaded last, after all the text is set, and the fling flag is passed
            // through to PageUtils.loadAvatar.
            PageUtils.loadAvatar(user.headUrl, imageLoader, holder.avatarView, fling);
        }
    }

    @Override
    public void bindListeners(Object view) {
        LikerViewHolder holder = (LikerViewHolder) view;
        // The whole row uses the cached listener that sends code 2, while the avatar gets a fresh
        // listener that sends code 1.
        holder.itemView.setOnClickListener(getItemClickListener());
        holder.avatarView.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                dispatchAction(1, data);
            }
        });
    }

    public View.OnClickListener itemClickListener;

    /**
     * The listener is created lazily, once per adapter, and reads data only when a click happens.
     */
    public View.OnClickListener getItemClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dispatchAction(2, data);
                }
            };
        }
        return itemClickListener;
    }
}
