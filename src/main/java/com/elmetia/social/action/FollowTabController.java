/*
 * Embedded tab that shows either the followed-topics list or a recommendation page inside a
 * PageContainer built on the layout's ViewFlipper. loadRecommend asks TopicApi for at most one
 * followed topic (from 0, size 1) to learn whether the user follows any. showSubPage then picks
 * the page: being logged in, not asked to recommend and not having an empty result gives
 * FollowingTopicsController; any other case gives RecommendController. Each sub page is pushed
 * once until onDestroy resets the flags; later calls post a refresh notification to the page
 * already shown.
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
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;
import com.elmetia.widget.PageContainer;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowTabController extends BasePage {
	public PageContainer subController;
	/**
	 * Set once the matching sub page has been pushed, so repeated loads refresh it instead of
	 * pushing a duplicate.
	 */
	private boolean recommendShown = false;
	private boolean followTopicsShown = false;

	public FollowTabController(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		if (intent != null) {
			isShowRecommend = intent.getBooleanExtra("isShowRecommend", false);
			refreshList = intent.getBooleanExtra("refreshlist", false);
		}
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_mine_follow;
		// embedded is set for this tab page.
		options.embedded = true;
	}

	private boolean isShowRecommend;
	private boolean refreshList;

	@Override
	public void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		ViewFlipper viewFlipper = (ViewFlipper) root
				.findViewById(R.id.kt_subcontroller);
		subController = new PageContainer(context, viewFlipper);
		setContainer(subController);
		// With "refreshlist" the followed-topics check runs first; otherwise the sub page is
		// picked at once from login state and isShowRecommend alone.
		if (refreshList) {
			loadRecommend();
		} else {
			showSubPage((ArrayList<JsonModel>) null);
		}

	}

	private void showSubPage(ArrayList<JsonModel> models) {
		Context context = getAppContext();
		Intent data = new Intent();
		data.putExtra("pageSource", getPageSource());
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Only a non-null empty list forces the recommend page; null means nothing was fetched.
		// Example, logged in with isShowRecommend false: an empty list gives RecommendController,
		// while null or one topic gives FollowingTopicsController.
		boolean notRecommend = false;
		if (models != null && models.isEmpty())
			notRecommend = true;
		if (LoginManager.isLoggedIn() && !isShowRecommend && !notRecommend) {
			if (followTopicsShown) {
				NotificationCenter
						.postNotification("kt.followtopics.refresh");
			} else {
				FollowingTopicsController followTopicsTab = new FollowingTopicsController(
						context, data, params);
				subController.pushPage(getAppContext(), followTopicsTab, null,
						null);
				followTopicsShown = true;
			}
		} else {
			if (recommendShown) {
				NotificationCenter
						.postNotification("kt.recommend.controller.refresh");
			} else {
				data.putExtra("backController", 2);
				RecommendController subPage = new RecommendController(context,
						data, params);
				subController.pushPage(getAppContext(), subPage, null, null);
				recommendShown = true;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		loadRecommend();
	}

	/**
	 * Logged-out users skip the request and go straight to showSubPage(null), which then picks the
	 * recommend page.
	 */
	public void loadRecommend() {
		if (!LoginManager.isLoggedIn()) {
			showSubPage((ArrayList<JsonModel>) null);
			return;
		}
		// 获取关注话题
		TopicApi.getFollowedTopics(0, 1, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest req,
					boolean success, Object result, Object extra) {
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				// A null spec or item list ends here with no sub page shown. A failed request goes
				// on with null, which shows the followed topics for a logged-in user without
				// isShowRecommend.
				if (success) {
					ListResponseSpec spec = (ListResponseSpec) result;
					if (spec == null) {
						return;
					}
					ArrayList<JsonModel> models = spec.getItems();
					if (models == null) {
						return;
					}
					// Finding at least one followed topic clears isShowRecommend, so the followed
					// list wins even if the intent asked for recommendations.
					if (!models.isEmpty()) {
						isShowRecommend = false;
					}
					showSubPage(models);
				} else {
					showSubPage((ArrayList<JsonModel>) null);
				}
			}
		});
	}

	@Override
	public String[] getEventNames() {
		return new String[] { "kt.recommendtopics.refresh" };
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification
				.matchesName("kt.recommendtopics.refresh")) {
			loadRecommend();
		}
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
		followTopicsShown = false;
		recommendShown = false;
	}

}
