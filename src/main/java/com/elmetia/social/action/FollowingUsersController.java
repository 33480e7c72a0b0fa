/*
 * Shows whom a user follows inside a PageContainer. loadUsers requests the first page of
 * followings for the resolved user. It then pushes either a FollowingPage holding that response
 * or, when the viewer's own list is empty, a RecommendController. Each sub page is pushed once,
 * and recommendShown and followUsersShown track which one is showing; later loads post a refresh
 * notification to it instead. A "kt.recommendusers.refresh" notification reruns loadUsers.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.page.BasePage;
import com.elmetia.profile.settings.FollowingPage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageContainer;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowingUsersController extends BasePage {
	public PageContainer subController;

	public User mode;

	private boolean recommendShown = false;
	private boolean followUsersShown = false;

	public FollowingUsersController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		// The user comes from params "mode". Failing that, it is the logged-in user on one's own
		// profile, else a new User whose id is the first string of the "page-params" extra.
		mode = (User) params.get("mode");

		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
		isFromFollowing = intent.getBooleanExtra("is_fromfollowing", false);
		if (mode == null) {
			if (isMyProfile) {
				mode = LoginManager.getLoginUser();
			} else {
				ArrayList<String> list = intent
						.getStringArrayListExtra("page-params");
				String id = list.get(0);
				User u = new User();
				u.userId = id;
				mode = u;
			}
		}
	}

	public boolean isMyProfile;
	public boolean isFromFollowing;

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_mine_follow;
	}

	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		ViewFlipper viewFlipper = (ViewFlipper) root
				.findViewById(R.id.kt_subcontroller);
		subController = new PageContainer(context, viewFlipper);
		setContainer(subController);

		loadUsers();
		showContent();
	}

	private void loadUsers() {
		showLoading();
		addRequestTag(AccountApi.listFollowing(mode.userId, 0,
				getPageConfig().rows, new KTNetRequestAdapter() {

					@Override
					public void onNetRequestComplete(KTNetRequest req,
							boolean success, Object result, Object extra) {
						if (isDestroyed()) {
							return;
						}
						hideLoading();
						if (success) {
							ListResponseSpec spec = (ListResponseSpec) result;

							ArrayList<JsonModel> models = spec.getItems();

							Intent data = new Intent();
							HashMap<String, Object> params = new HashMap<String, Object>();
							data.putExtra("is_myprofile", isMyProfile);
							data.putExtra("pageSource", getPageSource());
							params.put("mode", mode);
							Context context = getAppContext();
							// The recommend page replaces the list only for one's own empty list;
							// another user with no followings still gets FollowingPage. Marking
							// the list as not shown makes the next non-empty load push
							// FollowingPage again rather than post a refresh.
							if ((models == null || models.isEmpty())
									&& isMyProfile) {
								if (recommendShown) {
									NotificationCenter
											.postNotification("kt.recommend.controller.refresh");
								} else {
									data.putExtra("backController", 1);
									RecommendController subPage = new RecommendController(
											context, data, params);
									subController.pushPage(getAppContext(),
											subPage, null, null);
									recommendShown = true;
								}
								followUsersShown = false;
								return;
							}
							if (followUsersShown) {
								NotificationCenter
										.postNotification("kt.followusers.refresh");
							} else {
								// The fetched response is handed over under "net_response" on the
								// first push; later loads post "kt.followusers.refresh" instead.
								params.put("net_response", result);
								FollowingPage subPage = new FollowingPage(
										context, data, params);
								subController.pushPage(getAppContext(),
										subPage, null, null);
								followUsersShown = true;
							}
							recommendShown = false;

						}

					}

				}));
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams params = new PageParams();
		params.showBack = true;
		params.title = AppContext.getContext().getString(R.string.kt_following);
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public String[] getEventNames() {
		return new String[] { "kt.recommendusers.refresh" };
	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification
				.matchesName("kt.recommendusers.refresh")) {
			loadUsers();
			// The flag is cleared after the request starts, so a callback that runs afterwards
			// pushes a new FollowingPage rather than refreshing the old one.
			followUsersShown = false;
		}
	}

}
