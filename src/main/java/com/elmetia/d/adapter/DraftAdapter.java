package com.elmetia.d.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppConfig;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.publish.DraftRecord;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.video.ui.VideoSignatureState;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List row for one saved draft, with edit, delete and resend actions.
 */
@SuppressLint("ResourceAsColor")
public class DraftAdapter extends ListItem {

	static class ViewHolder {
		View root;
		TextView titleText;
		KTEmojiText contentText;
		TextView createTimeText;
		TextView playTimeText;
		KTEmojiText headingText;
		ImageView imageView;
		View videoLayout;
		ImageView videoImage;
		ImageView playIcon;
		ImageView cameraIcon;
		ImageView maskImage;
		KTNoScrollGridView imageGrid;
		RelativeLayout replyLayout;
		KTEmojiText replyText;
		ActionButton editButton;
		ActionButton deleteButton;
		ActionButton resendButton;
		TextView errorText;
	}

	@Override
	public Object createViewHolder(View view) {
		return buildHolder(view);
	}

	public ImageLoader draftAdapter;

	public DraftAdapter(ItemActionListener listener, DraftRecord model) {
		layoutId = R.layout.lanvotec_adapter_item_draft;
		super.setActionListener(listener);
		this.data = model;
		draftAdapter = new ImageLoaderWithPlaceholder(this, null,
				LayoutMetrics.replyWidth);
		// A placeholder value of -1 is passed to the grid image loader.
		draftAdapter.setPlaceholderResId(-1);
        imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
	}


	@Override
	public View inflateView(View convertView, boolean animated) {
		View view = super.inflateView(convertView, animated);
		bound = true;
		return view;
	}

	public ViewHolder buildHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.root = convertView;
		holder.titleText = (TextView) convertView
				.findViewById(R.id.kt_item_title);
		holder.createTimeText = (TextView) convertView
				.findViewById(R.id.lanvotec_topic_item_create_time);
		holder.playTimeText = (TextView) convertView
				.findViewById(R.id.lanvotec_video_play_time);
		holder.replyText = (KTEmojiText) convertView
				.findViewById(R.id.lanvotec_topic_item_reply);
		// A reply row shows at most two lines of the parent topic.
		holder.replyText.setMaxLines(2);
		holder.replyLayout = (RelativeLayout) convertView
				.findViewById(R.id.lanvotec_topic_item_reply_layout);
		holder.videoLayout = convertView.findViewById(R.id.kt_video);
		// The video area is hidden for good when ConfigManager is disabled, whatever the draft
		// holds.
		if (!ConfigManager.isEnabled()) {
			holder.videoLayout.setVisibility(View.GONE);
		}
		holder.contentText = (KTEmojiText) convertView
				.findViewById(R.id.kt_item_content);
		holder.headingText = (KTEmojiText) convertView.findViewById(R.id.kt_item_heading);
		holder.imageView = (ImageView) convertView
				.findViewById(R.id.lanvotec_topic_item_image);
		holder.playIcon = (ImageView) convertView.findViewById(R.id.lanvotec_video_play);
		holder.cameraIcon = (ImageView) convertView.findViewById(R.id.lanvotec_video_camera);
		holder.videoImage = (ImageView) convertView.findViewById(R.id.lanvotec_video_image);
		holder.maskImage = (ImageView) convertView.findViewById(R.id.lanvotec_video_mask_image);
		holder.imageGrid = (KTNoScrollGridView) convertView
				.findViewById(R.id.lanvotec_topic_item_gridview);
		Context context = AppContext.getContext();
		holder.editButton = new ActionButton(context, convertView.findViewById(R.id.kt_edit));
		holder.editButton.setText(AppContext.getContext().getResources().getString(R.string.kt_edit));
		holder.editButton.setIcon(R.drawable.lanvotec_draft_icon_edit);
		holder.deleteButton = new ActionButton(context,convertView.findViewById(R.id.kt_delete));
		holder.deleteButton.setText(AppContext.getContext().getResources().getString(R.string.kt_delete));
		holder.deleteButton.setIcon(R.drawable.lanvotec_draft_icon_delete);
		holder.resendButton = new ActionButton(context,convertView.findViewById(R.id.kt_resend));
		holder.resendButton.setText(AppContext.getContext().getResources().getString(R.string.kt_resend));
		holder.resendButton.setIcon(R.drawable.lanvotec_draft_icon_resend);
		holder.errorText = (TextView) convertView.findViewById(R.id.kt_error_description);
		return holder;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public void bindData(Object holderObj, boolean key) {
		// The cast runs before the null check; a null model casts without error and then returns
		// at the check below.
		DraftRecord item = (DraftRecord) data;
		ViewHolder holder = (ViewHolder) holderObj;
		Context context = AppContext.getContext();
		if (data == null || holder == null) {
			return;
		}
		holder.createTimeText.setText(String.valueOf(DateUtils
				.formatTime(context, item.createTime, false)));
		if (TextUtils.isEmpty(item.content)) {
			holder.contentText.setVisibility(View.GONE);
		} else {
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setMaxLines(5);
			holder.contentText.setImageText(item.content.trim());
		}
		
		if (TextUtils.isEmpty(item.title)) {
			holder.headingText.setVisibility(View.GONE);
		} else {
			holder.headingText.setVisibility(View.VISIBLE);
			holder.headingText.setImageText(item.title.trim());
		}
		
		if (item.type == 1) {
			holder.titleText.setText(context.getText(R.string.kt_create_reply));
		} else if (item.type == 0) {
			holder.titleText.setText(context.getText(R.string.kt_create_topic));
		}
		
		// Only topic drafts show a video preview; reply drafts always hide it.
		if(ConfigManager.isEnabled() && item.video != null && item.type == 0){
			File file = null;
			String path = item.video.path;
			if(path != null){
				file = new File(path);
			}
			// A null path still shows the preview; only a path whose file is gone hides it.
			if(file == null || file.exists()){
				// pending video
				showVideoPreview(holder, key);
			} else {
				// video file missing
				holder.videoLayout.setVisibility(View.GONE);
			}
		} else {
			holder.videoLayout.setVisibility(View.GONE);
		}
		
		List<String> urls = new ArrayList<String>();
		// Assumes images is never null.
		for (int i = 0; i < item.images.size(); i++) {
			urls.add(item.images.get(i).path);
		}
		PageUtils.bindImageGrid(urls, holder.imageView, holder.imageGrid, key,
				LayoutMetrics.replyWidth, draftAdapter, listener);

		// A reply draft assumes its topic is set.
		if (item.type == 1) {
			Topic topic = item.topic;
			boolean hasImage = topic.images != null && !topic.images.isEmpty();
			CharSequence text = topic.getContentText();
			// A topic with images and no text shows an image tag instead of text.
			boolean onlyImg = hasImage
					&& (TextUtils.isEmpty(text) ? true : false);
			if (onlyImg) {
				holder.replyText.setText(new StringBuilder().append('[')
						.append(AppContext.getContext().getString(R.string.kt_tip_chattype_image))
						.append(']'));
			} else {
				holder.replyText.setImageText(text);
			}
			holder.replyLayout.setVisibility(View.VISIBLE);
		} else {
			holder.replyLayout.setVisibility(View.GONE);
		}
		
		if(TextUtils.isEmpty(item.errorDescription)){
			holder.errorText.setVisibility(View.GONE);
		} else {
			holder.errorText.setVisibility(View.VISIBLE);
			holder.errorText.setText(item.errorDescription);
		}
		
	}

