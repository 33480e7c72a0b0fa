/*
 * Shows one reply with its sub-replies and lets the user like, reply to, report, delete or manage
 * them. The page starts from a sub-reply id passed in the parameters and loads its parent reply
 * and the sibling answers. loadReply builds the two list headers, wires their clicks, fills the
 * list, and scrolls to the sub-reply that opened the page. topicReply is shared state: its
 * extraTime and extraCreator fields hold the current reply target, which clicks and item actions
 * set and sendReply reads. A SoftInputPage in the input bar calls back into send(), and successful
 * sends, likes and deletes post notifications.
 */
package com.elmetia.profile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.TopicReplyAdapter2;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.core.page.SoftInputPage;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyWithAnswers;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.social.action.ReportSelectionHolder;
import com.elmetia.social.action.TopicActions;
import com.elmetia.social.action.TopicManagePage;
import com.elmetia.topic.TopicApi;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageContainer;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Page controller that acts as click listener, list item action listener and input send listener
 * for the views it builds.
 */
public class SubReplyPage extends BasePage implements View.OnClickListener, ItemActionListener,
		SoftInputPage.SendListener, Observer {
	/**
	 * List position of the sub-reply that opened the page; it stays 0 when no loaded answer
	 * matches.
	 */
	public int replyIndex;
	public View headerView;
	public View headerView2;
	public ActionButton likeButton;
	public ListView replyListView;
	public PageContainer inputBar;
	public SoftInputPage inputController;
	/**
	 * The loaded parent reply, null until loadReply succeeds; its extraTime holds the sub-reply id
	 * being answered, and 0 means the reply itself.
	 */
	public Reply topicReply;
	/**
	 * Sub-reply id taken from the "replyAnswerId" parameter; it is null if the caller omits that
	 * key.
	 */
	public Long replyAnswerId;
	/**
	 * Set only when the caller passes "isShowSoftInput"; it opens the keyboard once the target
	 * sub-reply is found.
	 */
	public boolean showSoftInput;

	public SubReplyPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// The cast needs a Long, so a value stored as Integer would throw ClassCastException.
		replyAnswerId = (Long) params.get("replyAnswerId");
		if (params.containsKey("isShowSoftInput")) {
			showSoftInput = (Boolean) params.get("isShowSoftInput");
		}
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.kt_user_profile_sub_reply_layout;
		pageOptions.name = "reply_from_newstatus";
	}

	@Override
	public View createTitleBar(Context context) {
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.showBack = true;
		params.title = AppContext.getContext().getResources().getString(R.string.kt_create_reply);
		return PageBuilder.createTitleBar(getAppContext(), this, params);
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		replyListView = (ListView) contentView.findViewById(R.id.kt_profile_sub_reply_list_view);

		ViewFlipper inputBarFlipper = (ViewFlipper) contentView.findViewById(R.id.kt_input_container);
		inputBar = new PageContainer(context, inputBarFlipper);
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Caps a typed sub-reply at 200 characters.
		params.put("maxLength", 200);
		inputController = new SoftInputPage(getAppContext(), params, this);
		// The input page must be pushed and attached before loading, because setReplies and the
		// click handlers call inputController.
		inputBar.pushPage(getAppContext(), inputController, null, null);
		attachToContainer(inputBar);

		// reload only starts an async request, so showContent runs at once, and loadReply calls
		// showContent again after it succeeds.
		reload();
		showContent();
	}

	public void reload() {
		showLoading();
		loadReply();
	}

	public void bindHeaderClicks() {
		headerView.findViewById(R.id.kt_item_menu).setOnClickListener(this);
		headerView.findViewById(R.id.kt_like).setOnClickListener(this);
		headerView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_title).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_time).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_content).setOnClickListener(this);
		
		headerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false hides the input without consuming the touch, so clicks and
				// scrolling still work.
				inputController.releaseViews();
				return false;
			}
		});

		replyListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputController.releaseViews();
				return false;
			}
		});

		// headerView2 holds the links to the full reply detail and to the topic.
		headerView2.findViewById(R.id.kt_user_profile_to_replay_detail).setOnClickListener(this);
		headerView2.findViewById(R.id.kt_user_profile_to_topic_detail).setOnClickListener(this);
	}

	public void fillHeader() {
		// Both headers are added before setReplies sets the adapter, so ListView wraps it in a
		// HeaderViewListAdapter, and later casts rely on that.
		headerView = View.inflate(AppContext.getContext(), R.layout.kt_topic_sub_replay_list_header, null);
		headerView2 = View.inflate(AppContext.getContext(), R.layout.kt_user_profile_sub_reply_header2, null);
		replyListView.addHeaderView(headerView);
		replyListView.addHeaderView(headerView2);

		// If topicReply is null the headers stay empty and likeButton stays null.
		if (topicReply != null) {
			ImageView avatar = (ImageView) headerView.findViewById(R.id.kt_item_avatar);
			// A deleted reply gets a null avatar URL, "..." as the name and an empty time, so no
			// creator data is shown.
			PageUtils.loadAvatar(topicReply.isDeleted() ? null : topicReply.creator.headUrl, new ImageLoader(avatar,
					BitmapCacheManager.getThumbnailCache()), avatar, false);
			((TextView) headerView.findViewById(R.id.kt_item_title)).setText(topicReply.isDeleted() ? "..." : topicReply.creator.nickname);
			((TextView) headerView.findViewById(R.id.kt_item_time)).setText(topicReply.isDeleted() ? ""
					: "" + DateUtils.formatTime(getAppContext(), topicReply.getCreateTime() * 1000L, false));
			KTEmojiText content = (KTEmojiText) headerView.findViewById(R.id.kt_item_content);
			if (topicReply.isDeleted()) {
				content.setText(R.string.kt_content_already_removed);
			} else {
				content.setVisibility(View.VISIBLE);
				content.setImageText(topicReply.getContent2().trim());
			}

			List<String> images = topicReply.getImagePaths();
			ImageView imageView = (ImageView) headerView.findViewById(R.id.kt_item_image);
			View imagesGrid = (View) headerView.findViewById(R.id.kt_item_images);
			// Both image views are hidden when there are no images; otherwise bindImageGrid picks
			// the single view or the grid at reply width.
			if (images == null || images.isEmpty()) {
				imageView.setVisibility(View.GONE);
				imagesGrid.setVisibility(View.GONE);
			} else {
				ImageLoaderWithPlaceholder imgLoader = new ImageLoaderWithPlaceholder(imageView,
						BitmapCacheManager.getNormalCache(), LayoutMetrics.replyWidth);
				imgLoader.setPlaceholderResId(-1);
				PageUtils.bindImageGrid(images, imageView, imagesGrid, false, LayoutMetrics.replyWidth, imgLoader, this);
			}

			likeButton = new ActionButton(getAppContext(), headerView.findViewById(R.id.kt_like));
			likeButton.setIcon(R.drawable.kt_icon_like);
			likeButton.setCount(topicReply.likeCount);
			// The last argument is false here, but true in handleNotification, so only later
			// updates use the animated state change.
			likeButton.setState(getAppContext(), topicReply.liked > 0, false);
			likeButton.getView().setVisibility(View.VISIBLE);

			ActionButton replayButton = new ActionButton(getAppContext(), headerView.findViewById(R.id.kt_sub_replay));
			replayButton.setIcon(R.drawable.lanvotec_icon_reply);
		}
	}

	public void setReplies(ArrayList<Answer> data, boolean isCreate) {
		// A null list counts as empty, so no rows are added and the adapter is still built or
		// refreshed.
		final int count = data == null ? 0 : data.size();
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		for (int i = 0; i < count; i++) {
			Answer answer = data.get(i);
			list.add(new TopicReplyAdapter2(this, answer));
			// On the first load each answer is compared with the id that opened the page; if
			// several match, the last one sets replyIndex, the hint and the reply target.
			if (isCreate && answer.replyAnswerId == topicReply.extraTime) {
				replyIndex = i;
				topicReply.extraCreator = answer.creator;
				inputController.setHint(topicReply.extraCreator.nickname);
				// The keyboard opens only when requested and the reply is normal, so a locked
				// reply never shows input.
				if (showSoftInput && topicReply.isNormal()) {
					inputController.showInput();	
				}
			}
		}

		// Appending only works after a first isCreate call, because it unwraps the adapter set by
		// the else branch.
		if (!isCreate) {
			ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) replyListView.getAdapter()).getWrappedAdapter();
			adapter.addItems(list);
			adapter.refresh();
		} else {
			ItemAdapter adapter = new ItemAdapter(getAppContext(), replyListView, list);
			replyListView.setAdapter(adapter);
			// Scrolls the matched row to 50dp below the top of the list.
			replyListView.setSelectionFromTop(replyIndex, SysUtils.dip2px(getAppContext(), 50));
			// Rows are looked up by their id as a string, so the target sub-reply is found by
			// extraTime and sent event 0 with value 1 before a redraw.
			ListItem item = adapter.findItem("" + topicReply.extraTime);
			if (item != null) {
				item.handleEvent(0, 1, null);
				adapter.refresh();
			}
		}
	}

	public void loadReply() {
		TopicApi.getReplyAnswerDetail(replyAnswerId, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean result, Object arg1, Object arg2) {
				// The response can arrive after the page is gone, so a destroyed page ignores it
				// and touches no views.
				if (!isDestroyed()) {
					hideLoading();
					if (result) {
						ReplyWithAnswers model = (ReplyWithAnswers) arg1;
						ArrayList<Answer> data = model.answers2;

						topicReply = model;
						// The loaded model has no idea which sub-reply opened the page, so the id
						// is copied into extraTime, which setReplies needs for the match.
						topicReply.extraTime = replyAnswerId;
						// Order matters: the headers must exist before bindHeaderClicks reads
						// their views and before setReplies sets the adapter.
						fillHeader();
						bindHeaderClicks();
						setReplies(data, true);
						showContent();
					} else {
						ToastUtil.showToast(((KTError) arg2).description);
						hideContent();
					}
				}
			}
		});
	}

	@Override
	public String[] getEventNames() {
		// Likes and unlikes of a reply arrive as these two notifications.
		return new String[] { "kt.likedreply", "kt.unlikedreply" };
	}

	@Override
	public void handleNotification(Notification notice) {
		super.handleNotification(notice);
		if (notice.matchesName("kt.likedreply")) {
			likeButton.setCount(topicReply.likeCount);
			likeButton.setState(getAppContext(), topicReply.liked > 0, true);
		} else if (notice.matchesName("kt.unlikedreply")) {
			likeButton.setCount(topicReply.likeCount);
			likeButton.setState(getAppContext(), topicReply.liked > 0, true);
		}
	}

	@Override
	public void onItemAction(ListItem item, int action, Object extra) {
		// answer stays null unless extra is an Answer; action 50 passes a URL string instead.
		Answer answer = null;
		if (extra instanceof Answer) {
			answer = (Answer) extra;
		}
		switch (action) {
			case 50:
				ImageItemModel pic = new ImageItemModel();
				// For image taps, extra is the image URL, wrapped in a model for the preview page.
				pic.url = (String) extra;
				Intent intent = new Intent();
				HashMap<String, Object> params = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", true); // 预览图片
				params.put("image_single_url", pic);
				PageUtils.showImagePreview(intent, params, this);
				break;
			case 0:
				PageUtils.openTopicModel(this, answer.creator);
				break;
			case 1:
				// Tapping an answer while the input is open only closes it; otherwise, on a normal
				// reply, the tap makes that answer the reply target.
				if (inputController.isInputVisible()) {
					inputController.releaseViews();
				} else if (topicReply.isNormal()) {
					// sendReply sends this id as the target, and the new answer's targetUser is
					// this creator.
					topicReply.extraTime = answer.replyAnswerId;
					topicReply.extraCreator = answer.creator;
					String value = AppContext.getContext().getString(R.string.kt_create_reply) + " " + answer.creator.nickname + ":";
					inputController.showInput();
					inputController.setHint(value);	
				} else {
					ToastUtil.showToast(R.string.kt_locked);
				}
				break;
			case 3:
				// The menu opens only for the logged-in user's own answers; both ids are parsed
				// from strings, so a non-numeric id would throw.
				long user_id = Long.parseLong(answer.creator.userId);
				if (LoginManager.getLoginUser() != null && user_id == Long.valueOf(LoginManager.getLoginUser().userId)) {
					showReplyMenu(item, answer);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kt_like) {
			// A liked value of 1 unlikes, and any other value likes.
			if (topicReply.liked == 1) {
				TopicActions.unlikeReply(getAppContext(), this.topicReply, this);
			} else {
				TopicActions.likeReply(getAppContext(), this.topicReply, this);
			}
		} else if (id == R.id.kt_item_avatar) {
			PageUtils.openTopicModel(this, topicReply.creator);
		} else if (id == R.id.kt_item_title || id == R.id.kt_item_time || id == R.id.kt_item_content
				|| id == R.id.kt_sub_replay) {
			if (topicReply.isNormal()) {
				inputController.showInput();
				// Tapping the reply itself resets the target to 0 with no creator, so the next
				// send answers the reply rather than a sub-reply.
				topicReply.extraTime = 0L;
				topicReply.extraCreator = null;
			} else {
				ToastUtil.showToast(R.string.kt_locked);
			}
		} else if (id == R.id.kt_item_menu) {
			PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
			params.anchor = v;
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.menu = new MenuBuilder(getAppContext());
			((Activity) getAppContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, params.menu);
			// Delete is offered only to the reply's creator, and manage only to a logged-in user
			// whose role is not 0.
			if (!topicReply.creator.isSelf()) {
				params.menu.removeItem(R.id.kt_menu_delete);
			}
			if (LoginManager.getLoginUser() == null || LoginManager.getLoginUser().role == 0) {
				params.menu.removeItem(R.id.kt_menu_manage);
			}
			params.callback = new MenuPopupWindow.MenuItemListener() {

				@Override
				public void onItemClick(MenuPopupWindow window, MenuItem item) {
					int id = item.getItemId();
					if (id == R.id.kt_menu_report) {
						reportReply();
					} else if (id == R.id.kt_menu_delete) {
						deleteReply();
					} else if (id == R.id.kt_menu_manage) {
						HashMap<String, Object> pageParam = new HashMap<String, Object>();
						pageParam.put("model", topicReply);
						// Type 3 is also the value reportReply passes for reply reports.
						pageParam.put("type", 3);
						TopicManagePage page = new TopicManagePage(getAppContext(), null, pageParam);
						pushPage(getAppContext(), page);
					}
				}

				@Override
				public void onCancel(MenuPopupWindow window) {
				}
			};
			showPopupMenu(params);

		} else if (id == R.id.kt_user_profile_to_replay_detail) {
			HashMap<String, Object> params = new HashMap<String, Object>(1);
			// The target is reset to the reply itself before the model is handed to the detail
			// page under the key "mode".
			topicReply.extraTime = 0L;
			params.put("mode", topicReply);
			params.put("isShowSoftInput", false);
			presentPage(new com.elmetia.social.action.SubReplyPage(getAppContext(), null, params));
		} else if (id == R.id.kt_user_profile_to_topic_detail) {
			// A minimal topic with only its id, overriding isRemoved to always return false, is
			// enough to open the topic list.
			Topic topic = new Topic() {

				@Override
				public boolean isRemoved() {
					return false;
				}
			};
			topic.topicId = topicReply.topicId;
			PageUtils.openTopicList(getAppContext(), this, topic);
		}
	}

	public void showReplyMenu(ListItem item, final Answer answer) {
		PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
		// The menu is anchored to the avatar inside the row view of the tapped item.
		params.anchor = PageUtils.findViewForItem(replyListView, item).findViewById(R.id.kt_item_avatar);
		params.menu = new MenuBuilder(getAppContext());
		((Activity) getAppContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, params.menu);
		// With manage and report removed, only delete is left, so any item click leads to the
		// delete confirmation.
		params.menu.removeItem(R.id.kt_menu_manage);
		params.menu.removeItem(R.id.kt_menu_report);
		params.callback = new MenuPopupWindow.MenuItemListener() {

			@Override
			public void onItemClick(MenuPopupWindow window, MenuItem item) {
				confirmDeleteReply(answer);
			}

			@Override
			public void onCancel(MenuPopupWindow window) {
			}
		};
		showPopupMenu(params);
	}

	public void confirmDeleteReply(final Answer answer) {
		// The dialog is built only when requireLogin returns true.
		if (PageUtils.requireLogin(SubReplyPage.this, null)) {
			Context context = getAppContext();
			DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showLoading();
					int tag = TopicApi.deleteReplyAnswer(answer.replyAnswerId, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest req, boolean result, Object arg1, Object arg2) {
							hideLoading();
							if (result) {
								ItemAdapter adapter = (ItemAdapter) ((HeaderViewListAdapter) replyListView
										.getAdapter()).getWrappedAdapter();
								// On success the row is removed by its string id, the same key
								// used by findItem.
								adapter.removeItem("" + answer.replyAnswerId);
								adapter.refresh();
								// 发送通知删除本地的子回复
								NotificationCenter.postNotification("kt.deletedsubreply");
							} else {
								ToastUtil.showToast(((KTError) arg2).description);
							}
						}
					});
					// The request tag is registered with the page, as with every request sent from
					// its callbacks.
					addRequestTag(tag);
				}
			};
			DialogHelper.showDialog(context, null, context.getString(R.string.kt_warning_delete_content), callback,
					true);
		}
	}

	public void reportReply() {
		if (PageUtils.requireLogin(SubReplyPage.this, null)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("reportId", topicReply.replyId);
			// The reply is reported under type 3 with its replyId.
			params.put("type", 3);
			ReportSelectionHolder page = new ReportSelectionHolder(getAppContext(), null, params);
			pushPage(getAppContext(), page);
		}
	}

	public void deleteReply() {
		if (PageUtils.requireLogin(SubReplyPage.this, null)) {
			Context context = getAppContext();
			DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showLoading();
					int tag = TopicApi.deleteReply(topicReply.topicId, topicReply.replyId, new KTNetRequestAdapter() {

						@Override
						public void onNetRequestComplete(KTNetRequest req, boolean result, Object arg1, Object arg2) {
							hideLoading();
							if (result) {
								// The deleted reply rides on the notification as obj, and then
								// performTransition is called with null arguments.
								Notification notice = new Notification("kt.deletedreply");
								notice.obj = topicReply;
								NotificationCenter.enqueueNotification(notice);
								performTransition(getAppContext(), null, null);
							} else {
									ToastUtil.showToast(((KTError) arg2).description);
							}
						}
					});
					addRequestTag(tag);
				}
			};
			DialogHelper.showDialog(context, null, context.getString(R.string.kt_warning_delete_content), callback,
					true);
		}
	}

	/**
	 * Sends a sub-reply to {@link #topicReply}.
	 */
	public void sendReply(final String replyContent) {
		// extraTime chooses the target: 0 answers the parent reply, and a sub-reply id answers
		// that sub-reply.
		int tag = TopicApi.createReplyAnswer(topicReply.replyId, replyContent, topicReply.extraTime, new KTNetRequestAdapter() {

			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean result, Object arg1, Object arg2) {
				if (result) {
					// The new answer is built locally, not reloaded; its id comes from
					// "reply_answer_id", which optLong turns into 0 when that key is absent.
					JSONObject content = (JSONObject) arg1;
					ArrayList<Answer> data = new ArrayList<Answer>(1);
					Answer answer = new Answer();
					// The time is stored in seconds to match the server times that fillHeader
					// scales by 1000.
					answer.createTime = System.currentTimeMillis() / 1000;
					answer.creator = LoginManager.getLoginUser();
					answer.targetUser = topicReply.extraCreator;
					answer.replyAnswerId = content.optLong("reply_answer_id");
					answer.content = replyContent;
					data.add(answer);

					// Passing false appends the row to the current adapter, which needs the first
					// load to have finished.
					setReplies(data, false);
					NotificationCenter.postNotification("kt.createsubreply");
				} else if (arg2 != null)
					PageUtils.showErrorToast(arg2);
			}
		});
		addRequestTag(tag);
	}

	@Override
	public void send(String content) {
		sendReply(content);
	}
}
