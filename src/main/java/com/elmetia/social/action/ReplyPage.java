/*
 * Lists one user's content in one of four modes set by the intent's "type" extra: type 1 loads
 * user topics, 4 loads user videos, 2 loads sent notifications and 3 loads received notifications.
 * The constructor decides which User to query. That user's id and the type then drive the request
 * in onReload, the page name, the title, the footers and which badge is cleared. Each request gets
 * a listener from createRequestListener that remembers its page number, merges the results with
 * updateItems and reports to onDataLoaded. Taps on items come back through onItemAction and push
 * reply, answer or topic pages. The reply events listed in getEventNames make handleNotification
 * reset paging.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.Notification;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.profile.settings.SubReplyPage;
import com.elmetia.sdk.R;
import com.elmetia.d.adapter.Draft;
import com.elmetia.d.adapter.UserTopicAdapter;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ReplyPage extends PagedListPanel implements ItemActionListener {
	/**
	 * The user whose id every request in onReload sends; the constructor always leaves it set.
	 */
	public User mode;
	// 1: topics, 2: replies, 3: reply notifications, 4: topics in review
	public int type;
	public boolean isMyProfile;

	public ReplyPage(Context context, Intent params, HashMap<String, Object> extras) {
		super(context, params, extras);
		// extras must be non-null, because a User passed under "mode" is read directly from it.
		mode = (User) (extras.get("mode"));
		// A null intent counts as someone else's profile.
		isMyProfile = params == null ? false : params.getBooleanExtra("is_myprofile", false);
		if (mode == null) {
			if (!isMyProfile) {
				// When no User is passed and is_myprofile is false, params must be non-null and
				// its "page-params" list must carry the user id as its first entry.
				ArrayList<String> pageParams = params.getStringArrayListExtra("page-params");
				String userId = pageParams.get(0);
				User user = new User();
				user.userId = userId;
				mode = user;
			} else {
				// On the viewer's own profile, the logged-in user is used instead.
				mode = LoginManager.getLoginUser();
			}
		}
		if (params != null) {
			// Without an intent, type keeps its default of 0, which matches no branch in onReload,
			// configurePage or getFooterCounts.
			type = params.getIntExtra("type", 1);
		}
	}

	@Override
	public ListItem createItem(JsonModel model) {
		// Every row model must be a Draft, and the row adapter receives the mode so it can render
		// the row for it.
		return new UserTopicAdapter(this, (Draft) model, type);
	}

	@Override
	public void onReload() {
		// The page number and size are read before the request goes out, and both are fixed into
		// the listener so a late reply still updates the page it asked for.
		int pageSize = getRows();
		int page = getCurrentPage();
		showLoading();
		if (1 == type) {
			// 用户话题
			int netReq = TopicApi.getUserTopics(this.mode.userId, page, pageSize, getLoadTimestamp(), createRequestListener(page, pageSize));
			addRequestTag(netReq);
		} else if (4 == type) {
			int netReq = TopicApi.getUserVideos(this.mode.userId, page, pageSize, getLoadTimestamp(), createRequestListener(page, pageSize));
			addRequestTag(netReq);
		} else if (2 == type) {
			int netReq = TopicApi.getSentNotifications(this.mode.userId, page, pageSize, createRequestListener(page, pageSize));
			addRequestTag(netReq);
		} else if (3 == type) {
			int netReq = TopicApi.getNotifications(this.mode.userId, page, pageSize, createRequestListener(page, pageSize));
			addRequestTag(netReq);
		}
	}

	/**
	 * The listener always hides the loading state, calls onDataLoaded and ends the refresh,
	 * whether the request succeeds or fails.
	 */
	public KTNetRequestListener createRequestListener(final int page, final int pageSize) {
		KTNetRequestListener listener = new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest clientRequest, boolean success, Object result, Object error) {
				hideLoading();
				ListResponseSpec response = null;
				if (success) {
					// The result is cast to ListResponseSpec on success and is used without a null
					// check in both branches.
					response = (ListResponseSpec) result;
					if (type == 1) {
						hideLoading();
						if (success) {
							ArrayList<JsonModel> items = response.getItems();
							updateItems(items, page);
							showContent();
						} else {
							KTError ktError = ((KTError) error);
							ToastUtil.showToast(ktError.description);
						}
					} else {
						// Types 2, 3 and 4 merge the page in the same way as type 1.
						updateItems(response.getItems(), page);
						showContent();
					}
				} else {
					// On failure the error goes to PageUtils for the toast and the list is hidden;
					// response stays null for onDataLoaded.
					PageUtils.showErrorToast(error);
					hideContent();
				}
				// The second argument reports whether the request failed, which the base class
				// uses together with the page size.
				onDataLoaded(response, !success, pageSize);
				getRefreshView().onRefreshComplete();
			}
		};
		return listener;
	}

	@Override
	public void onBackPressed() {
		// super is not called. This only cancels loading and resets paging, and
		// handleNotification uses it for that.
		stopLoader();
		resetLoadState();
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.kt_user_topics;
		// Pages are requested 20 rows at a time.
		pageOptions.rows = 20;
		pageOptions.priority = 1;
		if (1 == type) {
			pageOptions.name = isMyProfile ? "my_topics" : "user_topics";
		} else if (4 == type) {
			pageOptions.name = "my_inreview_topics";
		} else if (2 == type) {
			pageOptions.name = isMyProfile ? "my_replies" : "user_replies";
		} else if (3 == type) {
			// The name is kept exactly as written because it is the page's identifier string.
			pageOptions.name = "my_notifacations";
		}
	}

	@Override
	public String[] getEventNames() {
		// These must match the names tested in handleNotification.
		return new String[] { "kt.deletedreply", "kt.deletedsubreply", "kt.createdreply", "kt.createsubreply" };
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		// The list is bound and paging is reset before the first load, so onReload starts from the
		// base class's first page.
		listView = (ListView) contentView.findViewById(R.id.kt_list);
		bindListView(listView);
		resetLoadState();

		if (4 == type) {
			// Opening the type 4 list clears badge 1024 and opening the type 3 list clears badge
			// 8; the other types leave badges unchanged.
			Badges.setBadge(1024, false);
		} else if (3 == type) {
			Badges.setBadge(8, false);
		}
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams param = new PageParams();
		param.showBack = true;
		int titleStrId = 0;
		switch (type) {
		case 1:
			titleStrId = R.string.kt_topics;
			break;
		case 4:
			titleStrId = R.string.kt_in_review;
			break;
		case 2:
			titleStrId = R.string.kt_profile_reply;
			break;
		case 3:
			titleStrId = R.string.kt_reply_notify;
			break;
		default:
			break;
		}
		// A type outside 1 to 4 leaves titleStrId at 0, and that id is passed to getString.
		param.title = AppContext.getContext().getResources().getString(titleStrId);
		View titlebar = PageBuilder.createTitleBar(getAppContext(), this, param);

		return titlebar;
	}

	@Override
	public void onItemAction(ListItem sender, int actionId, Object parameter) {

		switch (actionId) {
		case 1: {
			if (1 == type) {
				// In the topics list the parameter is handed to openTopicList as it is.
				PageUtils.openTopicList(getAppContext(), this, parameter);
			} else if (3 == type || 2 == type) {
				// In both notification lists the parameter is a Notification; its own type picks
				// the target, with 0 opening the reply thread and 1 opening the answer thread.
				com.elmetia.model.Notification mode = (com.elmetia.model.Notification) parameter;
				if (mode.type == 0) {
					HashMap<String, Object> map = new HashMap<String, Object>(1);
					Reply reply = mode.reply;
					if (reply != null) {
						// Time and creator extras are cleared before the reply goes to the
						// sub-reply page in this package.
						reply.extraTime = 0;
						reply.extraCreator = null;
						map.put("mode", reply);
						com.elmetia.social.action.SubReplyPage page = new com.elmetia.social.action.SubReplyPage(getAppContext(), null, map);
						pushPage(getAppContext(), page);
					}
				} else if (mode.type == 1) {

					if (mode.replyAnswer != null) {
						HashMap<String, Object> map = new HashMap<String, Object>(1);
						map.put("replyAnswerId", mode.replyAnswer.replyAnswerId);
						// This SubReplyPage is the one imported from profile.settings, and it is
						// opened by replyAnswerId alone.
						SubReplyPage page = new SubReplyPage(getAppContext(), null, map);
						pushPage(getAppContext(), page);
					}

				}
			}
			break;

		}
		case 50: {
			String url = (String) parameter;
			TopicActions.openImagePreview(url, listView, ReplyPage.this, true);
			break;
		}

		case 2: {
			com.elmetia.model.Notification modeNotification = (com.elmetia.model.Notification) parameter;
			// The action works on the notification's copied draft and dispatches on its runtime
			// class.
			Draft mode = modeNotification.copy();
			if (mode instanceof Reply) {
				HashMap<String, Object> map = new HashMap<String, Object>(1);
				Reply reply = (Reply) mode;
				reply.extraTime = 0;
				reply.extraCreator = null;
				map.put("mode", reply);
				com.elmetia.social.action.SubReplyPage page = new com.elmetia.social.action.SubReplyPage(getAppContext(), null, map);
				pushPage(getAppContext(), page);
			} else if (mode instanceof Topic) {
				PageUtils.openTopicList(getAppContext(), this, mode);
			} else if (mode instanceof Answer) {
				HashMap<String, Object> map = new HashMap<String, Object>(1);
				if (modeNotification.targetReplyAnswer != null) {
					// The target answer's id is preferred; otherwise the notification's own
					// replyAnswer must be non-null.
					map.put("replyAnswerId", modeNotification.targetReplyAnswer.replyAnswerId);
				} else {
					map.put("replyAnswerId", modeNotification.replyAnswer.replyAnswerId);
				}
				SubReplyPage page = new SubReplyPage(getAppContext(), null, map);
				pushPage(getAppContext(), page);
			}
			break;
		}

		case 3: {
			// The parameter must be a Draft, and the page that opens is the one for its target.
			PageUtils.openTopicModel(this, ((Draft) parameter).getTarget());
			break;
		}
		default:
			break;

		}

	}

	public void refreshAdapter() {
		if (listView != null) {
			// This looks up the adapter already attached to the list; it does nothing before the
			// list or adapter exists.
			ItemAdapter adapter = ItemAdapter.from(listView);
			if (adapter != null) {
				adapter.refresh();
			}
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Rows are redrawn on return so that changes made in pushed pages show up.
		refreshAdapter();
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.matchesName("kt.deletedreply") || notification.matchesName("kt.deletedsubreply")) {
			// Every matching reply event cancels loading and resets paging through onBackPressed,
			// so the page is not closed.
			onBackPressed();
		} else if (notification.matchesName("kt.createdreply") || notification.matchesName("kt.createsubreply")) {
			onBackPressed();
		}
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.kt_list };
	}

	@Override
	public int[] getFooterCounts() {
		// Each pair holds two string ids, the first a "no more" message and the second an empty
		// message; any other type returns null.
		int[] footers = null;
		switch (type) {
		case 1:
			footers = new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
			break;
		case 4:
			footers = new int[] { R.string.kt_no_more_topic, R.string.kt_not_have_review };
			break;
		case 2:
			footers = new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
			break;
		case 3:
			footers = new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
			break;
		}
		return footers;
	}

}
