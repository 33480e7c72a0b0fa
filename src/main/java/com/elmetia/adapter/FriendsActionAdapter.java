/*
 * Renders one entry of a friend's activity feed: who acted, when, a label for the kind of action,
 * and a preview of the topic or reply involved. bindData switches on actionType. Type 1 (created
 * topic) shows only the reply section, filled with the topic's text and images. Types 3 and 4
 * (liked content, liked reply) show only the preview line. Type 2 (replied topic) shows both: the
 * topic as preview and the reply with its images. Avatars go through avatarLoader on the thumbnail
 * cache and reply images through imageLoader; getLoaders exposes both, and release drops the
 * cached click listener and host.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.ActivityItem;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.support.DateUtils;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.NoClickStateImageView;

import java.util.List;

/**
 * 朋友动态列表数据适配器
 * 
 * 
 */
@SuppressLint("ResourceAsColor")
public class FriendsActionAdapter extends ListItem {

	public FriendsActionAdapter(ItemActionListener listener, ActivityItem actionItem) {
		layoutId = R.layout.lanvotec_adapter_item_friends_action;
		setActionListener(listener);
		// host holds the listener a second time so showReplyImages can pass it to
		// PageUtils.bindImageGrid; release clears it.
		host = listener;

		data = actionItem;

		avatarLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
		avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

		// Reply images use a placeholder-aware loader with no cache passed and
		// LayoutMetrics.replyWidth as its width, the same width showReplyImages gives the grid.
		imageLoader = new ImageLoaderWithPlaceholder(this, null, LayoutMetrics.replyWidth);
		imageLoader.setPlaceholderResId(-1);
	}

	@Override
	public Object createViewHolder(View convertView) {
		return buildHolder(convertView);
	}

	public ActionViewHolder buildHolder(View convertView) {
		ActionViewHolder holder = new ActionViewHolder();
		holder.root = convertView;

		Context ctx = AppContext.getContext();
		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.name = (TextView) convertView.findViewById(R.id.lanvotec_topic_item_creator_name);
		holder.time = (TextView) convertView.findViewById(R.id.lanvotec_topic_item_create_time);
		holder.content = (KTEmojiText) convertView.findViewById(R.id.lanvotec_topic_item_content);
		// Starts at two lines; bindData switches between one and two lines depending on whether a
		// topic title is shown.
		holder.content.setMaxLines(2);
		holder.imageGroup = (ViewGroup) convertView.findViewById(R.id.lanvotec_topic_item_image_group);
		holder.replyImage = (ImageView) convertView.findViewById(R.id.lanvotec_topic_item_reply_image);
		holder.replyContent = (KTEmojiText) convertView.findViewById(R.id.lanvotec_topic_item_reply_content);
		holder.creatorType = (TextView) convertView.findViewById(R.id.lanvotec_topic_item_creator_type);
		holder.replyLayout = (RelativeLayout) convertView.findViewById(R.id.lanvotec_topic_item_reply_layout);
		holder.replyGrid = (KTNoScrollGridView) convertView.findViewById(R.id.lanvotec_topic_item_reply_gridview);

		// Nine square thumbnail views of this size are created once per holder, appended to
		// imageGroup and kept in holder.images.
		int wh = ctx.getResources().getDimensionPixelSize(R.dimen.lanvotec_thumbnailimage_wh);
		holder.images = new ImageView[9];
		for (int i = 0; i < 9; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wh, wh);

			NoClickStateImageView image = new NoClickStateImageView(ctx);
			image.setBackgroundResource(R.drawable.lanvotec_default_icon_image_small);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The same spacing is applied on all four sides of each thumbnail.
			int margin = ctx.getResources().getDimensionPixelSize(R.dimen.lanvotec_gallery_default_spacing);
			params.setMargins(margin, margin, margin, margin);
			image.setLayoutParams(params);
			holder.imageGroup.addView(image);
			holder.images[i] = image;
		}

