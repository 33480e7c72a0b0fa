/*
 * Inbox list page that pages through messages from the server. The first load, with cursor at 0,
 * first queries the last message id from a stored preference and only then fetches messages. Later
 * loads fetch from the cursor, which each response advances. Each page's MessageItems are wrapped
 * as MsgBoxAdapter rows and replace or extend the items list. Unread ids in the page are then
 * reported as read, and promoted units are loaded and inserted into the same list. Row actions
 * dispatch by numeric code to preview, download, reward, game, topic or collection handling, and
 * most of them report the click.
 */
package com.elmetia.msgbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.MsgBoxAdapter;
import com.elmetia.adapter.PromotedListItem;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppConfig2;
import com.elmetia.login.LoginManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageIdManager;
import com.elmetia.core.api.MessageRequests;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.MessageItem;
import com.elmetia.model.Topic;
import com.elmetia.network.request.RequestManager;
import com.elmetia.notice.NoticeStack;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.pagination.GameInformPagination;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.reward.RewardClaimer;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CollectionsDetailController;
import com.elmetia.social.action.TopicPage;
import com.elmetia.support.PromoteDialogs;
import com.elmetia.support.ToastUtil;
import com.elmetia.page.BasePage.PageOptions;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 消息盒子page
 */

public class MsgBoxListPage extends PagedListPanel implements ItemActionListener {
	/**
	 * 0 marks a fresh start: onReload then runs the id query first. After each successful page it
	 * holds the parsed lastMsgId of that response.
	 */
	public int cursor = 0; //拉取消息列表的游标
	/**
	 * showItems sets this false. onBackPressed resets paging only while it is false, and otherwise
	 * just refreshes the adapter.
	 */
	public boolean isReloading; // 为true时返回页面不重新拉取列表
	/**
	 * Backing list for the adapter. Later pages are appended to it, promoted rows are inserted
	 * into it, and onDestroy drops it.
	 */
	public ArrayList<ListItem> items;
	/**
	 * Looked up by id at construction. onDestroy checks it for null before deactivating it.
	 */
	KTPromotePosition adPosition;

	public MsgBoxListPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// Notice stack entry 1 and badge 1 are cleared as soon as the page is built, before any
		// list loads.
		NoticeStack.getInstance().clear(1);
		Badges.setBadge(1, false);
		
