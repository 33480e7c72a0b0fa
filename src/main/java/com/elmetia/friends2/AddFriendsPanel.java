/*
 * Shows users to invite as friends: suggestions by default, or paged search results once a keyword
 * is submitted. onViewCreated calls refresh, which binds the list view and, after a login check,
 * loads suggestions through listSpecifiedUsers. Submitting the search box sets searching and
 * reloads through searchFriendUsers. Each user becomes an InviteUserAdapter row that reports
 * select, deselect and open actions back through onItemAction. selectedItems decides whether the
 * invite button is enabled, and the button sends one friend request covering every selected user.
 */
package com.elmetia.friends2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.adapter.InviteUserAdapter;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageUtils;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 添加朋友（邀请加入）。
 * 
 */
public class AddFriendsPanel extends PagedListPanel implements
		ItemActionListener {

	public final int pageSize = 20;
	public String keyword;
	public boolean searching;// 是否再搜索
	/**
	 * True when any SNS plugin supports either posting status or requesting friends for the
	 * current region.
	 */
	public boolean hasSnsPlugins;
	/**
	 * Holds the list most recently passed to toItems.
	 */
	public ArrayList<JsonModel> users = null;
	public ItemAdapter adapter = null;
	public boolean attached = false;
	boolean chinaRegion;

	/**
	 * Rows the user has checked, in selection order. It is cleared on every suggestion load and
	 * set to null in onDestroy.
	 */
	public ArrayList<InviteUserAdapter> selectedItems = new ArrayList<InviteUserAdapter>();

	ArrayList<ListItem> displayItems;

	public AddFriendsPanel(Context context, Intent intent,
			HashMap<String, Object> viewParams) {
		super(context, intent, viewParams);
		users = new ArrayList<JsonModel>();
		searching = false;
		chinaRegion = DeviceInfo.getRegion() == 0;
		// Region code 0 selects the "China" plugin set, and any other code selects
		// "International".
		ArrayList<KTPlugin> ps = KTSNS.pluginsWithActionSupported(getAppContext(),
				"postStatus", chinaRegion ? "China"
						: "International");
		ArrayList<KTPlugin> ps2 = KTSNS.pluginsWithActionSupported(getAppContext(),
				"requestFriends", chinaRegion ? "China"
						: "International");

		hasSnsPlugins = (ps != null && !ps.isEmpty())
				|| (ps2 != null && !ps2.isEmpty());
	}

	@Override
	public String[] getEventNames() {
		// A login event reloads the list, and an invite-sent event marks the invited user's row;
		// see handleNotification.
		return new String[] { "kt.login", "kt.friend.invi.sent", "kt.friend.snsinv", };
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.lanvotec_players_listview };
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_add_friend_players_layout;
		options.name = "";
		// Only clicks on the invite button reach onViewClicked.
		options.clickableIds = new int[] { R.id.lanvotec_add_friends_action };
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		// The first load happens here, once the root view exists for the lookups by id.
		refresh();
	}

	public void refresh() {
		initListView();
		resetSearch();
	}

	@Override
	public View createTitleBar(Context context) {

		PageParams params = new PageParams();
		params.showBack = true;
		params.title = getAppContext().getResources().getString(
				R.string.kt_add_friends);
		params.addSearchButton();
		params.searchClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};

		params.searchActionListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH: {
					// Blank or whitespace-only input is ignored, so the current list stays as it
					// is.
					if (!TextUtils.isEmpty(v.getText().toString().trim())) {
						releaseViews();
						searchNow();
					}
					break;
				}
				}
				// Returning false leaves the action to default handling as well.
				return false;
			}
		};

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
			public void afterTextChanged(Editable s) {
				// The untrimmed text is checked first, so only a completely emptied box goes back
				// to suggestions. A box holding only spaces leaves the list unchanged. keyword is
				// then stored trimmed.
				keyword = s.toString();
				if (keyword.length() == 0) {
					resetSearch();
				}
				keyword = s.toString().trim();
			}
		};

		return PageBuilder.createTitleBar(context, this, params);
	}

	public void initListView() {
		((Activity) getAppContext()).getLayoutInflater();
		listView = (ListView) getRootView().findViewById(
				R.id.lanvotec_players_listview);

		PageUtils.attachScrollClearFocus(listView);

		// Earlier selections are dropped because the rows are about to be rebuilt.
		selectedItems.clear();
	}

	public void resetSearch() {
		stopLoader();
		loadFriendSuggestions();
	}

	public void searchNow() {
		stopLoader();
		// searching is never set back to false in this class. After a first search, every
		// onReload, including the one after login, runs a search instead of loading suggestions.
		searching = true;
		releaseViews();
		onReload();
	}

	@Override
	public void bindListView(AdapterView listView) {
		super.bindListView(listView);
	}

	@Override
	public void onReload() {
		if (searching) {
			// Page and timestamp are captured now, so the callback handles the page that was
			// actually requested.
			final int page = getCurrentPage();
			final long timestamp = getLoadTimestamp();

			showLoading();
			// Count is sent empty, and page and timestamp go as decimal text; page 2, for example,
			// becomes "2".
			addRequestTag(FriendApi.searchFriendUsers(keyword, "" + page, "",
					"" + timestamp, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request,
								boolean succeeded, Object successObject,
								Object errorObject) {
							// The panel may be destroyed before the reply arrives, and in that
							// case the reply is ignored.
							if (!isDestroyed()) {
								ListResponseSpec data = null;

								hideLoading();
								if (succeeded) {
									data = (ListResponseSpec) successObject;
									if (data != null) {
										// An empty first page disables the invite button and shows
										// a no-results toast. An empty later page just appends
										// nothing.
										if (isFirstPage(page)
												&& data.getItems().size() == 0) {
											getRootView()
													.findViewById(
															R.id.lanvotec_add_friends_action)
													.setEnabled(false);
											ToastUtil
													.showToast(R.string.kt_no_results);
										}

										ArrayList<JsonModel> items = data
												.getItems();
										showItems(toItems(items), page);
									}
								} else {
									PageUtils.showErrorToast(errorObject);
								}
								// data stays null on failure, and the error flag is passed as the
								// negation of succeeded.
								onDataLoaded(data, !succeeded, 200);
							}
						}
					}));
		} else {
			loadFriendSuggestions();
		}
	}

	public void loadFriendSuggestions() {
		// 检测登录
		LoginSettings settings = new LoginSettings();
		// Auto-login is switched off in standalone mode, and only one retry is allowed.
		settings.autoLogin = !standaloneMode;
		settings.retryCount = 1;

		Intent intent = null;

		// If login is still required the load stops here. handleNotification calls onReload when
		// the login event arrives.
		if (!PageUtils.requireLogin(this, settings, intent)) {
			return;
		}

		if (!isDestroyed()) {
			selectedItems.clear();
			// The button stays disabled until a row is selected again.
			getRootView().findViewById(R.id.lanvotec_add_friends_action)
					.setEnabled(false);
			showLoading();
			// Suggestions are not paged: results are always shown as page 0, unlike the search
			// path.
			addRequestTag(FriendApi.listSpecifiedUsers("", null, null,
					new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest request,
								boolean succeeded, Object successObject,
								Object errorObject) {
							if (!isDestroyed()) {
								ListResponseSpec data = null;

								hideLoading();

								if (succeeded) {
									data = (ListResponseSpec) successObject;
									if (data != null) {
										ArrayList<JsonModel> items = data
												.getItems();
										showItems(toItems(items), 0);
									}
									// On failure the content is hidden rather than left showing
									// rows from the previous load.
									showContent();
								} else {
									PageUtils.showErrorToast(errorObject);
									hideContent();
								}

								onDataLoaded(data, !succeeded, 15);
							}
						}
					}));
		}
	}

	public ArrayList<ListItem> toItems(ArrayList<JsonModel> users) {
		// Keeps the raw list and wraps each entry, which must be a User, in an unselected
		// InviteUserAdapter row. A null list gives an empty result.
		this.users = users;
		int count = users == null ? 0 : users.size();
		ArrayList<ListItem> ret = new ArrayList<ListItem>();
		User user;

		for (int i = 0; i < count; ++i) {
			user = (User) users.get(i);
			ret.add(new InviteUserAdapter(this, user, false));
		}
		return ret;
	}

	public void showItems(ArrayList<ListItem> items, int page) {
		this.displayItems = items;

		ListView listView = (ListView) getRootView().findViewById(
				R.id.lanvotec_players_listview);

		// The first page installs a new adapter on this.listView. Later pages append to the
		// adapter already attached to the view found by id, then refresh it.
		if (isFirstPage(page)) {
			adapter = new ItemAdapter(getAppContext(), this.listView, items);
			this.listView.setAdapter(adapter);
		} else {
			adapter = ItemAdapter.from(listView);
			adapter.addItems(items);
			adapter.refresh();
		}
	}

	public void inviteSelected() {
		if (!PageUtils.requireLogin(this, null)) {
			return;
		}
		if (selectedItems.isEmpty()) {
			return;
		}

		InviteUserAdapter item;
		// Builds comma-separated ids: users u1 and u2 give "u1,u2,", and the trailing comma is cut
		// to leave "u1,u2".
		String ids = "";
		for (Iterator i = selectedItems.iterator(); i.hasNext();) {
			item = (InviteUserAdapter) i.next();
			ids += ((User) item.getData()).userId + ",";
		}

		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}

		showLoading();
		addRequestTag(FriendApi.requestFriendship(ids,
				new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean succeeded, Object successObject,
							Object errorObject) {
						hideLoading();
						// On success the button is disabled and each selected row gets event 1,
						// the same event sent for an invite-sent notification. The selection is
						// then emptied and the list redrawn.
						if (succeeded) {
							getRootView()
									.findViewById(
											R.id.lanvotec_add_friends_action)
									.setEnabled(false);
							InviteUserAdapter item;
							for (Iterator i = selectedItems.iterator(); i
									.hasNext();) {
								item = (InviteUserAdapter) i.next();
								item.handleEvent(1, 0, null);
							}
							selectedItems.clear();
							adapter.refresh();
						} else {
							PageUtils.showErrorToast(errorObject);
						}
					}
				}));
	}

	@Override
	public void onPause(Context activityContext) {
		DisplayUtil.hideKeyboard(getRootView());
		super.onPause(activityContext);
		// attached is true while the panel is paused and becomes false again in onResume.
		attached = true;
	}

	@Override
	public void onDestroy(Context activityContext) {
		// The selection list is emptied and dropped, so selectedItems is null from here on.
		if (selectedItems != null) {
			selectedItems.clear();
			selectedItems = null;
		}
		super.onDestroy(activityContext);
	}

	@Override
	public void onResume(Context activityContext) {
		super.onResume(activityContext);
		attached = false;
	}

	@Override
	public void handleNotification(Notification notice) {
		super.handleNotification(notice);
		// A login event reruns onReload, which repeats whichever load the searching flag selects.
		if (LoginManager.isLoginEvent(notice)) {
			onReload();
		} else if (notice.matchesName("kt.friend.invi.sent")) {
			User user = (User) notice.obj;
			if (user != null) {
				if (listView != null) {
					ItemAdapter adapter = ItemAdapter
							.from(listView);
					if (adapter != null) {
						// The row is found by the user's id. It gets event 1, is removed from the
						// selection (which may disable the button) and is redrawn.
						ListItem item = adapter.findItem(user.userId);
						if (item != null) {
							item.handleEvent(1, 0, null);
							deselectItem((InviteUserAdapter) item);
							adapter.refresh();
						}
					}
				}
			}
		}
	}

	@Override
	public void onViewClicked(View v) {
		if (v.getId() == R.id.lanvotec_add_friends_action) {
			inviteSelected();
		}
	}

	public void selectItem(InviteUserAdapter item) {
		selectedItems.add(item);
		// The button is enabled only while at least one row is selected.
		getRootView().findViewById(R.id.lanvotec_add_friends_action)
				.setEnabled(!selectedItems.isEmpty());
	}

	public void deselectItem(InviteUserAdapter item) {
		selectedItems.remove(item);
		// Removing the last selected row disables the button.
		getRootView().findViewById(R.id.lanvotec_add_friends_action)
				.setEnabled(!selectedItems.isEmpty());
	}

	@Override
	public void onItemAction(ListItem from, int action, Object object) {
		switch (action) {
		case 0: // 选中
			selectItem((InviteUserAdapter) object);
			break;
		case 1: // 取消选中
			deselectItem((InviteUserAdapter) object);
			break;
		case 2: // 点击用户
			PageUtils.openTopicModel(this, object);
			break;

		default:
			break;
		}
	}

}
