package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ItemState;
import com.elmetia.core.ListItem;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.social.action.TopicActions;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.video.ui.VideoSignatureState;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.util.Vector;

/**
 * Topic item adapter
 * 
 */
@SuppressLint("ResourceAsColor")
public class TopicItemAdapter extends ListItem {

	/**
	 * List item for one topic card. Avatars load through the thumbnail cache with the default head
	 * icon as placeholder. Attached images use the normal cache at card width with placeholder id
	 * -1. Video covers use their own loader on the normal cache.
	 */
	public TopicItemAdapter(ItemActionListener listener, Topic topic) {
		layoutId = R.layout.lanvotec_adapter_item_collections_topic;
		setActionListener(listener);
		data = topic;

		avatarLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
		avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		imageLoader = new ImageLoaderWithPlaceholder(this, BitmapCacheManager.getNormalCache(),
				LayoutMetrics.cardWidth);
		imageLoader.setPlaceholderResId(-1);

		videoImageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
	}

	@Override
	public Object createViewHolder(View convertView) {
		return buildHolder(convertView);
	}

	@Override
	public View inflateView(View convertView, boolean loading) {
		// bound is set only after the base class has attached the view.
		View view = super.inflateView(convertView, loading);

		bound = true;
		return view;
	}

	/**
	 * Looks up every child view once per convertView, so bindData never has to search the view
	 * tree again.
	 */
	public TopicViewHolder buildHolder(View convertView) {
		TopicViewHolder holder = new TopicViewHolder();
		holder.root = convertView;

		AppContext.getContext();

		holder.avatar = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.title = (TextView) convertView.findViewById(R.id.kt_item_title);
		holder.time = (TextView) convertView.findViewById(R.id.kt_item_time);
		holder.menu = (ImageView) convertView.findViewById(R.id.kt_item_menu);
		holder.topicTitle = (KTEmojiText) convertView.findViewById(R.id.kt_item_topic_title);
		holder.content = (KTEmojiText) convertView.findViewById(R.id.kt_item_content);
		holder.image = (ImageView) convertView.findViewById(R.id.lanvotec_topic_item_image);
		holder.gridView = (KTNoScrollGridView) convertView.findViewById(R.id.lanvotec_topic_item_gridview);
		holder.topicLayout = (LinearLayout) convertView.findViewById(R.id.lanvotec_topic_item);
		holder.videoImage = (ImageView) convertView.findViewById(R.id.lanvotec_video_image);
		holder.videoMask = (ImageView) convertView.findViewById(R.id.lanvotec_video_mask_image);
		holder.activityLayout = convertView.findViewById(R.id.lanvotec_topic_item_activity);
		holder.activityDescription = (TextView) convertView
				.findViewById(R.id.lanvotec_topic_item_activity_description);
		holder.voteLayout = convertView.findViewById(R.id.lanvotec_topic_item_vote);
		holder.voteDescription = (TextView) convertView.findViewById(R.id.lanvotec_topic_item_vote_description);
		holder.videoLayout = convertView.findViewById(R.id.kt_video);

		// The video area starts hidden when ConfigManager is disabled. bindData still makes it
		// visible for any topic that has a video.
		if (!ConfigManager.isEnabled()) {
			holder.videoLayout.setVisibility(View.GONE);
		}

		holder.videoPlayTime = (TextView) convertView.findViewById(R.id.lanvotec_video_play_time);
		holder.videoPlayNumber = (TextView) convertView.findViewById(R.id.lanvotec_video_play_number);
		holder.videoCamera = (ImageView) convertView.findViewById(R.id.lanvotec_video_camera);
		return holder;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void bindData(Object holderObj, boolean loading) {
		// Casting null is legal, so the null check below still covers an item with no data.
		Topic topic = (Topic) data;
		TopicViewHolder holder = (TopicViewHolder) holderObj;

		if (data != null && holder != null) {
			Context ctx = AppContext.getContext();

			holder.menu.setVisibility(View.GONE);

			if (topic.locked) {
				// textBuffer is static and shared by every instance. It is emptied first so text
				// from the previously bound item is never prefixed.
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append('[').append(ctx.getString(R.string.kt_locked)).append(']');
				holder.time.setText(textBuffer.toString());
			} else {
				// createTime is in seconds. Multiplying by 1000L does the math in long, e.g.
				// 1,500,000,000 s becomes 1,500,000,000,000 ms, which would overflow an int.
				holder.time.setText(String.valueOf(DateUtils.formatTime(ctx, topic.createTime * 1000L, false)));
			}

			// title must be non-null here, because trim() runs before the emptiness check. A
			// highlighted topic with a title binds the title through bindImageText and shows the
			// content separately. Without a title, bindImageText fills the content view instead.
			if (topic.highlighted) {
				if (!TextUtils.isEmpty(topic.title.trim())) {
					holder.topicTitle.setVisibility(View.VISIBLE);
					TopicActions.bindImageText(holder.topicTitle, topic, false);
					CharSequence content = topic.getDisplayContent();
					// Empty content is cleared as well as hidden, so a recycled view never keeps
					// the previous topic's text.
					if (TextUtils.isEmpty(content)) {
						holder.content.setText("");
						holder.content.setVisibility(View.GONE);
					} else {
						holder.content.setVisibility(View.VISIBLE);
						holder.content.setImageText(content);
					}
				} else {
					holder.topicTitle.setVisibility(View.GONE);
					holder.content.setVisibility(View.VISIBLE);
					TopicActions.bindImageText(holder.content, topic, false);
				}
			} else {
				// Blank titles, including whitespace-only ones, hide the title view. Otherwise the
				// trimmed title is shown.
				if (TextUtils.isEmpty(topic.title.trim())) {
					holder.topicTitle.setText("");
					holder.topicTitle.setVisibility(View.GONE);
				} else {
					holder.topicTitle.setVisibility(View.VISIBLE);
					holder.topicTitle.setImageText(topic.title.trim());
				}
				CharSequence content = topic.getDisplayContent();
				if (TextUtils.isEmpty(content)) {
					holder.content.setText("");
					holder.content.setVisibility(View.GONE);
				} else {
					holder.content.setVisibility(View.VISIBLE);
					holder.content.setImageText(content);
				}
			}

			// The creator drives the whole header: title bar, nickname and avatar.
			if (topic.creator != null) {
				TopicActions.bindTopicTitle(ctx, holder.topicLayout, topic.creator, false, 0);
				holder.title.setText(topic.creator.nickname);
				PageUtils.loadAvatar(topic.creator.headUrl, avatarLoader, holder.avatar, loading);
			}

			// A video takes the place of the image area, so the single image and the grid are
			// hidden first.
			if (topic.video != null) {
				holder.image.setVisibility(View.GONE);
				holder.gridView.setVisibility(View.GONE);
				holder.videoLayout.setVisibility(View.VISIBLE);
				holder.videoCamera.setVisibility(View.VISIBLE);
				VideoSignatureState data = new VideoSignatureState();
				data.aspectRatio = 1.67;
				data.video = topic.video;
				data.signatureModel = topic;
				data.container = holder.videoLayout;
				data.loading = loading;
				data.tracker = videoImageLoader;
				PageUtils.bindVideoCard(data);
			} else {
				holder.videoLayout.setVisibility(View.GONE);
			}

			PageUtils.bindImageGrid(topic.images, holder.image, holder.gridView, loading, LayoutMetrics.cardWidth,
					imageLoader, listener);

			// The campaign row appears only when the topic carries a share reward.
			if (topic.shareReward != null) {
				holder.activityLayout.setVisibility(View.VISIBLE);
				holder.activityDescription.setText(ctx.getString(R.string.kt_campaign_share_topic));
			} else {
				holder.activityLayout.setVisibility(View.GONE);
			}

			// The vote banner needs style 1 and at least one option. The count text is built from
			// styleValue and fills the placeholder of the ongoing-vote string.
			if (topic.style == 1) {
				if (topic.styleOptions != null && topic.styleOptions.count > 0) {
					holder.voteLayout.setVisibility(View.VISIBLE);
					String voteDescription = ctx.getString(R.string.kt_vote_is_ongoing);
					holder.voteDescription.setText(ToastUtil.format(voteDescription,
							new Object[] { ToastUtil.formatNumber("" + topic.styleValue, 3) }));
				} else {
					holder.voteLayout.setVisibility(View.GONE);
				}
			} else {
				holder.voteLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void bindListeners(Object holderObj) {
		TopicViewHolder holder = (TopicViewHolder) holderObj;

		if (holder != null) {
			// Reads data at click time, so the action always refers to the topic currently bound.
			// The action id is 0 and the payload is the creator.
			holder.avatar.setOnClickListener(new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					Topic topic = (Topic) data;
					dispatchAction(0, topic.creator);
				}
			});

			// A tap on the card fires action 1 with the topic. The touch listener supplies the
			// pressed feedback.
			holder.topicLayout.setOnClickListener(getMoreClickListener());
			holder.topicLayout.setOnTouchListener(new PressFeedbackTouchListener());
		}
	}

	public View.OnClickListener moreClickListener;

	/**
	 * Created once per item and reused on every bindListeners call.
	 */
	public View.OnClickListener getMoreClickListener() {
		if (moreClickListener == null) {
			moreClickListener = new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					dispatchAction(1, data);
				}
			};
		}

		return moreClickListener;
	}