		return holder;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void bindData(Object holderObj, boolean loading) {
		ActivityItem data = (ActivityItem) this.data;
		ActionViewHolder holder = (ActionViewHolder) holderObj;

		if (holder != null && data != null) {
			Context ctx = AppContext.getContext();

			// Name and avatar come from getTarget(), while the avatar click handler below
			// dispatches the actor.
			holder.name.setText(data.getTarget().nickname);

			//控制用户名的显示宽度，防止挤占[动态]的显示
			holder.name.setMaxWidth(AppContext.getContext().getResources()
					.getDimensionPixelSize(R.dimen.lanvotec_friends_action_item_name_maxwidth_small));

			PageUtils.loadAvatar(data.getTarget().headUrl, avatarLoader, holder.avatar, loading);
			// createTime is in seconds; multiplying by 1000L gives milliseconds in long
			// arithmetic, so 90 becomes 90000 and large timestamps do not overflow int.
			holder.time.setText(DateUtils.formatTime(ctx, data.getCreateTime() * 1000L, false));

			// The label is set for every type; a type with no entry in actionLabels passes null to
			// setText.
			showActionLabel(ctx, holder, data.actionType);
			// 1: created topic
			if (data.actionType == 1) {
				setSectionVisibility(holder, View.VISIBLE, View.GONE);
				if (data.topic != null) {
					// A null, empty or whitespace-only title falls back to the topic body;
					// otherwise the title is shown.
					if (TextUtils.isEmpty(data.topic.title) || TextUtils.isEmpty(data.topic.title.trim())) {
						showReplyImages(ctx, holder, data.topic.getContent(), data.topic.images, loading);
					} else {
						showReplyImages(ctx, holder, data.topic.title, data.topic.images, loading);
					}
				} else {
					// A missing topic shows the removed-content string with a null image list.
					showReplyImages(ctx, holder, ctx.getString(R.string.kt_content_already_removed), null, loading);
				}
			// 3: liked content
			} else if (data.actionType == 3) {
				setSectionVisibility(holder, View.GONE, View.VISIBLE);
				if (data.topic != null) {
					if (TextUtils.isEmpty(data.topic.title) || TextUtils.isEmpty(data.topic.title.trim())) {
						// The preview gets two lines when it shows the body and one line when it
						// shows a title.
						holder.content.setMaxLines(2);
						showPreviewText(ctx, holder, data.topic.getContent(), data.topic.creator.nickname);
					} else {
						holder.content.setMaxLines(1);
						showPreviewText(ctx, holder, data.topic.title, data.topic.creator.nickname);
					}
				} else {
					showPreviewText(ctx, holder, ctx.getString(R.string.kt_content_already_removed), null);
				}
			// 4: liked reply
			} else if (data.actionType == 4) {
				setSectionVisibility(holder, View.GONE, View.VISIBLE);
				if (data.reply != null) {
					showPreviewText(ctx, holder, data.reply.content, data.reply.creator.nickname);
				} else {
					showPreviewText(ctx, holder, ctx.getString(R.string.kt_content_already_removed), null);
				}
			// 2: replied topic
			} else if (data.actionType == 2) {
				// Type 2 makes both sections visible: the topic goes into the preview text, and
				// the reply with its images goes into the reply section.
				setSectionVisibility(holder, View.VISIBLE, View.VISIBLE);
				if (data.topic != null) {
					if (TextUtils.isEmpty(data.topic.title) || TextUtils.isEmpty(data.topic.title.trim())) {
						holder.content.setMaxLines(2);
						showPreviewText(ctx, holder, data.topic.getContent(), data.topic.creator.nickname);
					} else {
						holder.content.setMaxLines(1);
						showPreviewText(ctx, holder, data.topic.title, data.topic.creator.nickname);
					}
				} else {
					showPreviewText(ctx, holder, ctx.getString(R.string.kt_content_already_removed), null);
				}
				if (data.reply != null) {
					showReplyImages(ctx, holder, data.reply.content, data.reply.images, loading);
				} else {
					showReplyImages(ctx, holder, ctx.getString(R.string.kt_content_already_removed), null, loading);
				}
			}
		}

	}

