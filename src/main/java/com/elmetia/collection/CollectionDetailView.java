package com.elmetia.collection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.ImageItemModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.social.action.ContainerPage;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageContainer;

import java.util.HashMap;

/**
 * 合集详情页的头部视图
 *
 */
public class CollectionDetailView extends ListItem {
	public ItemAdapter listener = null;

	public View headerView;

	public ImageView image;

	public KTEmojiText title;
	public TextView value;
	public KTEmojiText content;
	public TextView topicCount;

	public CollectionItem topic;

	public String topicLabel;

	/**
	 * The label string is read before setUp because bindData uses it for the topic count line.
	 */
	public CollectionDetailView(CollectionItem item, ItemActionListener actionListener) {
		super();
		this.topic = item;

		setActionListener(actionListener);
		topicLabel = AppContext.getContext().getString(R.string.kt_topics);
		setUp();
	}

	public void setUp() {
		inflateHeader();
		bindData();
		bindClickListener();
	}

	public void setTopic(CollectionItem item) {
		topic = item;
		refresh(false);
	}

	/**
	 * Skips loading when there is no image URL. A bitmap that fails or comes back null leaves the
	 * current image as it is.
	 */
	public void loadImage() {
		if (!TextUtils.isEmpty(topic.imageUrl)) {
			String imageUrl = ToastUtil.buildImageUrl(topic.imageUrl, 720, 1280);
			BitmapCacheManager.getNormalCache().load(imageUrl, new BitmapLoadListener() {

				@Override
				public void onLoadFinished(String uri, Bitmap bitmap) {
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadFailed(String uri) {
				}

			});
		}
	}

	/**
	 * AppContext's context must be an Activity, or the cast fails. The image is sized to the list
	 * width at a 5:2 ratio, e.g. width 720 gives height 288.
	 */
	public void inflateHeader() {
		Activity context = (Activity) AppContext.getContext();
		LayoutInflater inflater = context.getLayoutInflater();
		View view = inflater.inflate(R.layout.lanvotec_collections_detail_header, null);

		image = (ImageView) view.findViewById(R.id.kt_item_image);
		ViewGroup.LayoutParams parameters = image.getLayoutParams();
		parameters.width = LayoutMetrics.listRect.width();
		parameters.height = parameters.width * 2 / 5;
		image.setLayoutParams(parameters);
		title = (KTEmojiText) view.findViewById(R.id.kt_item_title);
		value = (TextView) view.findViewById(R.id.kt_item_value);
		content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		topicCount = (TextView) view.findViewById(R.id.lanvotec_topic_detail_topic_count);
		headerView = view;
	}

	/**
	 * Throws if title, description or topics is null. The stats line is hidden when both counts
	 * are zero, and a count that is zero is left out, e.g. views 0 and likes 5 shows only the like
	 * text.
	 */
	public void bindData() {
		AppContext.getContext();
		title.setImageText(topic.title.trim());
		topicCount.setText(topicLabel + " " + topic.topics.size());
		value.setVisibility(View.VISIBLE);
		if (topic.viewCount == 0 && topic.likeCount == 0) {
			value.setVisibility(View.GONE);
		} else if (topic.viewCount == 0) {
			value.setText(AppContext.getContext().getString(R.string.kt_like) + " " + DateUtils.formatCount(topic.likeCount));
		} else if (topic.likeCount == 0) {
			value.setText(AppContext.getContext().getString(R.string.kt_views) + " " + DateUtils.formatCount(topic.viewCount));
		} else {
			value.setText(AppContext.getContext().getString(R.string.kt_views) + " " + DateUtils.formatCount(topic.viewCount) + " · " + AppContext.getContext().getString(R.string.kt_like) + " "
					+ DateUtils.formatCount(topic.likeCount));
		}
		content.setImageText(topic.description.trim());
	}

	/**
	 * Previews the image over the visible page. When the top page is a ContainerPage, its current
	 * inner page is used instead.
	 */
	public void bindClickListener() {
		image.setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View view) {
				ImageItemModel item = new ImageItemModel();
				item.url = topic.imageUrl;
				Intent intent = new Intent();
				BasePage page = (BasePage) PanelController.getInstance().getTopPage();
				if (page instanceof ContainerPage) {
					PageContainer pageContainer = ((ContainerPage) page).getPageContainer();
					if (pageContainer != null) {
						page = (BasePage) pageContainer.getCurrentPage();
					}
				}
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", true);
				dataMap.put("image_single_url", item);
				PageUtils.showImagePreview(intent, dataMap, page);
			}
		});
	}

	/**
	 * The sync flag is ignored, and data and image are always rebound.
	 */
	public void refresh(boolean sync) {
		bindData();
		loadImage();
	}

	/**
	 * Returns null because the header view is built in inflateHeader and read through getView.
	 */
	@Override
	public View inflateView(View view, boolean fromScroll) {
		return null;
	}

	public View getView() {
		return headerView;
	}

	/**
	 * Only message 1 triggers a refresh, and every other id is ignored.
	 */
	@Override
	public void handleEvent(int msgId, int key, Object info) {
		switch (msgId) {
		case 1:
			refresh(true);
			break;
		default:
			break;
		}
	}

}
