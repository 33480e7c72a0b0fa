/*
 * Shows one entry of a user's topic activity as a list row, with the data cast to Draft and the
 * layout chosen by type. The constructor creates loaders for the image grid, for the avatar (with
 * a default head placeholder) and, when allowed, for video. createHolder looks up the views and
 * fixes visibility and line limits by type once per holder. bindData then fills in the avatar,
 * name, time, heading, action label, content, video card, image grid and, for replies, the
 * referenced item from copy(). bindListeners maps taps on the row, the reference and the avatar to
 * dispatchAction codes 1, 2 and 3.
 */
package com.elmetia.d.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicActions;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.video.ui.VideoSignatureState;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.List;

@SuppressLint("ResourceAsColor")
public class UserTopicAdapter extends ListItem {

    // 1 and 4 show a created topic, 2 and 3 a reply with its reference
    public int type;
    /**
     * Loader that bindData passes to bindImageGrid, sized to LayoutMetrics.replyWidth and built
     * with no cache.
     */
    public ImageLoader taskAdapter;
    public ImageLoader videoImageLoader;
    public ImageLoader avatarLoader;

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    public UserTopicAdapter(ItemActionListener listener,
                            Draft data,
                            int type) {
        this.layoutId = R.layout.lanvotec_adapter_usertopic;
        this.setActionListener(listener);
        this.data = data;
        this.type = type;

        this.taskAdapter = new ImageLoaderWithPlaceholder(this, null, LayoutMetrics.replyWidth);
        taskAdapter.setPlaceholderResId(-1);

        // getInstance is called and its result discarded before getNormalCache; the avatar and
        // video loaders both use this normal cache.
        BitmapCacheManager.getInstance();
        BitmapCache cache = BitmapCacheManager.getNormalCache();
        this.avatarLoader = new ImageLoader(this, cache);
        this.avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

        // The video loader exists only when the config flag is on and the draft has video info at
        // construction; otherwise getLoaders returns a null in its second slot.
        if (ConfigManager.isEnabled()){
            if (((Draft) this.data).getVideoInfo() != null) {
                BitmapCacheManager.getInstance();
                cache = BitmapCacheManager.getNormalCache();
                this.videoImageLoader = new ImageLoader(this, cache);
            }
        }
    }

    @Override
    public View inflateView(View view, boolean reuse) {
        view = super.inflateView(view, reuse);
        this.bound = true;
        return view;
    }

    public UserTopicHolder createHolder(View view) {
        UserTopicHolder holder = new UserTopicHolder();
        holder.root = view;

        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView) view.findViewById(R.id.kt_item_title);
        holder.time = (TextView) view.findViewById(R.id.kt_item_time);
        holder.action = (TextView) view.findViewById(R.id.kt_action);
        holder.heading = (KTEmojiText) view.findViewById(R.id.kt_item_heading);
        holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        // Types 2 and 3 clip the content to one line when the holder is built; bindData later sets
        // two lines for every type but 3.
        if(type == 3 || type == 2){
            holder.content.setMaxLines(1);
        }
        holder.image = (ImageView) view.findViewById(R.id.kt_item_image);
        holder.images = (KTNoScrollGridView) view.findViewById(R.id.kt_item_images);
        holder.reference = (KTEmojiText) view.findViewById(R.id.kt_reference);
        // The reference line is shown only for reply types, with one line for type 3 and two for
        // type 2.
        if(type == 3 || type == 2){
            holder.reference.setVisibility(View.VISIBLE);
            holder.reference.setMaxLines(type == 3 ? 1 : 2);
        }else{
            holder.reference.setVisibility(View.GONE);
        }
        holder.video = view.findViewById(R.id.kt_video);
        // For type 1 with the flag on, the video container starts visible and bindData then sets
        // it per item. With the flag off it stays hidden, because bindData only touches it when
        // the flag is on.
        holder.video.setVisibility((type == 1) && ConfigManager.isEnabled()?
                View.VISIBLE : View.GONE);
        holder.placeholder = view.findViewById(R.id.kt_placeholder);
        // Only type 4 shows the placeholder view.
        holder.placeholder.setVisibility(type != 4? View.GONE : View.VISIBLE);

