/*
 * Base class for BasePage screens that show a ListView filled one page at a time. bindListView
 * creates a LoadMoreController, whose callbacks drive the footer through setFooterState codes: 0
 * hidden, 1 loading, 2 more available, 3 no more. Subclasses implement onReload to fetch data,
 * then pass results to onDataLoaded and models to updateItems, which maps them through createItem.
 * The listView field must be set by the subclass, because footer and item updates do nothing while
 * it is null.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.collection.LoadMoreController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PagedListPanel extends BasePage {

	public ListView listView;
	public LoadMoreController loadHelper;
	public View footerView;

	public boolean footerVisible;
	public boolean refreshPending = false;

	public PagedListPanel(Context c, Intent intent,
			HashMap<String, Object> extras) {
		super(c, intent, extras);
	}

	public boolean isFirstPage(int pageCode) {
		// Any page code below 1, such as 0, counts as the first page.
		return pageCode < 1;
	}

	/**
	 * Set up load more as well as the footer
	 * 
	 * @param view
	 */
	public void bindListView(AdapterView view) {
		// load more footer
		loadHelper = new LoadMoreController(view, new LoadMoreController.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// When the user reaches the end of the list, the controller triggers a load, which
				// shows the loading footer first.
				startLoading();
			}

			@Override
			public void onPageResult(boolean enable, boolean shouldNotifyNoMore) {
				if (!enable) {
					// State 0 hides the footer. Otherwise state 3 is used when the controller asks
					// for a no-more notice, and state 2 in all other cases.
					setFooterState(0);
				} else {
					setFooterState(shouldNotifyNoMore ? 3 : 2);
				}
			}
		});
		// The page config's rows become the page size and its columns become the controller's
		// mode.
		loadHelper.getPageState().pageSize = getPageConfig().rows;
		loadHelper.getPageState().mode = getPageConfig().columns;
		// footer view
		if (view instanceof ListView) {
			View footer = getFooterView();
			footer.setVisibility(View.GONE);
			((ListView) view).addFooterView(footer);
		}
	}

	/**
	 * Resets the footer and paging state, then reloads.
	 */
	public void resetLoadState() {
		// The paging state is cleared before onReload, so the reload starts from the first page
		// again.
		setFooterState(0);
		if (loadHelper != null) {
			loadHelper.getPageState().reset();
		}
		onReload();
	}

	public void startLoading() {
		// Unlike resetLoadState, this keeps the paging state and shows the spinner before the hook
		// and the reload run.
		setFooterState(1);
		onLoadStarted();

		onReload();
	}

	/**
	 * Hook called before reloading for the next page.
	 */
	public void onLoadStarted() {

	}

	public int getCurrentPage() {
		// This getter and the next two return 0 when no controller exists, whether before
		// bindListView or after onDestroy.
		return loadHelper != null ? loadHelper.getPageState().page
				: 0;
	}

	public int getPageCount() {
		return loadHelper != null ? loadHelper.getPageState().getLoadedCount()
				: 0;
	}

	public int getRows() {
		return getPageConfig().rows;
	}

	public abstract void onReload();

	public long getLoadTimestamp() {
		return loadHelper != null ? loadHelper.getPageState().getFirstTime()
				: 0L;
	}

	public void stopLoader() {
		if (loadHelper != null) {
			loadHelper.getPageState().reset();
		}
	}

	@Override
	public void onDestroy(Context context) {
		// The controller, footer listener and list reference are dropped before the superclass
		// teardown.
		if (loadHelper != null) {
			loadHelper.release();
			loadHelper = null;
		}
		if (footerView != null) {
			footerView.setOnClickListener(null);
			footerView = null;
		}
		listView = null;
		super.onDestroy(context);
	}

	public View getFooterView() {
		if (footerView == null) {
			// The footer is inflated once and then reused. This needs an Activity context, because
			// the context is cast to Activity to get its inflater.
			footerView = ((Activity) getAppContext())
					.getLayoutInflater()
					.inflate(R.layout.lanvotec_adapterview_footer, null);
		}
		return footerView;
	}

	public void showFooter() {
		View footer = getFooterView();
		// The visibility is only changed on the hidden-to-shown transition. hideFooter, by
		// contrast, always applies GONE.
		if (!footerVisible) {
			footerVisible = true;
			footer.setVisibility(View.VISIBLE);
		}
	}

	public void hideFooter() {
		View footer = getFooterView();
		footer.setVisibility(View.GONE);
		footerVisible = false;
	}

	public boolean consumeRefreshFlag() {
		// Reads the flag and clears it, so it reports true only once after being set.
		boolean pc = refreshPending;
		refreshPending = false;
		return pc;
	}

	public void setRefreshPending(boolean refreshPending) {
		this.refreshPending = refreshPending;
	}

	public void setFooterState(int state) {
		if (listView == null) {
			// to avoid NullPointerException
			return;
		}

		View footer = getFooterView();
		View loading = footer.findViewById(R.id.lanvotec_pull_loadingview_progress);
		TextView textView = (TextView) footer.findViewById(R.id.lanvotec_footerview_text);
		switch (state) {
		case 0:
			hideFooter();
            loading.setVisibility(View.GONE);
			footer.findViewById(R.id.lanvotec_pull_loadingview_progress).setVisibility(View.GONE);
			break;
		case 1:
			showFooter();
			loading.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			break;
		case 2: {
			int[] fc = getFooterCounts();
			// State 2 shows text id 0 and state 3 shows text id 1. With the base getFooterCounts
			// both ids are 0, so both states hide the footer.
			if (fc[0] > 0) {
				showFooter();
				loading.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(fc[0]);
			} else {
				hideFooter();
			}
			break;
		}
		case 3: {
			int[] fc = getFooterCounts();
			if (fc[1] > 0) {
				showFooter();
				loading.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(fc[1]);
			} else {
				hideFooter();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * String resource ids for the footer text: index 0 while more pages can be
	 * loaded, index 1 when there are no more. A value of 0 hides the footer.
	 * 
	 * @return
	 */
	public int[] getFooterCounts() {
		return new int[]{0,0};
	}
	
	@Override
	public void onBackPressed() {
		// enforce refresh pending when back
		refreshPending = true;
		if (loadHelper != null) {
			loadHelper.setEnabled(false);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// subclasses override
	public ListItem createItem(JsonModel model) {
		return null;
	}

	public void updateItems(List<JsonModel> items, int page) {
		if (listView == null) {
			return;
		}
		// A first page with no data clears the existing adapter and stops there. If there is no
		// adapter yet, the code falls through and installs an empty one.
		if (isFirstPage(page) && (items == null || items.isEmpty())) {
			ItemAdapter adapter = ItemAdapter.from(listView);
			if (adapter != null) {
				adapter.clear();
				adapter.refresh();
				return;
			}
		}

		if (items == null) {
			items = new ArrayList<JsonModel>();
		}

		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		for (JsonModel model : items) {
			ListItem item = createItem(model);
			// Models for which createItem returns null are dropped. With the base createItem,
			// every model is dropped.
			if (item != null) {
				listItems.add(item);
			}
		}

		// The first page replaces the adapter entirely. Later pages append to the adapter already
		// on the list, so one must exist.
		if (isFirstPage(page)) {
			ItemAdapter adapter = new ItemAdapter(getAppContext(), listView,
					listItems);
			listView.setAdapter(adapter);
		} else {
			ItemAdapter adapter = ItemAdapter.from(listView);
			adapter.addItems(listItems);
			adapter.refresh();
		}
	}

	public void onDataLoaded(final ListResponseSpec result, boolean isEmpty,
			int size) {
		if (loadHelper != null) {
			// Load-more is enabled again, which reverses onBackPressed. The first page is marked
			// loaded only when the result is non-empty.
			loadHelper.setEnabled(true);
		}
		if (!isEmpty && loadHelper != null) {
			loadHelper.setFirstPageLoaded(!isEmpty);
		}
		if (loadHelper != null) {
			loadHelper.onDataLoaded(result, size);
		}

	}
}
