package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.publish.DraftHelper;
import com.elmetia.publish.DraftTopic;
import com.elmetia.sdk.R;

import java.util.HashMap;

/**
 * The composer of a topic or of a reply to a topic: it edits the draft handed over under "draft"
 * (a reply draft, type 1, has no title) and publishes it through TopicActions.publishDraft. What
 * is typed stays in the draft, which is saved when the page closes unpublished.
 */
public class PublishPage extends BasePage {
	public DraftTopic draft;
	public EditText titleText;
	public EditText contentText;
	public boolean published;

	public PublishPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		draft = (DraftTopic) params.get("draft");
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_publish;
		options.name = draft.type == 1 ? "reply_publish" : "topic_publish";
		options.clickableIds = new int[] { R.id.kt_publish_send };
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.showBack = true;
		params.title = AppContext.getContext().getString(draft.type == 1 ? R.string.kt_create_reply : R.string.kt_create_topic);
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		titleText = (EditText) view.findViewById(R.id.kt_publish_title);
		contentText = (EditText) view.findViewById(R.id.kt_publish_content);
		TextView imagesText = (TextView) view.findViewById(R.id.kt_publish_images);
		if (draft.type == 1) {
			titleText.setVisibility(View.GONE);
			contentText.setHint(R.string.kt_publish_content_placeholder);
		} else {
			titleText.setText(draft.title);
		}
		contentText.setText(draft.content);
		int images = draft.images == null ? 0 : draft.images.size();
		imagesText.setVisibility(images > 0 ? View.VISIBLE : View.GONE);
		imagesText.setText(context.getString(R.string.kt_publish_images, images));
		showContent();
	}

	@Override
	public void onViewClicked(View v) {
		if (v.getId() == R.id.kt_publish_send) {
			readDraft();
			if (TopicActions.publishDraft(draft)) {
				published = true;
				onExit(getAppContext());
			}
		}
	}

	/**
	 * Copies the typed title (topics only) and content into the draft.
	 */
	public void readDraft() {
		if (contentText == null) {
			return;
		}
		if (draft.type != 1) {
			draft.title = titleText.getText().toString().trim();
		}
		draft.content = contentText.getText().toString().trim();
	}

	@Override
	public void onDestroy(Context context) {
		// An unpublished draft keeps what was typed; an empty one is dropped by saveDraft.
		if (!published) {
			readDraft();
			DraftHelper.saveDraft(AppContext.getContext(), draft);
		}
		super.onDestroy(context);
	}
}