        return holder;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void bindData(Object h, boolean reload) {
        UserTopicHolder holder = (UserTopicHolder) h;
        Draft item = (Draft) this.data;
        Context context = AppContext.getContext();

        // A null data also makes item null, so this check covers both before any field is read.
        if (this.data == null || holder == null) {
            return;
        }

        // Deleted items pass a null URL to loadAvatar, show "..." as the name and leave the time
        // empty.
        PageUtils.loadAvatar(item.isDeleted()? null:item.getTarget().headUrl, this.avatarLoader, holder.avatar, reload);

        holder.title.setText(item.isDeleted() ? "..." : item.getTarget().nickname);
        // The create time is scaled from seconds to milliseconds, so 90 becomes 90000.
        holder.time.setText(item.isDeleted() ? "" : String.valueOf(DateUtils.formatTime(context, (item).getCreateTime() * 1000L, false)));
        if (!TextUtils.isEmpty(item.getTitle())) {
            holder.heading.setVisibility(View.VISIBLE);
            holder.heading.setMaxLines(1);
            holder.heading.setImageText(item.getTitle().trim());
        } else {
            holder.heading.setVisibility(View.GONE);
        }

        String actionText = null;

        // Type 2 formats the reply label with the nickname of copy()'s target. When copy() is
        // null, or the type is unknown, actionText stays null and setText(null) clears the label.
        switch (type) {
            case 1:
            case 4:
                actionText = AppContext.getContext().getString(R.string.kt_updates_created_topic);
                break;
            case 2:
                if (this.data != null && item.copy() != null) {
                    actionText = ToastUtil.format(AppContext.getContext().getString(R.string.kt_reply_to), new Object[]{item.copy().getTarget().nickname});
                }
                break;
            case 3:
                actionText = AppContext.getContext().getString(R.string.kt_updates_replied_topic);
                break;
            default:
                break;
        }

        holder.action.setText(actionText);

        // A deleted item shows the removed-content text and leaves the content's visibility as it
        // was.
        if(item.isDeleted()){
            holder.content.setImageText(AppContext.getContext().getResources().getString(R.string.kt_content_already_removed));
        }else {
            holder.content.setVisibility(View.VISIBLE);
            List<String> imagePaths = item.getImagePaths();
            if(type == 3) {
                // Type 3 shows no heading; with no text content it shows "[image]" only when there
                // are images and no video, else content is left empty.
                holder.heading.setVisibility(View.GONE);
                if (TextUtils.isEmpty(item.getContent())) {
                    if (imagePaths != null && !imagePaths.isEmpty() && item.getVideoInfo() == null) {
                        StringBuilder contentTxt = new StringBuilder();
                        contentTxt.append('[')
                                .append(AppContext.getContext().getString(R.string.kt_tip_chattype_image))
                                .append(']');
                        CharSequence shortenContentTxt = new StringBuilder().append(contentTxt);
                        holder.content.setImageText(shortenContentTxt);
                    } else {
                        holder.content.setImageText("");
                    }
                }else{
                    holder.content.setImageText(item.getContent());
                }
            }else{
                // Every type but 3 gets two lines here, overriding the one-line limit createHolder
                // set for type 2.
                holder.content.setMaxLines(2);
                holder.content.getPaint().setFakeBoldText(false);
                holder.content.setImageText(item.getContent());
            }
        }

        // Matches the exact class only, so a subclass of Topic is skipped. A highlighted topic has
        // its content forced visible and rebound by TopicActions.bindImageText, replacing the text
        // set above.
        if(this.data.getClass() == Topic.class){
            Topic topic = (Topic)this.data;
            if(topic.highlighted){
                holder.content.setVisibility(View.VISIBLE);
                TopicActions.bindImageText(holder.content, topic, false);
            }
        }

        // With the flag on, visibility follows getVideoInfo at each bind. The tracker is the
        // loader made in the constructor, which is null if the draft had no video info then.
        if (ConfigManager.isEnabled()) {
            if (item.getVideoInfo() != null) {
                holder.video.setVisibility(View.VISIBLE);
                VideoSignatureState videoState = new VideoSignatureState();
                videoState.video = item.getVideoInfo();
                videoState.signatureModel = (Topic) this.data;
                videoState.container = holder.video;
                videoState.loading = reload;
                videoState.tracker = videoImageLoader;

                PageUtils.bindVideoCard(videoState);
            } else {
                holder.video.setVisibility(View.GONE);
            }
        }

        // Image grid only for types 1 and 2, and only when there is no video, so video wins over
        // images.
        if (type == 2 || type == 1) {
            List<String> imagePaths = item.getImagePaths();
            if (imagePaths != null && !imagePaths.isEmpty() && item.getVideoInfo() == null) {
                PageUtils.bindImageGrid(imagePaths, holder.image, holder.images, reload,
                        LayoutMetrics.replyWidth, taskAdapter, listener);
            } else {
                holder.image.setVisibility(View.GONE);
                holder.images.setVisibility(View.GONE);
            }
        }else{
            holder.image.setVisibility(View.GONE);
            holder.images.setVisibility(View.GONE);
        }

        // For replies, the reference line is a label for the original topic or reply, followed by
        // copy()'s title, else its content, else an image tag. A Topic copy with an empty title
        // and content "Hi" gives "<original topic label> Hi"; the image tag is added with no space
        // before it.
        if(type == 2 || type == 3){
            if (item.copy() != null){
                holder.heading.setVisibility(View.GONE);

                CharSequence referenceContent = item.copy().getTitle();
                StringBuilder draftReference = new StringBuilder();
                // Topic is tested first, so a copy that is both a Topic and a Draft gets the topic
                // label.
                if(item.copy() instanceof  Topic){
                    draftReference.append(AppContext.getContext().getString(R.string.kt_original_topic));
                }else if(item.copy() instanceof Draft){
                    draftReference.append(AppContext.getContext().getString(R.string.kt_original_reply));
                }
                if(TextUtils.isEmpty(referenceContent)){
                    referenceContent = item.copy().getContent();
                }
                if(TextUtils.isEmpty(referenceContent)){
                    draftReference.append('[')
                            .append(AppContext.getContext().getString(R.string.kt_tip_chattype_image))
                            .append(']');
                }else {
                    draftReference.append(" ").append(referenceContent);
                }
                holder.reference.setImageText(draftReference);
            }else{
                // A reply whose referenced item is gone shows the removed-content text.
                holder.reference.setText(R.string.kt_content_already_removed);
            }
        }
    }