		adPosition = KTPromoteManager.positionById("ad_inbox_list");
	}

	@Override
	public void configurePage(PageOptions options){
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_msgbox_layout;
		options.name = "inbox";
	}
	
	@Override
	public String[] getEventNames() {
		// While logged out, the page listens only for the login-status change, which
		// handleNotification turns into a refresh.
		if (!LoginManager.isLoggedIn()) {
			// 未登录的情况,只处理登陆成功的消息
			return new String[] { "kt.loginstatus.changed" };
		}

		return super.getEventNames();
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		PanelController.markActionHandled("action-open-msgbox");

		listView = (ListView) view.findViewById(R.id.lanvotec_msgbox_listview);
		bindListView(listView);
		// An adapter with no items is attached so the list is valid while loading is shown and the
		// first request is in flight.
		listView.setAdapter(new ItemAdapter(getAppContext(), listView, null));
		showLoading();

		onReload();
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams param = new PageBuilder.PageParams();
		param.title = context.getString(R.string.kt_inbox);
		param.showBack = true;

		return PageBuilder.createTitleBar(context, this, param);
	}

	@Override
	public void onDestroy(Context context) {
		items = null;
		CoreConfig.pendingMessages.clear();
		CoreConfig.pendingReplies.clear();
		if(adPosition != null){
			PromoteDialogs.deactivatePosition(adPosition);
		}
		super.onDestroy(context);
	}

	@Override
	public void onReload() {
		if (cursor ==0) { // 第一次加载，需要首先加载msgid
			SharedPreferences sp = KTPreferences.getPreferences(AppContext.getContext());
			// Defaults to "0" when no id has been stored yet.
			String lastMsgId = sp.getString("kt_query_last_msgid", "0");
			addRequestTag(MessageRequests.queryLastMsgId(lastMsgId, new KTNetRequestAdapter() {

				@Override
				public void onNetRequestComplete(final KTNetRequest req,
												 final boolean suc, final Object data, final Object res) {

					// loadMessages runs in this callback whether or not the query succeeded, so
					// the message fetch always waits for the id query.
					MessageIdManager.getInstance().handleQueryResult(suc, data, res);
					loadMessages();
				}
			}));
		} else {
			loadMessages();
		}
	}

	public void loadMessages() {
		// getRows gives the page size, which is also passed to onDataLoaded.
		final int maxCount = getRows();
		KTNetRequest doPostRequest = MessageRequests.fetchMessages(cursor, maxCount, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(final KTNetRequest req,
											 final boolean suc, final Object postResult,
											 final Object failureReason) {
				if (isDestroyed()) {
					return;
				}
				GameInformPagination listObj = null;
				// The page count and current page are read before showItems changes the list, so
				// they describe the state before this response.
				final int totalCount = getPageCount();
				int currentPage = getCurrentPage();
				hideLoading();
				ItemAdapter.from(listView).refresh();

				if (suc) {
					listObj = (GameInformPagination) postResult;
					if (listObj != null) {
						ArrayList<JsonModel> messageItemsArray = listObj.getItems();
						// On the first page, recentMessages is reduced to at most the newest item,
						// or emptied when the page has none.
						if (isFirstPage(currentPage) && messageItemsArray!=null) {
							// 第一次加载清除掉以前获取的消息
							if (!messageItemsArray.isEmpty()) {
								AppConfig2.recentMessages.clear();
								AppConfig2.recentMessages.add((MessageItem) messageItemsArray.get(0));
							} else {
								AppConfig2.recentMessages.clear();
							}
						}
						// lastMsgId must be a decimal int string, or parseInt throws before any
						// items are shown.
						cursor = Integer.parseInt(listObj.lastMsgId);
						final ArrayList<ListItem> items = buildItems(messageItemsArray);
						showItems(items, totalCount);
						reportRead(messageItemsArray);
					}
					showContent();
				} else {
					// On failure the reason is expected to be a KTError; its description is shown
					// as a toast and the content is hidden.
					KTError detail = (KTError) failureReason;
					KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + detail.code);
					ToastUtil.showToast(detail.description);
					hideContent();
				}
				// Runs on both paths so paging state updates; listObj is null on failure and
				// whenever the response carried no pagination.
				onDataLoaded(listObj, !suc, maxCount);
			}
		});
		addRequestTag(RequestManager.sendRequest(doPostRequest));

	}

	public ArrayList<ListItem> buildItems(final ArrayList<JsonModel> messageItems) {
		// A null list yields an empty result. Every element must be a MessageItem, or the cast
		// throws.
		int length = messageItems == null ? 0 : messageItems.size();
		final ArrayList<ListItem> result = new ArrayList<ListItem>();
	
		for (int i = 0; i < length; i++) {
			MsgBoxAdapter msgMsgBox = new MsgBoxAdapter(this, (MessageItem) messageItems.get(i));
			result.add(msgMsgBox);
		}

		return result;
	}

	public void showItems(final ArrayList<ListItem> items, final int totalCount) {
		isReloading = false;
		final ListView listView = (ListView) getRootView().findViewById(R.id.lanvotec_msgbox_listview);
		// The first page replaces the list and creates a new adapter. Later pages attach each row
		// to the existing adapter and append it to the field list.
		if (isFirstPage(totalCount)) {
			this.items = items;
			listView.setAdapter(new ItemAdapter(getAppContext(), listView, this.items));
		} else {
			ItemAdapter adapter = ItemAdapter.from(listView);
			int length = items == null ? 0 : items.size();
			for (int i = 0; i < length; i++) {
				ListItem item = items.get(i);
				item.setAdapter(adapter);
				this.items.add(item);
			}
			adapter.refresh();
		}

		// Promoted units are requested for the new batch only: after a page of 20 rows with
		// totalCount 3, startIndex is 3 and count is 20.
		loadAdUnits(totalCount, items.size());
	}

	public void loadAdUnits(int startIndex, int count) {
		Context context = AppContext.getContext();
		// The list width is converted from pixels to dip before it is handed to the promotion
		// loader.
		int px = SysUtils.px2dip(context, LayoutMetrics.listRect.width());
		
		PromoteDialogs.loadPositionUnits(adPosition, startIndex, count, px, new KTPromotePosition.BatchLoadListener() {

			@Override
			public void onBatchLoadFinish(final KTPromotePosition.PageLoadInfo info) {
				if (info.hasData()) {
					// The batch callback may arrive after destroy or off the UI thread. The insert
					// runs on the UI thread, which requires the app context to be an Activity.
					if (!isDestroyed()) {
						((Activity) AppContext.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adPosition.insertUnitsToList(items, info, new KTPromotePosition.UnitUIProvider() {
									@Override
									public Object unitUIItem(KTPromoteUnit unit) {
										// A null unit yields a null row object.
										PromotedListItem item = null;
										if (unit != null) {
											item = new PromotedListItem(null, unit);
										}
										return item;
									}

									@Override
									public Class unitClass() {
										return PromotedListItem.class;
									}

								});

								ListView listView = MsgBoxListPage.this.listView;
								ItemAdapter.from(listView).notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
	}

	public void reportRead(ArrayList<JsonModel> itemsArray) {
		String readMsgids = "";
		// Builds a comma-prefixed id string from rows whose status is "0". For example, statuses
		// 0, 1 and 0 with ids 11, 12 and 13 give ",11,13".
		for (int i = 0, length = itemsArray.size(); i < length; ++i) {
			MessageItem item = (MessageItem) itemsArray.get(i);
			String msgStatus = item.status;
			String msgId = item.msgId;
			if (msgStatus != null && msgId != null && msgStatus.equals("0")) {
				// 只有状态是未读的信息上报
				readMsgids += "," + msgId;
			}
		}
		if (!TextUtils.isEmpty(readMsgids)) {

			MessageRequests.reportRead(readMsgids, null);
		}
		// Badge 1 is cleared even when nothing was reported.
		Badges.setBadge(1, false);
	}

	@Override
	public void onDetach(Context context) {
		onExit(context);
	}
		
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// When not reloading, cursor returns to 0 and load state resets, so the next reload starts
		// again with the id query.
		if (!isReloading) {
			cursor = 0;
			resetLoadState();
		} else {
			ItemAdapter.from(listView).refresh();
		}
	}

	public void openProfile(MessageItem messageItem) {
		HashMap<String, Object> packet = new HashMap<String, Object>();

		Topic topic = new Topic();
		if (!TextUtils.isEmpty(messageItem.clickValue)) {
			// clickValue must parse as a long topic id, or this throws. Nothing happens when it is
			// empty.
			topic.topicId = Long.parseLong(messageItem.clickValue);

			packet.put("mode", topic);

			TopicPage panel = new TopicPage(AppContext.getContext(), null, packet);
			pushPage(getAppContext(), panel);

			MessageRequests.reportClick(messageItem.msgId,
					new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(final KTNetRequest req,
								final boolean suc, final Object data,
								final Object result) {
						}
					});
			MessageRequests.reportRead(messageItem.msgId, null);// reports messages has been read
			// Only a row still visible is updated to status "1", the value that reportRead does
			// not treat as unread, and redrawn.
			ListItem item = PageUtils.findVisibleItem(listView, messageItem.getId());
			if (item != null) {
				((MessageItem) item.getData()).status = "1";
				item.refreshView(listView);
			}
		}
	}

	// 进入collections页面
	public void openTarget(MessageItem messageItem) {
		HashMap<String, Object> packet = new HashMap<String, Object>();

		CollectionItem item = new CollectionItem();
		if (!TextUtils.isEmpty(messageItem.clickValue)) {

			// Unlike openProfile, the id is passed as a string without parsing, and the source tag
			// "msgbox" is added.
			item.collectionId = messageItem.clickValue;

			packet.put("mode", item);// 将所点条目的数据信息传入，用于显示之用
			packet.put("source", "msgbox");// 来源

			CollectionsDetailController panel = new CollectionsDetailController(AppContext.getContext(), null, packet);
			pushPage(getAppContext(), panel);

			// 上报信息已读
			MessageRequests.reportClick(messageItem.msgId,
					new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(final KTNetRequest req,
								final boolean suc, final Object data,
								final Object result) {
						}
					});
			MessageRequests.reportRead(messageItem.msgId, null);// reports messages has been read
			ListItem listItem = PageUtils.findVisibleItem(listView, messageItem.getId());
			if (listItem != null) {
				((MessageItem) listItem.getData()).status = "1";
				listItem.refreshView(listView);
			}
		}
	}

	public void openGameFromMessage(MessageItem messageItem) {
		// The game id is stored for later use, then the panel is dismissed. Only a click is
		// reported; no read report is sent here.
		CoreConfig.getInstance().setPendingGameId(messageItem.clickValue);

		ElmeTia.dismiss();

		MessageRequests.reportClick(messageItem.msgId,
				new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(final KTNetRequest req,
							final boolean suc, final Object data,
							final Object result) {
					}
				});
	}

	@Override
	public void handleNotification(Notification notif) {
		String name = notif.name;

		if ("kt.loginstatus.changed".equals(name)) {
			// Logging in reloads the list straight away.
			refresh(getAppContext());// 登录之后,立即更新消息
		}
	}

	@Override
	public int[] getAdapterViewIds() {
		return new int[] { R.id.lanvotec_msgbox_listview };
	}

	@Override
	public boolean isTransparent() {
		// The page is transparent unless the overlay is disabled in config.
		return !AppConfig.overlayDisabled;
	}

	@Override
	public int[] getFooterCounts() {
		// String resources for the two list footer texts.
		return new int[] { R.string.kt_no_more_messages, R.string.kt_no_messages };
	}

	public void onFollowRequest(final ListItem item, MessageItem data) {
		RewardClaimer.start(this, data.msgId, true, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(final KTNetRequest request, final boolean succ, final Object content, final Object errorInfo) {
				if (isDestroyed()) {
					return;
				}
				if (succ) {
					// Runs only if the reward request succeeded and the page is still alive.
					item.handleEvent(1, 0, null);
				}
			}

		});
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data) {
		// Every action expects MessageItem data; the cast runs before the switch, even for codes
		// that fall to default.
		MessageItem messageItem = (MessageItem) data;
		switch (action) {
			case 0:
				ImageItemModel image = new ImageItemModel();
				image.url = messageItem.iconUrl;
				Intent templateIntent = new Intent();
				HashMap<String, Object> params = new HashMap<String, Object>();
				templateIntent.putExtra("image_isPreview", true);
				params.put("image_single_url", image);
				PageUtils.showImagePreview(templateIntent, params, this);
				break;
			case 3:
				// The download click is reported before the download URL is opened.
				addRequestTag(MessageRequests.reportDownloadClick(messageItem.msgId, null));

				// 打开下载地址
				ToastUtil.openUrl(messageItem.downloadUrl);
				break;
			case 4:
				onFollowRequest(item, messageItem);
				break;
			case 5:
				openGameFromMessage(messageItem);
				break;
			case 7:
				openProfile(messageItem);
				break;
			case 8:
				openTarget(messageItem);
				break;
			default:
				break;
		}
	}
}
