/*
 * Shows the current collections as a list fetched in a single request, with a fixed footer and a
 * title bar that has a back button. createView inflates the layout, attaches the footer and calls
 * onReload, which runs loadCollections. Its callback stops the pull-to-refresh indicator. On
 * success it wraps each returned model in a CollectionsAdapter through toListItems and installs a
 * fresh ItemAdapter through showItems; on failure it logs, toasts and hides the content. The
 * collections field holds whatever list showItems last received until onDestroy clears it, and
 * item action 5001 pushes a CollectionsDetailController.
 */
package com.elmetia.social.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.elmetia.adapter.CollectionsAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionsController extends PagedListPanel implements ItemActionListener {
	/**
	 * Holds the list that showItems last installed; it is null before the first successful load
	 * and after onDestroy.
	 */
	public ArrayList<ListItem> collections;

	public CollectionsController(Context context, Intent params, HashMap<String, Object> extra) {
		super(context, params, extra);
		// The container is read from PanelController at construction, so this page attaches to
		// whatever container is current at that moment.
		setContainer(PanelController.getCurrentContainer());
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.lanvotec_collections_layout;
		pageOptions.priority = 1;
		pageOptions.name = "collections";
	}

	@Override
	public View createView(Context context) {
		View view = super.createView(context);
		listView = (ListView) view.findViewById(R.id.lanvotec_topic_listview);

		// The cast needs AppContext.getContext() to return an Activity; any other Context type
		// throws ClassCastException here.
		Activity activity = (Activity) AppContext.getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		// The footer is inflated with a null parent, so it gets default layout parameters when the
		// ListView adds it.
		View footerView = inflater.inflate(R.layout.lanvotec_adapterview_footer, null);
		footerView.setVisibility(View.VISIBLE);
		footerView.setOnClickListener(null);
		TextView textView = (TextView) footerView.findViewById(R.id.lanvotec_footerview_text);
		textView.setVisibility(View.VISIBLE);
		// The footer always reads "no more collections", because the whole list arrives in one
		// response and there is no further page to load.
		textView.setText(R.string.kt_no_more_collections);
		// The footer is added before any adapter is set, which older ListView versions require for
		// addFooterView.
		listView.addFooterView(footerView);

		// Loading begins as soon as the view exists, so this page needs no separate trigger to
		// fetch data.
		onReload();
		return view;
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams param = new PageParams();
		param.showBack = true;
		param.title = context.getString(R.string.kt_more_collections);
		View titlebar = PageBuilder.createTitleBar(context, this, param);
		return titlebar;
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
	}

	@Override
	public void onDestroy(Context context) {
		collections = null;
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	@Override
	public void onReload() {
		loadCollections();
	}

	public void loadCollections() {
		getAppContext();
		addRequestTag(TopicApi.getCollections(new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest clientRequest, boolean success, Object result, Object error) {

				// The refresh indicator is stopped first, so it ends whether the request succeeds
				// or fails.
				getRefreshView().onRefreshComplete();
				if (success) {
					ListResponseSpec response = (ListResponseSpec) result;
					// A null response leaves the previously shown list in place, but showContent
					// still runs.
					if (response != null)
						showItems(toListItems(response.getItems()));
					showContent();
				} else {
					// The error object is assumed to be a non-null KTError whenever success is
					// false.
					KTError errorResp = (KTError) error;
					KTLog.d("KTCollectionsListController", "postRequestTopicData failed, errorCode = " + errorResp.code);
					ToastUtil.showToast(errorResp.description);
					hideContent();
				}
			}
		}));
	}

	public ArrayList<ListItem> toListItems(ArrayList<JsonModel> items) {
		// A null list counts as size 0, which gives an empty result rather than an exception.
		int size = items == null ? 0 : items.size();

		ArrayList<ListItem> itemList = new ArrayList<ListItem>();
		CollectionsAdapter item;
		for (int i = 0; i < size; i++) {
			// Every model must be a CollectionItem or this cast throws; each item is bound to this
			// controller so its actions come back to onItemAction.
			item = new CollectionsAdapter(this, (CollectionItem) items.get(i));
			itemList.add(item);
		}

		return itemList;
	}

	public void showItems(ArrayList<ListItem> topics) {
		collections = topics;
		// Each call builds a new adapter over the new list instead of updating the old one.
		ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, collections);
		listView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Paging state is reset after the base back handling runs.
		resetLoadState();
	}

	@Override
	public boolean isTransparent() {
		return false;
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.lanvotec_topic_listview };

	}

	@Override
	public void onItemAction(ListItem sender, int actionId, Object parameter) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		switch (actionId) {
		case 5001: {
			params = new HashMap<String, Object>();
			params.put("mode", parameter);
			params.put("source", "collection_list");
			// The detail page receives the action parameter under "mode" and the source tag
			// "collection_list"; any action id other than 5001 is ignored.
			CollectionsDetailController page = new CollectionsDetailController(getAppContext(), null, params);
			pushPage(getAppContext(), page);
			break;
		}
		}
	}

}