    @Override
    public void bindListeners(Object h) {
        UserTopicHolder holder = (UserTopicHolder) h;
        if (holder != null) {
            // A tap anywhere on the row dispatches code 1 with the data.
            holder.root.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (UserTopicAdapter.this.data != null) {
                        UserTopicAdapter.this.dispatchAction(1, UserTopicAdapter.this.data);
                    }
                }

            });

            // The reference listener is attached only for the reply types, matching where
            // createHolder makes the reference visible.
            if(type == 2 || type == 3){
                holder.reference.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (UserTopicAdapter.this.data != null) {
                            UserTopicAdapter.this.dispatchAction(2, UserTopicAdapter.this.data);
                        }
                    }
                });
            }

            holder.avatar.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {

                    if (UserTopicAdapter.this.data != null) {
                        UserTopicAdapter.this.dispatchAction(3, UserTopicAdapter.this.data);
                    }
                }
            });
        }
    }

    @Override
    public ImageLoader[] getLoaders() {
        // The second slot is null when the constructor made no video loader.
        return new ImageLoader[]{this.avatarLoader, this.videoImageLoader};
    }

    static class UserTopicHolder {
        View root;
        ImageView avatar;
        TextView title, time, action;
        KTEmojiText heading, content, reference;
        ImageView image;
        KTNoScrollGridView images;
        View video;
        View placeholder;
    }
}