	@Override
	public void bindListeners(Object holderObj) {
		ViewHolder holder = (ViewHolder) holderObj;
		if (holder != null) {
			holder.replyLayout.setOnClickListener(new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					// Action codes go to the listener: 3 is open or edit (both the row and the
					// edit button), 4 is delete, 5 is resend and 6 is the quoted topic.
					DraftAdapter.this.dispatchAction(6, DraftAdapter.this.data);
				}
			});

			holder.root.setOnClickListener(new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					DraftAdapter.this.dispatchAction(3, DraftAdapter.this.data);
				}

			});

			holder.editButton.getView().setOnClickListener(new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					DraftAdapter.this.dispatchAction(3, DraftAdapter.this.data);
				}
			});

			holder.deleteButton.getView().setOnClickListener(new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					DraftAdapter.this.dispatchAction(4, DraftAdapter.this.data);
				}
			});

			holder.resendButton.getView().setOnClickListener(new ClickListener() {

				@Override
				public void onSingleClick(View v) {
					DraftAdapter.this.dispatchAction(5, DraftAdapter.this.data);
				}
			});
		
		}
	}

	@Override
    public boolean isViewHolder(Object obj) {
		return obj != null && obj instanceof ViewHolder;
    }
	
	/**
	 * 展示视频的缩略图
	 */
	public void showVideoPreview(ViewHolder holder,boolean key){
		holder.imageView.setVisibility(View.GONE);
		holder.imageGrid.setVisibility(View.GONE);
		holder.videoLayout.setVisibility(View.VISIBLE);
		holder.cameraIcon.setVisibility(View.VISIBLE);
		holder.playIcon.setVisibility(View.GONE);
		VideoSignatureState state = new VideoSignatureState();
		// A fixed aspect ratio of 1.67 is used for the preview card, paused, with the camera icon
		// shown and the play icon hidden.
		state.aspectRatio = 1.67;
		state.video = ((DraftRecord) data).video;
		state.signatureModel = ((DraftRecord) data).topic;
		state.paused = true;
		state.container = holder.videoLayout;
		state.loading = key;
		state.tracker = imageLoader;
		PageUtils.bindVideoCard(state);
	}
	

	@Override
	public ImageLoader[] getLoaders() {
		// The order matches the two loaders created in the constructor.
		return new ImageLoader[] {imageLoader, draftAdapter};
	}

}
