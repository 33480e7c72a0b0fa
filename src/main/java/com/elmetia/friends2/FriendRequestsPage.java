/*
 * Shows the signed-in user's pending friend requests in a paged list and lets the user accept one,
 * reject one through a row popup menu, or reject all of them from the title bar's delete button.
 * onViewCreated binds the list view and calls onReload, which checks login before loadRequests
 * fetches a page and passes it through convertItems and showItems. Accept and reject remove the
 * row through removeRequest only after the server confirms, and the page re-enters itself once the
 * list is empty. On destroy it posts "kt.friend.requests.clear" saying whether the list ended
 * empty, and clears badge 4.
 */
package com.elmetia.friends2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.adapter.FriendRequestAdapter;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.model.ChatTarget;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendRequestsPage extends PagedListPanel implements ItemActionListener {

	public FriendRequestsPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		// Badge 4 is cleared as soon as the page is built, and again in onDestroy.
		Badges.setBadge(4, false);
	}

	@Override
	public void configurePage(BasePage.PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_friendship_request_layout;
		options.name = "friends_request";
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// listView must be assigned before onReload, because showItems and removeRequest both read
		// it.
		listView = (ListView) getRootView().findViewById(R.id.lanvotec_friendrequest_listview);
		onReload();
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.lanvotec_friendrequest_listview };
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.showBack = true;
		params.title = AppContext.getContext().getResources().getString(R.string.kt_friend_requests);
		params.addButton(R.drawable.lanvotec_icon_delete, new ClickListener() {

			@Override
			public void onSingleClick(View button) {
				Context cxt = getAppContext();
				DialogHelper.showDialogByResId(cxt, null, cxt.getString(R.string.kt_warning_delete_content), R.string.kt_delete, R.string.kt_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Login is checked only after the user confirms the dialog; if
								// requireLogin returns false, no request is sent.
								if (!PageUtils.requireLogin(FriendRequestsPage.this, null)) {
									return;
								}

								showLoading();
								int tag = FriendApi.denyAllFriendships(new KTNetRequestAdapter() {

									@Override
									public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
										hideLoading();
										if (success) {
											Context cxt = AppContext.getContext();
											// On success the page calls performTransition with
											// null arguments; on failure the error is cast to
											// KTError and its description is toasted, and the list
											// is left as it was.
											performTransition(cxt, null, null);
										} else {
											KTError ktError = (KTError) error;
											ToastUtil.showToast(ktError.description);
										}
									}
								});
								addRequestTag(tag);
							}
						}, true);
			}
		});
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void onDestroy(Context context) {
		// A null adapter, for example when no load ever succeeded, counts the same as an empty
		// list.
		ItemAdapter sortAdapter = ItemAdapter.from(listView);
		boolean unread = sortAdapter == null || sortAdapter.getCount() == 0;
		// 1 when no requests are left in the list
		Notification notification = new Notification("kt.friend.requests.clear");
		notification.arg1 = unread ? 1 : 0;
		NotificationCenter.enqueueNotification(notification);
		// Nulling listView before the base teardown makes late accept or reject callbacks stop at
		// the null check in removeRequest.
		listView = null;
		Badges.setBadge(4, false);
		super.onDestroy(context);
	}

	/**
	 * Passed unchanged to listFriendRequests on every load; nothing in this class assigns it.
	 */
	public long cursor;

	@Override
	public void onReload() {
		if (!PageUtils.requireLogin(this, null)) {
			return;
		}

		loadRequests();
	}

	public void loadRequests() {
		final int page = getCurrentPage();
		showLoading();

		// The page size of 200 is also passed to onDataLoaded below, so change both together.
		int tag = FriendApi.listFriendRequests(page, 200, cursor, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				hideLoading();

				// hideLoading runs first, then a destroyed page drops the result so the view is
				// not touched.
				if (isDestroyed()) {
					return;
				}

				ListResponseSpec response = null;
				if (success) {
					response = (ListResponseSpec) result;

					ArrayList<JsonModel> items = response.getItems();
					ArrayList<ListItem> convertItems = convertItems(items);
					showItems(convertItems, page);
					showContent();
				} else {
					KTError ktError = (KTError) error;
					ToastUtil.showToast(ktError.description);
					hideContent();
				}

				// Runs on both paths; on failure response is still null and the error flag is
				// true.
				onDataLoaded(response, !success, 200);
			}
		});
		addRequestTag(tag);

	}

	public ArrayList<ListItem> convertItems(ArrayList<JsonModel> dataItems) {
		// A null list gives max 0 and an empty result. Each element is cast to FriendRequest, so
		// any other model type throws ClassCastException.
		int max = dataItems == null ? 0 : dataItems.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < max; i++) {
			FriendRequest sf = (FriendRequest) dataItems.get(i);
			FriendRequestAdapter item = new FriendRequestAdapter(sf, this);
			items.add(item);
		}
		return items;
	}

	public void showItems(ArrayList<ListItem> items, int page) {

		// The first page replaces the adapter, so a reload drops the old rows; later pages append
		// to the adapter already on listView, so one must have been set by an earlier first page.
		if (isFirstPage(page)) {
			ItemAdapter adapter = new ItemAdapter(getAppContext(), listView, items);
			listView.setAdapter(adapter);
		} else {
			ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
			adapter.addItems(items);
			adapter.refresh();
		}
	}

	public void removeRequest(FriendRequest req) {
		// Also returns for a request with no id, because findItem looks rows up by that id.
		if (listView == null || req.getId() == null) {
			return;
		}

		ItemAdapter adapter = ItemAdapter.from(listView);
		ListItem itemToRemove = adapter.findItem(req.getId());
		adapter.removeItem(itemToRemove);
		adapter.refresh();
		// Once the last row goes, for example after accepting the only request, onEnter runs again
		// for this page.
		if (adapter.getCount() <= 0) {
			onEnter(getAppContext());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the base back handling, the pull-to-refresh view is told the refresh is complete.
		getRefreshView().onRefreshComplete();
	}

	public void rejectRequest(final FriendRequest req) {
		if (!PageUtils.requireLogin(this, null)) {
			return;
		}

		showLoading();
		// Rejection is sent by requestId; the local row is removed only when the server reports
		// success.
		int tag = FriendApi.denyFriendship(req.requestId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest arg0, boolean success, Object result, Object error) {
				hideLoading();

				if (success) {
					Context cxt = AppContext.getContext();
					removeRequest(req);
				} else {
					PageUtils.showErrorToast(error);
				}
			}
		});
		addRequestTag(tag);
	}

	@Override
	public void onItemAction(final ListItem item, int action, final Object obj) {
		// Action codes come from the row adapters: 1 accepts, 3 opens the item through
		// openTopicModel, and 4 shows a popup menu whose delete entry rejects the request; any
		// other code is ignored.
		switch (action) {
		case 1:
			acceptRequest((FriendRequest) obj);
			break;
		case 3:
			PageUtils.openTopicModel(this, obj);
			break;
		case 4:
			PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
			params.menuResId = R.menu.lanvotec_menu_friendrequests;
			params.callback = new MenuPopupWindow.MenuItemListener() {

				@Override
				public void onItemClick(MenuPopupWindow menu, MenuItem menuItem) {
					if (menuItem.getItemId() == R.id.kt_menu_delete) {
						rejectRequest((FriendRequest) obj);
					}
				}

				@Override
				public void onCancel(MenuPopupWindow menu) {

				}

			};
			preparePopupParams(params);

			PopupMenuHelper.showListItemMenu(getAppContext(), listView, item, params);
			break;
		default:
			break;
		}
	}

	public void acceptRequest(final FriendRequest req) {
		if (!PageUtils.requireLogin(this, null)) {
			return;
		}

		showLoading();
		int tag = FriendApi.acceptFriendship(req.requestId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest arg0, boolean success, Object result, Object error) {
				hideLoading();

				// On success result is cast to ChatTarget, given the sender's userId, and posted
				// as "kt.friend.accepted" so observers receive it.
				if (success) {
					Context cxt = getAppContext();
					removeRequest(req);
					Notification notification = new Notification("kt.friend.accepted");
					ChatTarget chatTarget = ((ChatTarget) result);
					// req.user must be non-null here, or this throws after the row has already
					// been removed.
					chatTarget.targetUserId = req.user.userId;
					notification.obj = chatTarget;
					NotificationCenter.enqueueNotification(notification);
				} else {
					PageUtils.showErrorToast(error);
				}
			}
		});
		addRequestTag(tag);
	}

}
