/*
 * Shows the stored drafts that still have status 0 as a list, rebuilt from DraftHelper.getDrafts()
 * when the view is created, on every resume and when either queued-task notification arrives. Each
 * draft becomes a DraftAdapter row that reports taps back through onItemAction. There a row can
 * preview an image, open an editor page, delete after a confirm dialog, or publish. Deleting and
 * publishing remove the row from the current ItemAdapter, then call refreshList, which clears that
 * adapter and builds a new one from storage.
 */
package com.elmetia.social.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.publish.DraftTopic;
import com.elmetia.publish.DraftHelper;
import com.elmetia.d.adapter.DraftAdapter;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DraftListController extends BasePage implements ItemActionListener {

	public ListView listView;

	public TextView footerText;

	public View footerView;

	public DraftListController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		Badges.setBadge(512, false);
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.kt_draft;
		options.name = "drafts";
		options.integratedStatusBar = true;
	}

	@Override
	public String[] getEventNames() {
		return new String[] { "kt.queuedtask.failed",
				"kt.queuedtask.succes" };
	}

	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		listView = (ListView) root.findViewById(R.id.kt_list);
		footerView = ((Activity) getAppContext()).getLayoutInflater().inflate(
				R.layout.lanvotec_adapterview_footer, null);
		footerText = (TextView) footerView
				.findViewById(R.id.lanvotec_footerview_text);
		reloadDrafts();
		showContent();
	}

	/**
	 * Builds a fresh ItemAdapter on each call rather than updating the old one. A draft with any
	 * status other than 0, for example 1, is stored but never listed here.
	 */
	public void reloadDrafts() {
		List<DraftTopic> drafts = DraftHelper.getDrafts();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (DraftTopic draft : drafts) {
			// only drafts that have not been published yet
			if (draft.status == 0) {
				items.add(new DraftAdapter(this, draft));
			}
		}
		// reloadDrafts runs many times on the same ListView, so the footer is added only while
		// none is attached; without the check each reload would stack another footer.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footerView);
		}

		// The footer doubles as the empty state: zero status-0 drafts give the no-drafts text,
		// otherwise the end-of-list text.
		if (items == null || items.size() <= 0) {
			footerText.setText(R.string.kt_no_draft_yet);
		} else {
			footerText.setText(R.string.kt_no_more_drafts);
		}
		ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
		listView.setAdapter(adapter);
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams params = new PageParams();
		params.showBack = true;
		params.title = AppContext.getContext().getResources()
				.getString(R.string.kt_drafts);
		return PageBuilder.createTitleBar(getAppContext(), this, params);
	}

	/**
	 * Dispatches on the action id a row sends; data is a String for 50 and the DraftTopic for 3,
	 * 4, 5 and 6.
	 */
	@Override
	public void onItemAction(final ListItem item, int actionId,
			final Object data) {
		switch (actionId) {
		case 50:
			// view image
			TopicActions.openImagePreview((String) data, listView, this, false);
			break;
		case 3: {
			// 跳转到编辑发布器
			DraftTopic draft = (DraftTopic) data;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("draft", draft);
			params.put("source", "draft");
			PublishPage composePage = new PublishPage(
					getAppContext(), null, params);
			pushPage(getAppContext(), composePage);
		}
			break;
		case 4: {
			DialogHelper
					.showDialogByResId(
							getAppContext(),
							null,
							getAppContext().getString(
									R.string.kt_warning_delete_content),
							R.string.kt_confirm,
							R.string.kt_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// delete draft
										DraftTopic draft = (DraftTopic) data;
										DraftHelper.removeDraft(getAppContext(),
												draft.id);
										ItemAdapter adapter = ItemAdapter
												.from(listView);
										adapter.removeItem(item);
										refreshList();
									}
										break;
									default:
										break;
									}

								}
							}, true);
		}
			break;
		case 5: {
			// check video support
			DraftTopic draft = (DraftTopic) data;
			// A draft carrying a video is not published while ConfigManager.isEnabled() is false;
			// the toast shows and the row stays untouched.
			if (draft.video != null && !ConfigManager.isEnabled()) {
				ToastUtil.showToast(R.string.kt_can_not_video);
				return;
			}
			// The row is removed only when publishDraft returns true; on false the draft stays
			// listed.
			if (TopicActions.publishDraft(draft)) {
				ItemAdapter adapter = ItemAdapter.from(listView);
				adapter.removeItem(item);
				refreshList();
			}

		}
			break;
		case 6: {
			// 跳转到编辑发布器
			DraftTopic draft = (DraftTopic) data;
			// Unlike case 3, this opens TopicPage, passing the draft's originalTopic as "mode" and
			// the draft itself under "source_draft".
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("mode", draft.originalTopic);
			params.put("source_draft", draft);
			TopicPage createTopic = new TopicPage(getAppContext(), null, params);
			pushPage(getAppContext(), createTopic);
		}
			break;
		}
	}

	/**
	 * Clears the current adapter when the list has one, then reloadDrafts installs a new adapter
	 * built from storage.
	 */
	public void refreshList() {
		if (listView != null) {
			ItemAdapter adapter = ItemAdapter.from(listView);
			if (adapter != null) {
				adapter.clear();
			}
		}
		reloadDrafts();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		refreshList();
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);

		if (notification.matchesName("kt.queuedtask.failed")
				|| notification
						.matchesName("kt.queuedtask.succes")) {
			reloadDrafts();
		}
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.kt_list, };
	}
}