	/**
	 * Fills the static label table on the first call, using that call's ctx, then shows the label
	 * for type; only keys 1 to 4 have entries.
	 */
	public synchronized void showActionLabel(Context ctx, ActionViewHolder holder, int type) {
		if (actionLabels == null) {
			actionLabels = new SparseArray<String>(4);
			actionLabels.put(1, ctx.getString(R.string.kt_updates_created_topic));
			actionLabels.put(3, ctx.getString(R.string.kt_updates_liked_content));
			actionLabels.put(2, ctx.getString(R.string.kt_updates_replied_topic));
			actionLabels.put(4, ctx.getString(R.string.kt_updates_liked_reply));
		}

		holder.creatorType.setVisibility(View.VISIBLE);
		holder.creatorType.setText(actionLabels.get(type));
	}

	/**
	 * 内容和图片显示控控制
	 * @param holder
	 * @param contentVisiable
	 * @param imageVisiable
	 */
	public void setSectionVisibility(ActionViewHolder holder, int contentVisiable, int imageVisiable) {
		// Despite its name, contentVisiable drives the reply text, reply grid and single reply
		// image, while imageVisiable drives only the content preview.
		holder.replyContent.setVisibility(contentVisiable);
		holder.replyGrid.setVisibility(contentVisiable);
		holder.replyImage.setVisibility(contentVisiable);

		holder.content.setVisibility(imageVisiable);
	}

	/**
	 * Sets the reply text, then passes imageUrls (null for removed content), the single reply
	 * image, the grid, replyWidth, imageLoader and host to PageUtils.bindImageGrid.
	 */
	public void showReplyImages(Context ctx, ActionViewHolder holder, CharSequence content, List<String> imageUrls,
			boolean loading) {
		holder.replyContent.setImageText(content);
		PageUtils.bindImageGrid(imageUrls, holder.replyImage, holder.replyGrid, loading, LayoutMetrics.replyWidth,
				imageLoader, host);
	}

	/**
	 * Shows content in the preview line; when content is null or empty it shows the image tip
	 * string in square brackets instead, e.g. "[" + tip + "]".
	 */
	public static void showPreviewText(Context ctx, ActionViewHolder holder, CharSequence content,
			String creatorNickname) {
		StringBuilder text = new StringBuilder();
		if (TextUtils.isEmpty(content)) {
			text.append('[').append(ctx.getString(R.string.kt_tip_chattype_image)).append(']');
		} else {
			text.append(content);
		}
		holder.content.setImageText(text);
	}

	@Override
	public void bindListeners(Object holderObj) {
		ActionViewHolder holder = (ActionViewHolder) holderObj;

		if (holder != null) {
			holder.avatar.setOnClickListener(new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					User user = ((ActivityItem) data).actor;
					// Avatar taps dispatch action code 0 with the item's actor.
					dispatchAction(0, user);
				}
			});

			// The row reuses one listener per item instead of getting a new one on each bind.
			holder.root.setOnClickListener(getMoreClickListener());
		}
	}

	public View.OnClickListener moreClickListener;

	public View.OnClickListener getMoreClickListener() {
		// Built on first request and kept until release clears it; a click dispatches action code
		// 1 with the item's topic, which is null when the item has no topic.
		if (moreClickListener == null) {
			moreClickListener = new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					dispatchAction(1, ((ActivityItem) data).topic);
				}
			};
		}
		return moreClickListener;
	}

	class ActionViewHolder {
		View root;

		ImageView avatar;

		TextView name;

		TextView time;

		KTEmojiText content;

		ViewGroup imageGroup;

		ImageView[] images;

		ImageView replyImage;

		KTEmojiText replyContent;

		TextView creatorType;

		KTNoScrollGridView replyGrid;

		RelativeLayout replyLayout;
	}

	/**
	 * Hold the label resources to reduce the string resources fetch.
	 */
	public static SparseArray<String> actionLabels;

	/**
	 * Second reference to the listener, passed as the last argument of bindImageGrid; null after
	 * release.
	 */
	ItemActionListener host;

	public ImageLoader avatarLoader;

	public ImageLoader imageLoader;

	@Override
	public void release() {
		// Both references are cleared before super.release, so the next getMoreClickListener call
		// builds a new listener.
		moreClickListener = null;
		host = null;

		super.release();
	}

	@Override
	public ImageLoader[] getLoaders() {
		// Returns a new array on each call, holding avatarLoader and then imageLoader.
		return new ImageLoader[] { avatarLoader, imageLoader };
	}
}
