package com.elmetia.core.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.friends2.InfluencersPage2;
import com.elmetia.model.User;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicSearchPage;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search screen with two tabs, topics and players, that share one search box in the title bar.
 * Each edit stores the trimmed text in searchKeyword and asks the current tab page, cast to
 * RecentSearchPage, for a suggestion popup. Picking a suggestion writes its label into the box and
 * searches; the keyboard's search action also searches. The pages come from createPage and live in
 * the contentManager of TabPage.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class SearchTabPage extends TabPage {
	public String searchKeyword;
	/**
	 * Set while a picked suggestion is written into the box, so the text change that write causes
	 * does not open another popup.
	 */
	public boolean suppressSearch;

	public SearchTabPage(Context context, Intent intent,
			HashMap<String, Object> extra) {
		super(context, intent, extra);
		// Positions must match tabItems, because TabPage looks up an existing page for a tab by
		// the class at the same index.
		tabClasses = new ArrayList<Class>(2);
		tabClasses.add(TopicSearchPage.class);
		tabClasses.add(InfluencersPage2.class);
		tabItems = new ArrayList<PageTabs.TabItem>(2);
		// Ids 0 and 1 must match the cases in createPage.
		PageTabs.TabItem item = new PageTabs.TabItem(0,
				context.getString(R.string.kt_topics), 0);
		tabItems.add(item);
		item = new PageTabs.TabItem(1,
				context.getString(R.string.kt_players), 0);
		tabItems.add(item);
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		EditText searchEditText = (EditText) getTitleBar().findViewById(
				R.id.lanvotec_simpletitlebar_search);
		searchEditText.requestFocus();
	}

	@Override
	public BasePage createPage(PageTabs.TabItem tabItem) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", getPageSource());
		// Typed as RecentSearchPage because the search box casts the current page to it; an
		// unknown tab id returns null.
		RecentSearchPage pageView = null;
		switch (tabItem.id) {
		case 0: {
			pageView = new TopicSearchPage(getAppContext(), intent, null);
			break;
		}
		case 1: {
			pageView = new InfluencersPage2(getAppContext(), intent, null);
			break;
		}
		}
		return pageView;
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.showBack = true;
		params.leftHidden = true;
		params.searchWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				String query = s.toString();
				searchKeyword = query.trim();
				// Suggestions are requested only when no write is in progress and a tab page is
				// showing.
				if (!suppressSearch && contentManager != null
						&& contentManager.getCurrentPage() != null) {
					((RecentSearchPage) contentManager.getCurrentPage())
							.showSuggestions(searchKeyword, getTitleBar(),
									new MenuPopupWindow.MenuItemListener() {
										@Override
										public void onItemClick(
												MenuPopupWindow menu,
												MenuItem item) {
											Object itemData = ((MenuItemImpl) item)
													.getTag();
											suppressSearch = true;
											String rep = (String) item
													.getTitle();
											if (itemData != null
													&& itemData instanceof User) {
												// A picked user replaces the menu title with the
												// user's nickname.
												rep = ((User) itemData).nickname;
											}
											// Replaces the leading span of the text, as long as
											// the trimmed keyword, with the label; the
											// afterTextChanged call this triggers sees
											// suppressSearch true and opens no popup.
											s.replace(0, searchKeyword.length(),
													rep);
											searchKeyword = rep;
											performSearch(itemData);
										}

										@Override
										public void onCancel(MenuPopupWindow menu) {

										}
									});
				}
				// Reset on every call, so only the nested call made during a suggestion write is
				// suppressed.
				suppressSearch = false;
			}
		};
		// ClickListener ignores repeat taps within its click interval.
		params.searchClickListener = new ClickListener() {
			@Override
			public void onSingleClick(View v) {
				v.requestFocus();
				initViewLayout(v);
			}
		};
		params.searchActionListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				// Unspecified is handled like search, so a plain Enter also submits; blank input
				// is ignored.
				case EditorInfo.IME_ACTION_UNSPECIFIED:
				case EditorInfo.IME_ACTION_SEARCH: {
					String query = v.getText().toString();
					if (!TextUtils.isEmpty(query.trim())) {
						performSearch(null);
					}
					break;
				}
				}
				// Returning false leaves the default editor action handling in place.
				return false;
			}
		};
		return PageBuilder.createTitleBar(context, this, params);
	}

	public void performSearch(Object data) {
		if (contentManager != null
				&& contentManager.getCurrentPage() != null) {
			// Any open suggestion popup is closed before the search is handed to the current tab
			// page.
			PopupMenuHelper.dismissPopupMenu();
			((RecentSearchPage) contentManager.getCurrentPage()).submitSearch(
					searchKeyword, data);
		}
	}

	@Override
	public void onDestroy(Context activityContext) {
		super.onDestroy(activityContext);

	}

}
