/*
 * Loads the recommended users from TopicApi into a paged list of FollowingAdapter rows, and reacts
 * to the rows' actions and to three notifications. onViewCreated binds the list and starts the
 * first load. onReload sends the request; on reply it fills the page, shows or hides the content
 * and reports the outcome through onDataLoaded. Row taps arrive in onItemAction as numbered
 * actions. handleNotification either resets the load state or redraws the rows already shown.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.FollowingAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.profile.settings.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import java.util.HashMap;

/**
 * Users recommended to follow, shown in place of the following list while the user follows
 * nobody (FollowingUsersController, FollowTabController). Each row can follow its user or open
 * the user's profile; the list reloads on "kt.recommend.controller.refresh".
 */
public class RecommendController extends PagedListPanel implements ItemActionListener {

	public RecommendController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_following_layout;
		options.name = "recommended_users";
	}

	@Override
	public String[] getEventNames() {
		// The refresh event restarts loading; the two topic events only redraw the rows (see
		// handleNotification).
		return new String[] { "kt.recommend.controller.refresh", "kt.followedtopic", "kt.unfollowedtopic" };
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		listView = (ListView) rootView.findViewById(R.id.lanvotec_following_listview);
		bindListView(listView);
		// handleNotification finds the rows through ItemAdapter.from(listView), so the adapter
		// must be set here, before any notification can arrive.
		listView.setAdapter(new ItemAdapter(getAppContext(), listView, null));
		showLoading();
		onReload();
	}

	@Override
	public void onReload() {
		// Read before the request is sent, so the reply is stored under the page that was current
		// when it was asked for.
		final int page = getCurrentPage();
		addRequestTag(TopicApi.getRecommendedUsers(null, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// The page may have closed while the request was in flight; its views are then
				// left alone.
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				ListResponseSpec spec = null;
				if (success) {
					spec = (ListResponseSpec) result;
					updateItems(spec.getItems(), page);
					showContent();
				} else {
					PageUtils.showErrorToast(error);
					hideContent();
				}
				// spec stays null on failure, and the failure flag passed on is !success.
				onDataLoaded(spec, !success, getRows());
			}
		}));
	}

	@Override
	public ListItem createItem(JsonModel model) {
		return new FollowingAdapter((User) model, this, true, true);
	}

	@Override
	public void onItemAction(ListItem item, int action, Object param) {
		// For 4001, param is the row's User. For 4002, param goes to the profile page as its
		// "mode" option.
		if (action == 4001) {
			PageUtils.toggleFollow((User) param, this);
		} else if (action == 4002) {
			HashMap<String, Object> modes = new HashMap<String, Object>();
			modes.put("mode", param);
			pushPage(getAppContext(), new UserProfilePage(AppContext.getContext(), new Intent(), modes));
		}
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.matchesName("kt.recommend.controller.refresh")) {
			resetLoadState();
		} else if (listView != null && ItemAdapter.from(listView) != null) {
			ItemAdapter.from(listView).refresh();
		}
	}
}