	@Override
	public void handleEvent(int action, int position, Object obj) {

	}

	/**
	 * avatarLoader is released and set to null before the base release. After that, getLoaders
	 * returns null in its slot.
	 */
	@Override
	public void release() {
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}

		super.release();
	}

	@Override
	public boolean isViewHolder(Object obj) {
		// Matches only holders of this item type.
		return obj != null && obj instanceof TopicViewHolder;
	}

	static class TopicViewHolder {
		View root;

		ImageView avatar;

		TextView title;

		TextView time;

		ImageView menu;

		KTEmojiText topicTitle;

		KTEmojiText content;

		ImageView image;

		KTNoScrollGridView gridView;

		LinearLayout topicLayout;

		View videoLayout;

		ImageView videoImage;

		ImageView videoMask;

		TextView videoPlayTime;

		TextView videoPlayNumber;

		ImageView videoCamera;

		View activityLayout;

		TextView activityDescription;

		View voteLayout;

		TextView voteDescription;
	}

	/**
	 * Shared by all instances. Initial capacity is 64 characters.
	 */
	public static StringBuffer textBuffer = new StringBuffer(64);

	public ItemState itemState = new ItemState();

	public Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();

	public ImageLoader avatarLoader;

	public ImageLoader videoImageLoader;

	/**
	 * Entries may be null once release() has run.
	 */
	@Override
	public ImageLoader[] getLoaders() {
		return new ImageLoader[] { avatarLoader, videoImageLoader };
	}
}
