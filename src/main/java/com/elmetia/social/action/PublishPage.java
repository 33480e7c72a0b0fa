/*
 * Runs as a page in a fixed lifecycle. The constructor prepares the draft and shared params, and
 * configurePage and createTitleBar set the layout and title. onViewCreated fills the fields and
 * embeds the child pages, onResume shows or hides the video button, and onDestroy saves. The child
 * pages get the same draft through pageParams, so their edits and the text copied by readDraft end
 * up in one object.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageItemModel;
import com.elmetia.page.BasePage;
import com.elmetia.publish.DraftHelper;
import com.elmetia.publish.DraftTopic;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageContainer;

import java.util.HashMap;

/**
 * The composer of a topic or of a reply to a topic: it edits the draft handed over under "draft"
 * (a reply draft, type 1, has no title) and publishes it through TopicActions.publishDraft. Below
 * the text it holds the draft's images (ImageLayoutConfig) or, for a topic, its video
 * (CreateTopicVideoPage), switched with the photos and video buttons, and a topic's category
 * (TopicCategoryPage). A quick-shared screenshot (the "screenshot" extra) comes as a draft whose
 * title is the screenshot's path and whose content is the title. What is typed stays in the draft,
 * which is saved when the page closes unpublished; publishing asks a logged-out player to log in.
 */
public class PublishPage extends BasePage {
	public DraftTopic draft;
	public EditText titleText;
	public EditText contentText;
	public boolean published;
	/** The images or the video, and the category, each shown as its page. */
	public PageContainer attachments;
	public PageContainer category;
	public CreateTopicVideoPage videoPage;
	public HashMap<String, Object> pageParams = new HashMap<String, Object>();

	public PublishPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// params must hold a DraftTopic under "draft"; the cast and the later reads of draft fail
		// without one.
		draft = (DraftTopic) params.get("draft");
		// Child pages receive pageParams, not params, so they see only the draft, the source and
		// the screenshot flag.
		pageParams.put("draft", draft);
		pageParams.put("source", params.get("source"));
		if (intent != null && intent.getBooleanExtra("screenshot", false)) {
			// The order matters: addImage receives the old title before title is overwritten, and
			// content moves last. For example, title "/sdcard/s.png" and content "My run" become
			// an image of that path, title "My run" and content null.
			draft.addImage(null, draft.title, true);
			draft.title = draft.content;
			draft.content = null;
			pageParams.put("isShareScreenshot", true);
		}
		// Images handed over by path (a quick share, a saved draft) get their thumbnails.
		for (ImageItemModel image : draft.images) {
			// Only images with a path but no bitmap are decoded, so bitmaps already held are not
			// read again.
			if (image.bitmap == null && image.path != null) {
				image.bitmap = BitmapUtil.optimizeBitmap(image.path, CoreDefaults.thumbSize, CoreDefaults.thumbSize);
			}
		}
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_publish;
		// type 1 means a reply and any other value a topic, for the page name and the title bar
		// alike.
		options.name = draft.type == 1 ? "reply_publish" : "topic_publish";
		options.clickableIds = new int[] { R.id.kt_publish_send, R.id.kt_publish_photos, R.id.kt_publish_video };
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
		// A reply hides the title field and never creates category, so category stays null for
		// replies.
		if (draft.type == 1) {
			titleText.setVisibility(View.GONE);
			contentText.setHint(R.string.kt_publish_content_placeholder);
		} else {
			titleText.setText(draft.title);
			category = new PageContainer(context, (ViewFlipper) view.findViewById(R.id.kt_publish_category));
			attachToContainer(category);
			show(category, new TopicCategoryPage(context, null, pageParams));
		}
		contentText.setText(draft.content);
		attachments = new PageContainer(context, (ViewFlipper) view.findViewById(R.id.kt_publish_attach));
		attachToContainer(attachments);
		// The image page is pushed before any video page, so the photos button can later switch
		// back to it through showExistingPage.
		show(attachments, new ImageLayoutConfig(context, null, pageParams));
		showContent();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// A video goes with a topic, and its page needs the player logged in (maybe just now).
		boolean video = draft.type == 0 && ConfigManager.isEnabled() && LoginManager.isLoggedIn();
		getRootView().findViewById(R.id.kt_publish_video).setVisibility(video ? View.VISIBLE : View.GONE);
		// A draft that already has a video opens its page once; the non-null videoPage then stops
		// repeats on later resumes.
		if (video && draft.video != null && videoPage == null) {
			showVideoPage();
		}
	}

	public void showVideoPage() {
		// The first call creates and pushes the video page; later calls only switch to it, so each
		// composer has one video page.
		if (videoPage == null) {
			videoPage = new CreateTopicVideoPage(getAppContext(), null, pageParams);
			show(attachments, videoPage);
		} else {
			attachments.showExistingPage(getAppContext(), CreateTopicVideoPage.class, null, null);
		}
	}

	/** Shows the page in the composer, as a part of it. */
	private void show(PageContainer container, BasePage page) {
		// Marked before the push, so the container sees the flag when it adds the page.
		page.getPageConfig().embedded = true;
		container.pushPage(getAppContext(), page, null, null);
	}

	@Override
	public void onViewClicked(View v) {
		if (v.getId() == R.id.kt_publish_photos) {
			attachments.showExistingPage(getAppContext(), ImageLayoutConfig.class, null, null);
		} else if (v.getId() == R.id.kt_publish_video) {
			showVideoPage();
		} else if (v.getId() == R.id.kt_publish_send) {
			// The typed text is copied first, so publishDraft and any draft saved on the way to
			// login see the current text.
			readDraft();
			Intent intent = new Intent();
			intent.putExtra("pageSource", getPageConfig().name);
			// publishDraft runs only when requireLogin returns true; otherwise the page stays open
			// with published still false.
			if (PageUtils.requireLogin(this, intent) && TopicActions.publishDraft(draft)) {
				// Set before onExit, so onDestroy does not save the published draft again.
				published = true;
				onExit(getAppContext());
			}
		}
	}

	/**
	 * Copies the typed title (topics only) and content into the draft.
	 */
	public void readDraft() {
		// contentText is null until onViewCreated; without a view there is nothing to read, and
		// the draft keeps its values.
		if (contentText == null) {
			return;
		}
		if (draft.type != 1) {
			// Trimmed, so a title of only spaces is stored empty.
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
