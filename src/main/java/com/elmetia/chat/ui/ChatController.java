/*
 * Runs a one-to-one chat page (chatType 1) on top of a paged list panel. The constructor resolves
 * the chat target from params or from the intent's "page-params", passes its id to MessageHelper
 * and KTChat, requests its profile and starts loading history; onViewCreated then wires the list,
 * the input box, the toolbar panels and a keyboard layout listener. Outgoing text, images and
 * shares are filled by fillMessage, handed to KTChat and appended to the list at once.
 * handleNotification later updates those rows, inserts loaded pages at the top and appends
 * incoming messages. The shared fields messageAdapter, chatTarget and sessionChanged tie these
 * paths together, and onDestroy ends the session and removes the layout listener.
 */
package com.elmetia.chat.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.ChatMeAdapter;
import com.elmetia.adapter.ChatOtherAdapter;
import com.elmetia.adapter.SelectableItemAdapter;
import com.lanvotec.util.bitmap.ImageFetcher;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.MediaImage;
import com.elmetia.chat.MediaLink;
import com.elmetia.chat.MessageHelper;
import com.elmetia.chat.net.ChatConnection;
import com.elmetia.collection.DialogHelper;
import com.elmetia.core.CallToActionHandler;
import com.elmetia.core.AppContext;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.EmojiPanel;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper.PopupMenuParams;
import com.elmetia.core.page.ItemModel;
import com.elmetia.core.page.IconTextAdapter;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CallToAction;
import com.elmetia.model.IdHolder;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager;
import com.elmetia.sdk.R;
import com.elmetia.support.EmojiUtil;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTTabView;
import com.elmetia.widget.PageContainer;
import com.elmetia.widget.PressFeedbackTouchListener;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuPopupWindow.MenuItemListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Typical chat page layout.
 *
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ChatController extends PagedListPanel implements ItemActionListener {
	/**
	 * Log tag passed to KTLog for the debug and verbose lines in handleNotification and
	 * onBackPressed.
	 */
	private static final String TAG = "KTChatController";
	// Time difference between two messages
	private static final long CHAT_MAX_TIME_DISTANCE = 5 * 60 * 1000;

	/**
	 * Both views are looked up in findViews. The watcher in setupInputWatcher shows sendButton
	 * only while the trimmed input is non-empty.
	 */
	EditText inputEditText;
	View sendButton;
	/**
	 * For chatType 1 this is cast to User in the constructor, initData, the block dialogs and the
	 * report action, so any target stored here must be a User.
	 */
	public KTChatTarget chatTarget;
	/**
	 * Taken from LoginManager.getLoginUser in initData. It becomes the sender of own messages, and
	 * fillMessage parses its userId as a number.
	 */
	public User selfUser;
	/**
	 * Created lazily by setMessages or appendMessage when the first rows arrive and null before
	 * that; most readers treat null the same as an empty list.
	 */
	public ItemAdapter messageAdapter;
	/**
	 * Only read in this class: a non-empty value enables the 3:2 screen margin tweak in findViews,
	 * and a null value allows action 103 to open a topic.
	 */
	public String guildId;
	public TextView emptyMessageView;
	public PageContainer panelSwitcher;
	/**
	 * Set whenever this session sends, receives, deletes or loads unread messages. If it is still
	 * true at onDestroy, a "kt.chat.session.content.changed" notification is posted with the
	 * target.
	 */
	public boolean sessionChanged;
	/**
	 * loadAvatars sets this flag and targetAvatarLoaded from two separate fetches; whichever
	 * callback runs second, with both flags true, hides the loading view and shows the content.
	 */
	public boolean selfAvatarLoaded;
	public boolean targetAvatarLoaded;
	/**
	 * Built in onViewCreated with id 0 for the image picker and id 1 for the emoji panel; the ids,
	 * not list positions, select the branch in onItemSelected.
	 */
	public List<ItemModel> toolbarActions;
	public KTTabView toolbarTabs;
	public View chatPanel;
	public ImageLoader inputHelper;

	/**
	 * Path sent as an image message when "kt_image_preview_finish" is handled.
	 */
	public String lastPreviewId;
	/**
	 * Read from the intent extra "pageFrom" (default 0); the value 200 makes onViewCreated focus
	 * the input and open the keyboard.
	 */
	public int pageFrom;
	/**
	 * Read from params "chatType"; only the value 1 has a branch in the switches of this class.
	 */
	public int chatType;
	/**
	 * Time of the last accepted send tap, used by onViewClicked to reject taps that come within
	 * 1000 ms.
	 */
	public long lastClickTime;
	public boolean canMessage;
	public boolean inputEnabled = true;

	/**
	 * params must hold "chatType" as an Integer, since the cast and unboxing throw when it is
	 * missing. The intent may be null, in which case both the fallback target and pageFrom are
	 * skipped.
	 */
	public ChatController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		chatType = (Integer) params.get("chatType");
		switch (chatType) {
		case 1:
			// The target from params wins. Otherwise the first string of the "page-params" list
			// becomes the userId of a new User with no other fields, so that list must exist and
			// be non-empty here.
			chatTarget = (KTChatTarget) params.get("target");
			if (chatTarget == null && intent != null) {
				ArrayList<String> list = intent.getStringArrayListExtra("page-params");
				String userId = list.get(0);
				User user = new User();
				user.userId = userId;
				chatTarget = user;
			}
			// History loading starts before the profile request, using whatever target is known at
			// this point.
			initData(context);
			if (chatTarget != null) {
				User u = (User) chatTarget;
				/**
				 * If current user have contact me permission
				 */
				String userId = chatTarget.getId();
				if (!TextUtils.isEmpty(userId)) {
					// The id is checked for emptiness before it is stored as the active chat and
					// used to start chatting; with an empty id neither call nor the profile
					// request happens.
					MessageHelper.setActiveChatId(userId);
					KTChat.startChatting(userId);
					addRequestTag(AccountApi.getUserProfile((RequestManager.RequestOptions) null, u.userId, new KTNetRequestAdapter() {
						@Override
						public void onNetRequestComplete(KTNetRequest req, boolean isOk, Object responseObj, Object dataObj) {
							if (isOk) {
								User u = (User) responseObj;
								// canMessage is true only for a non-null user whose
								// chatPermissions is 1 and who is not both following and a
								// follower. For example, chatPermissions 1 with following true and
								// follower false gives true; when both follow flags are true it
								// gives false.
								canMessage = u == null || u.chatPermissions != 1 || (u.following && u.follower) ? false : true;
								// Only a target without a nickname, such as one built from the
								// intent with just an id, is replaced by the fetched user; the
								// title bar is then rebuilt so it can show the fetched display
								// name.
								if (TextUtils.isEmpty(((User) chatTarget).nickname)) {
									chatTarget = u;
									PageParams pageParams = new PageParams();
									applyPageParams(pageParams);
									refreshTitleBar();
								}
							}
						}
					}));
				}
			}
			break;
		}
		if (intent != null) {
			// Missing extra gives 0, which leaves the keyboard closed in onViewCreated.
			pageFrom = intent.getIntExtra("pageFrom", 0);
		}
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_chat_layout;
		options.fullScreen = true;
		options.name = "chat";
		options.clickableIds = new int[] { R.id.kt_send };
	}

	/**
	 * With a target, marks the session as changed and caches the login user; loadHistory runs in
	 * every case and itself skips the request when there is no target.
	 */
	public void initData(Context context) {
		if (chatTarget != null) {
			User u = (User) chatTarget;
			sessionChanged = true;
			if (selfUser == null) {
				selfUser = new User();
			}
			selfUser = LoginManager.getLoginUser();
			if (inputHelper == null) {
				inputHelper = new ImageLoader();
			}
		}
		loadHistory(false);
	}

	/**
	 * Pages backwards from the oldest row shown. Loaded pages are inserted at position 0, so item
	 * 0 is always the oldest message. With clear true its nextPageId is reset to 0 before the
	 * call; with no rows the call gets null. handleNotification inserts a loaded page at the top
	 * when "kt.chat.messages.load.success" is handled.
	 */
	private void loadHistory(boolean clear) {
		KTChatMessage firstMessage = null;
		if (messageAdapter != null && messageAdapter.getCount() > 0) {
			firstMessage = (KTChatMessage) ((ListItem) messageAdapter.getItem(0)).data;
			if (clear) {
				firstMessage.nextPageId = 0;
			}
		}
		if (chatTarget != null) {
			KTChat.loadNextPage(chatTarget.getId(), firstMessage);
		}
	}

	/**
	 * Names this page listens for. The trailing numbers are only reading aids, since
	 * handleNotification matches on names and never on positions.
	 */
	@Override
	public String[] getEventNames() {
		return new String[] {// 
		"kt.chat.message.receive_success", // 0
				"kt.chat.message.receive_failed", // 1
				"kt.chat.message.send.success", // 2
				"kt.chat.message.send.failed", // 3
				"kt.chat.messages.get.success", // 4
				"kt.chat.messages.get.failed", // 5
				"kt.chat.messages.download.success", // 6
				"kt.chat.messages.download.failed", // 7
				"kt.chat.user.block.success", // 8
				"kt.chat.user.block.failed", // 9
				"kt.chat.messages.load.success", // 10
				"kt.chat.messages.load.failed", // 11
				"kt.chat.user.logout.success", //12
				"kt.chat.user.unblock.success", //13
				"kt.chat.user.unblock.failed", //14
				"kt.chat.select.topic.finish", //15
				"kt.chat.select.image.finish"//16
				, "kt.chat.recevier.stranger.message"//17
		};
	}

	/**
	 * Requires selfUser to be non-null because its avatar is read directly. A fetch that fails is
	 * routed to onLoadFinished with a null bitmap, so one missing avatar still lets the content
	 * appear. With no target nothing is fetched and no loading view is shown.
	 */
	public void loadAvatars() {
		if (chatTarget != null) {
			showLoading();
			String selfUrl = null;
			if (!TextUtils.isEmpty(selfUser.avatar())) {
				// Both avatars are requested square, CoreDefaults.imageSize on each side.
				selfUrl = ToastUtil.buildImageUrl(selfUser.avatar(), CoreDefaults.imageSize, CoreDefaults.imageSize);
			}
			String otherUrl = null;
			if (!TextUtils.isEmpty(chatTarget.avatar())) {
				otherUrl = ToastUtil.buildImageUrl(chatTarget.avatar(), CoreDefaults.imageSize, CoreDefaults.imageSize);
			}
			ImageFetcher.load(getAppContext(), selfUrl, new BitmapLoadListener() {
				@Override
				public void onLoadFinished(String imgUrl, Bitmap b) {
					selfAvatarLoaded = true;
					if (targetAvatarLoaded) {
						hideLoading();
						showContent();
					}
				}

				@Override
				public void onLoadStarted(String imgUrl) {
				}

				@Override
				public void onLoadFailed(String imgUrl) {
					onLoadFinished(imgUrl, null);
				}
			}, false);
			ImageFetcher.load(getAppContext(), otherUrl, new BitmapLoadListener() {
				@Override
				public void onLoadFinished(String imgUrl, Bitmap b) {
					targetAvatarLoaded = true;
					if (selfAvatarLoaded) {
						hideLoading();
						showContent();
					}
				}

				@Override
				public void onLoadStarted(String imgUrl) {
				}

				@Override
				public void onLoadFailed(String imgUrl) {
					onLoadFinished(imgUrl, null);
				}
			}, false);
		}
	}

	@Override
	public void onViewCreated(final Context context, View rootView) {
		super.onViewCreated(context, rootView);
		getRefreshView().setMinRefreshInterval(0L);
		this.findViews(rootView);
		setupInputWatcher();
		chatPanel = rootView.findViewById(R.id.kt_chat_panel);
		toolbarTabs = (KTTabView) rootView.findViewById(R.id.kt_tab);
		toolbarActions = new ArrayList<ItemModel>(2);
		toolbarActions.add(new ItemModel(0, null, R.drawable.lanvotec_chat_addimgbtn_background));
		toolbarActions.add(new ItemModel(1, null, R.drawable.lanvotec_chat_expression_icon));
		toolbarTabs.setAdapter(new IconTextAdapter(toolbarActions, R.layout.kt_chat_toolbar_action));
		// The PageContainer takes chatPanel as a ViewFlipper, so the layout must declare
		// kt_chat_panel as one.
		panelSwitcher = new PageContainer(context, (ViewFlipper) chatPanel);
		toolbarTabs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The panel is made visible first. Each branch then shows the existing page of
				// that class if there is one and pushes a new page otherwise, so each panel is
				// built once and reused.
				setToolbarVisible(true);
				ItemModel action = toolbarActions.get(position);
				switch (action.id) {
				case 0:
					if (!panelSwitcher.showExistingPage(context, AddMediaPage.class, null, null)) {
						AddMediaPage picker = new AddMediaPage(context, null, null);
						panelSwitcher.pushPage(context, picker, null, null);
					}
					break;
				case 1:
					if (!panelSwitcher.showExistingPage(getAppContext(), EmojiPanel.class, null, null)) {
						// The emoji panel writes straight into inputEditText.
						EmojiPanel keywordPage = new EmojiPanel(context, inputEditText, 2, 8);
						panelSwitcher.pushPage(context, keywordPage, null, null);
					}
					break;
				case 2:
					releaseViews();
					setToolbarVisible(false);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// A tap on any tab makes the panel visible whether or not the selection changes.
		toolbarTabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setToolbarVisible(true);
			}
		});
		emptyMessageView = (TextView) rootView.findViewById(R.id.lanvotec_chat_no_message);
		// Runs after the views exist because it toggles the loading and content views of the page.
		loadAvatars();
		// Coming from 200, the input gets focus and the keyboard opens immediately.
		if (pageFrom == 200) {
			inputEditText.setFocusable(true);
			inputEditText.setFocusableInTouchMode(true);
			inputEditText.requestFocus();
			DisplayUtil.showKeyboard(inputEditText);
		}
	}

	/**
	 * Set toolbar visible or not;
	 *
	 * @param visible
	 */
	public void setToolbarVisible(boolean visible) {
		// releaseViews runs on every call, but the rest runs only when the visibility really
		// changes, so repeated calls with the same value leave the panel and divider untouched.
		// The loop finds the position of the first action with id 2; when one exists, its checked
		// flag follows visible and its tab view is shown or hidden with the panel.
		releaseViews();
		int visibleValue = visible ? View.VISIBLE : View.GONE;
		if (visibleValue != chatPanel.getVisibility()) {
			chatPanel.setVisibility(visibleValue);
			getRootView().findViewById(R.id.kt_chat_panel_divider).setVisibility(visibleValue);
			if (toolbarActions == null) {
				return;
			}
			int index = 0;
			ItemModel keyboardAction = null;
			for (Iterator<ItemModel> iterator = toolbarActions.iterator(); iterator.hasNext();) {
				ItemModel action = iterator.next();
				if (action.id == 2) {
					keyboardAction = action;
					break;
				}
				index++;
			}
			if (keyboardAction != null) {
				keyboardAction.checked = visible;
				toolbarTabs.getItemView(index).setVisibility(visibleValue);
			}
		}
	}

	/**
	 * afterTextChanged hides the send button for whitespace-only input and caps the text at 200
	 * chars. Deleting inside afterTextChanged fires the watcher again, and that second pass sees
	 * 200 chars and stops; pasting 250 chars therefore ends at 200.
	 */
	public void setupInputWatcher() {
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!inputEnabled) {
					return;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = inputEditText.getText().toString().trim();
				if (str.length() == 0) {
					sendButton.setVisibility(View.GONE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
				}
				if (s.toString().length() > 200) {
					s.delete(200, s.toString().length());
				}
			}
		});
		// Registered here, so each call of this method adds the listener once; onDestroy removes
		// that same listener.
		registerLayoutListener();
	}

	/**
	 * Assigns the inherited listView. The margin tweak applies only to an exact 3:2 screen in
	 * either direction with a non-empty guildId and portrait orientation: 960 by 640 gives 960 /
	 * 640.0 = 1.5 and matches, while 1920 by 1080 does not.
	 */
	public void findViews(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.lanvotec_chat_listview);
		sendButton = rootView.findViewById(R.id.kt_send);
		sendButton.setOnTouchListener(new PressFeedbackTouchListener());
		inputEditText = (EditText) rootView.findViewById(R.id.lanvotec_chat_messagetext);
		Display display = ((Activity) getAppContext()).getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		if ((screenWidth / (float) screenHeight == 1.5f || screenHeight / (float) screenWidth == 1.5f) && !TextUtils.isEmpty(guildId)) {
			RelativeLayout normalLayout = (RelativeLayout) rootView.findViewById(R.id.lanvotec_chat_normal_layout);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) normalLayout.getLayoutParams();
			Configuration configuration = AppContext.getContext().getResources().getConfiguration();
			if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				lp.bottomMargin = getAppContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_chat_guild_margin_bottom);
			}
		}
		switch (chatType) {
		case 1:
			rootView.findViewById(R.id.lanvotec_chat_normal_layout).setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Casts getAppContext to Activity, so the page must be hosted by an Activity.
	 */
	public void registerLayoutListener() {
		((Activity) getAppContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Up to 5 rows with the keyboard open, the list is stacked from the bottom so the few messages
	 * sit right above the input.
	 */
	private static final int MAX_PRELOAD_MESSAGE_COUNT = 5;

	/**
	 * Compares the visible frame's bottom with the screen height in pixels. Equal values mean
	 * nothing covers the bottom, and stacking from the bottom is turned off with the last row
	 * selected so the newest message stays in view. Otherwise keyboardHeight is r.height(), the
	 * visible frame's height; when it is positive and the list has at most 5 rows, the list is
	 * stacked from the bottom. For example, with a 1920 px screen and an 800 px keyboard, r.bottom
	 * is 1120, so the second branch runs.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int screenMetricsHeight = getAppContext().getResources().getDisplayMetrics().heightPixels;
			Rect r = new Rect();
			((Activity) getAppContext()).getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
			if (r.bottom == screenMetricsHeight) {
				if (listView.isStackFromBottom()) {
					listView.setStackFromBottom(false);
					// fix stack from bottom issue;
					if (messageAdapter != null && messageAdapter.getCount() > 0) {
						listView.setSelection(messageAdapter.getCount() - 1);
					}
				}
			} else {
				int keyboardHeight = r.height();
				if (keyboardHeight > 0 && (messageAdapter == null || messageAdapter.getCount() <= MAX_PRELOAD_MESSAGE_COUNT)) {
					listView.setStackFromBottom(true);
				}
			}
		}
	};

	/**
	 * Wrap message as Adapter item.<br>
	 * Determine to show time as well.
	 *
	 * @param message
	 * @return Message Adapter.
	 */
	public ListItem wrapMessageItem(KTChatMessage message) {
		// The first row, or any row added to an empty list, always shows its time. Otherwise, when
		// message.time is positive, it is compared with the last row: a last row at 10:00:00 and a
		// new message at 10:06:00 gives 360000 > 300000, so the time is shown; a time of 0 or less
		// never shows.
		SelectableItemAdapter adapter;
		// Show time if two messages time distance too longer or First message
		boolean showTime = messageAdapter == null || messageAdapter.getCount() == 0 ? true : false;
		if (!showTime && message.time > 0) {
			KTChatMessage lastMessage = (KTChatMessage) ((ListItem) messageAdapter.getItem(messageAdapter.getCount() - 1)).getData();
			if (lastMessage != null) {
				showTime = message.time - lastMessage.time > CHAT_MAX_TIME_DISTANCE ? true : false;
			}
		}
		// Own messages get selfUser as sender and the target as receiver; other messages get the
		// reverse only for chatType 1. The returned adapter doubles as the list row.
		if (KTChat.isMessageSendFromMe(message)) {
			message.sender = selfUser;
			message.receiver = chatTarget;
			adapter = new ChatMeAdapter(this, message, showTime);
		} else {
			switch (chatType) {
			case 1:
				message.sender = chatTarget;
				message.receiver = selfUser;
				break;
			}
			adapter = new ChatOtherAdapter(this, message, showTime);
		}
		return adapter;
	}

	/**
	 * Insert a emoji to the EditText.
	 */
	public void insertEmoji(IdHolder item) {
		// The cursor is the selection start. The id "delete" removes text before the cursor and
		// does nothing at position 0; "dummy" and empty ids are ignored; any other id is turned
		// into emoji text by EmojiUtil and inserted at the cursor.
		DisplayUtil.hideKeyboard(inputEditText);
		int selectIndex = inputEditText.getSelectionStart();
		String emojiText = item.id;
		if ("delete".equals(emojiText)) {
			String content = inputEditText.getText().toString();
			if (selectIndex > 0) {
				// Deleting checks the two-char pair before the cursor. Emoji above U+FFFF are a
				// surrogate pair, so a match on the pair removes both chars at once and no half
				// surrogate is left behind, as for a symbol and its variation selector.
				String preString2 = null;
				if (content.length() >= 2 && selectIndex >= 2) {
					preString2 = content.substring(selectIndex - 2, selectIndex);
				}
				Pattern patternEmoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]\ufe0f|\u2b55\ufe0f", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
				if (preString2 != null && patternEmoji.matcher(preString2).matches()) {
					inputEditText.getText().delete(selectIndex - 2, selectIndex);
				} else {
					// Falls back to removing the single char before the cursor when the two-char
					// pair is not a listed emoji.
					inputEditText.getText().delete(selectIndex - 1, selectIndex);
				}
			}
		} else if (!"dummy".equals(emojiText) && !TextUtils.isEmpty(emojiText)) {
			CharSequence emoji = EmojiUtil.replaceEmoji(getAppContext(), (CharSequence) emojiText);
			inputEditText.getText().insert(selectIndex, emoji);
		}
	}

	/**
	 * Wrap the message list to item list.<br>
	 * Showing time information for each item
	 *
	 * @param messages
	 * @return
	 */
	public ArrayList<ListItem> wrapMessages(ArrayList<KTChatMessage> messages) {
		// Expects the list ordered oldest first, because each message is compared with the one
		// before it; a null list gives no rows. The first message of every batch always shows its
		// time.
		int size = messages == null ? 0 : messages.size();
		SelectableItemAdapter adapter;
		// Show time if two messages time distance too longer
		boolean showTime;
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			KTChatMessage message = messages.get(i);
			showTime = i == 0 ? true : false;
			if (!showTime) {
				KTChatMessage lastMessage = messages.get(i - 1);
				showTime = (message.time - lastMessage.time) > CHAT_MAX_TIME_DISTANCE;
			}
			if (KTChat.isMessageSendFromMe(message)) {
				message.sender = selfUser;
				message.receiver = chatTarget;
				adapter = new ChatMeAdapter(this, message, showTime);
			} else {
				switch (chatType) {
				case 1:
					message.receiver = selfUser;
					message.sender = chatTarget;
					break;
				}
				adapter = new ChatOtherAdapter(this, message, showTime);
			}
			items.add(adapter);
		}
		// The batch goes above the existing rows, so the current first row's selected flag is
		// recomputed from its gap to the batch's last message: a first row at 12:00 and a batch
		// ending at 11:50 gives 600000 > 300000, so it becomes true.
		if (messageAdapter != null && messageAdapter.getCount() > 0) {
			// Judge first item has show time or not
			SelectableItemAdapter a = (SelectableItemAdapter) messageAdapter.getItem(0);
			a.selected = ((KTChatMessage) a.getData()).time - messages.get(messages.size() - 1).time > CHAT_MAX_TIME_DISTANCE ? true : false;
		}
		return items;
	}

	/**
	 * Set messages to the list.<br>
	 * If list view is at the bottom, scroll to last message.<br>
	 * If the messages need to go to the top, insert them there; otherwise replace the items.
	 *
	 * @param items
	 * @param atTop
	 */
	public void setMessages(ArrayList<ListItem> items, boolean atTop) {
		if (listView != null) {
			// atBottom is measured before the items change; with no adapter the last visible
			// position is compared with 0.
			boolean atBottom = listView.getLastVisiblePosition() == (messageAdapter == null ? 0 : messageAdapter.getCount() - 1);
			if (atBottom) {
				listView.setSelection(messageAdapter.getCount() - 1);
				listView.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}
			// A new adapter selects its last row so the newest message is shown. With an existing
			// adapter, atTop inserts the rows at index 0 (older pages), otherwise the whole list
			// is replaced.
			if (messageAdapter == null) {
				messageAdapter = new ItemAdapter(getAppContext(), listView, items);
				listView.setAdapter(messageAdapter);
				messageAdapter.refresh();
				listView.setSelection(messageAdapter.getCount() - 1);
			} else {
				if (atTop) {
					messageAdapter.insertItems(items, 0);
				} else {
					messageAdapter.setItems(items);
				}
				messageAdapter.refresh();
			}
		}
	}

	/**
	 * Append a message item to listview.<br>
	 *
	 * @param item
	 * @param force
	 *        Force scroll to bottom or not.
	 */
	public void appendMessage(ListItem item, boolean force) {
		// Stacking from the bottom is forced on for every append. atBottom is measured before the
		// row is added, so the list follows the new row only when force is true or the old last
		// row was visible. The empty view is refreshed after either path.
		if (listView != null) {
			listView.setStackFromBottom(true);
			boolean atBottom = force || listView.getLastVisiblePosition() == (messageAdapter == null ? 0 : messageAdapter.getCount() - 1);
			if (messageAdapter == null) {
				ArrayList<ListItem> items = new ArrayList<ListItem>();
				items.add(item);
				messageAdapter = new ItemAdapter(getAppContext(), listView, items);
				listView.setAdapter(messageAdapter);
				messageAdapter.refresh();
			} else {
				messageAdapter.addItem(item);
				messageAdapter.refresh();
			}
			if (atBottom) {
				listView.setSelection(messageAdapter.getCount() - 1);
				listView.smoothScrollToPosition(messageAdapter.getCount() - 1);
			}
		}
		refreshEmptyView();
	}

	/**
	 * Confirm to unblock chat.
	 *
	 * @param target
	 */
	public void confirmUnblock(final KTChatTarget target) {
		// Shows a confirm dialog naming the target; on confirm KTChat.unBlockUser is called with
		// the target cast to User. handleNotification hides loading and refreshes the title on
		// "kt.chat.user.unblock.success", or shows a toast on failure.
		final Context context = AppContext.getContext();
		String message = ToastUtil.format(context.getString(R.string.kt_warning_unblock_chatuser), new Object[] { target.displayName() });
		DialogHelper.showDialogByResId(getAppContext(), AppContext.getContext().getString(R.string.kt_unblock), message, R.string.kt_confirm, R.string.kt_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						KTChat.unBlockUser((User) target);
					}
				}, true);
	}

	/**
	 * Confirm to block chat.
	 *
	 * @param target
	 */
	public void confirmBlock(final KTChatTarget target) {
		// Same flow as confirmUnblock, calling KTChat.addBlockUser; the block success and failure
		// events are handled in handleNotification.
		final Context context = AppContext.getContext();
		String message = ToastUtil.format(context.getString(R.string.kt_warning_block_chatuser), new Object[] { target.displayName() });
		DialogHelper.showDialogByResId(getAppContext(), AppContext.getContext().getString(R.string.kt_block_chat), message, R.string.kt_confirm, R.string.kt_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						KTChat.addBlockUser((User) target);
					}
				}, true);
	}

	@Override
	public View createTitleBar(Context context) {
		// Only chatType 1 fills the params; other types get a title bar built from default params.
		PageParams pageParams = new PageParams();
		switch (chatType) {
		case 1:
			applyPageParams(pageParams);
			break;
		}
		return PageBuilder.createTitleBar(context, this, pageParams);
	}

	/**
	 * Apply title bar parameters. Together with a function of KTChatTarget.<br>
	 * PrivateMessage:showTitle BlockedUser: title attachable function
	 *
	 * @param pageParams
	 */
	public void applyPageParams(PageParams pageParams) {
		// The title uses the blocked-user pattern when MessageHelper reports the target as
		// blocked. The more button reads chatTarget at click time rather than the captured target,
		// so a target replaced by the profile response is the one used. Its menu keeps only one of
		// block or unblock, always drops the profile item, is anchored to the title bar shifted by
		// its full width, and is shown only if the page is not destroyed.
		if (chatTarget != null) {
			final KTChatTarget target = chatTarget;
			if (MessageHelper.isUserBlocked(target.getId())) {
				pageParams.title = ToastUtil.format(AppContext.getContext().getString(R.string.kt_pattern_blocked_user), new Object[] { target.displayName() });
			} else {
				pageParams.title = target.displayName();
			}
			pageParams.hideButtons = false;
			pageParams.addButton(R.drawable.lanvotec_more, new ClickListener() {
				@Override
				public void onSingleClick(View v) {
					DisplayUtil.hideKeyboard(getRootView());
					Activity activity = (Activity) AppContext.getContext();
					MenuInflater menuInflater = activity.getMenuInflater();
					Menu menu = new MenuBuilder(activity);
					menuInflater.inflate(R.menu.lanvotec_menu_chatusers, menu);
					if (MessageHelper.isUserBlocked(chatTarget.getId())) {
						menu.removeItem(R.id.lanvotec_menuitem_chatuser_block_chat);
					} else {
						menu.removeItem(R.id.lanvotec_menuitem_chatuser_unblock_chat);
					}
					menu.removeItem(R.id.lanvotec_menuitem_chatuser_profile);
					PopupMenuParams params = new PopupMenuParams();
					View titleBar = getTitleBar();
					params.anchor = titleBar;
					params.offsetX = titleBar.getWidth();
					params.callback = new MenuItemListener() {

						@Override
						public void onItemClick(MenuPopupWindow window, MenuItem item) {
							int itemId = item.getItemId();
							if (itemId == R.id.lanvotec_menuitem_chatuser_block_chat) {
								confirmBlock(chatTarget);
							} else if (itemId == R.id.lanvotec_menuitem_chatuser_unblock_chat) {
								confirmUnblock(chatTarget);
							}
						}

						@Override
						public void onCancel(MenuPopupWindow window) {
						}
					};
					params.menu = menu;
					if (!isDestroyed()) {
						showPopupMenu(params);
					}
				}
			});
		}
	}

	@Override
	public void onViewClicked(View v) {
		// Taps within 1000 ms of the last accepted send only show a toast. lastClickTime moves
		// only when a send happens: a send at t, a tap at t+800 ms gets the toast, and a tap at
		// t+1200 ms sends.
		int viewId = v.getId();
		Context context = AppContext.getContext();
		Activity activity = (Activity) context;
		if (viewId == R.id.kt_send) {
			if (System.currentTimeMillis() - lastClickTime <= 1000) {
				ToastUtil.showToast(R.string.kt_post_quickly);
			} else {
				sendText();
				lastClickTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Present image preview page.
	 */
	public void showImagePreview(KTChatMessage message, boolean animation) {
		// Gathers all image rows (type 2) in list order and builds one URL per row, from the media
		// url or else the local mExtraPath. The start position is the index of the row whose
		// recordId matches the tapped message, and it stays 0 when there is no match.
		if (message != null) {
			int recordId = message.recordId;
			List<KTChatMessage> messages = new ArrayList<KTChatMessage>();
			if (messageAdapter != null) {
				@SuppressWarnings("unchecked")
				List<ListItem> messageItems = messageAdapter.getItems();
				for (int i = 0; i < messageItems.size(); i++) {
					KTChatMessage msg = (KTChatMessage) messageItems.get(i).data;
					if (msg != null && msg.type == 2) {
						messages.add(msg);
					}
				}
			}
			Intent intent = new Intent();
			HashMap<String, Object> params = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			int pos = 0;
			List<ImageItemModel> items = new ArrayList<ImageItemModel>();
			for (KTChatMessage chatMessage : messages) {
				ImageItemModel item = new ImageItemModel();
				if (chatMessage.media != null) {
					item.url = ((MediaImage) chatMessage.media).url;
				} else {
					item.url = chatMessage.mExtraPath;
				}
				items.add(item);
				if (recordId == chatMessage.recordId) {
					pos = messages.indexOf(chatMessage);
				}
			}
			intent.putExtra("image_postion", pos);
			params.put("image_urls", items);
			PageUtils.showImagePreview(intent, params, this);
		}
	}

	/**
	 * Copy is kept only for text messages (type 1), and report is removed for own messages. The
	 * popup is centered over the row, shifted right by half its width and up by half its height.
	 */
	public void showItemMenu(Object object, final ListItem item) {
		final KTChatMessage message = (KTChatMessage) object;
		Activity activity = (Activity) AppContext.getContext();
		MenuInflater menuInflater = activity.getMenuInflater();
		Menu menu = new MenuBuilder(activity);
		menuInflater.inflate(R.menu.lanvotec_menu_chatitems, menu);
		if (message.type != 1) {
			menu.removeItem(R.id.lanvotec_menuitem_chatitems_copy);
		}
		if (KTChat.isMessageSendFromMe(message)) {
			// Send from me
			menu.removeItem(R.id.lanvotec_menuitem_chatitems_report);
		}
		PopupMenuParams params = new PopupMenuParams();
		params.menu = menu;
		View selectedItemView = PageUtils.findViewForItem(listView, item);
		params.anchor = selectedItemView;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.offsetX = selectedItemView.getWidth() / 2;
		params.offsetY = -selectedItemView.getHeight() / 2;
		params.callback = new MenuItemListener() {

			@Override
			public void onItemClick(MenuPopupWindow window, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.lanvotec_menuitem_chatitems_copy) {
					copyToClipboard(message.mText);
				} else if (menuItem.getItemId() == R.id.lanvotec_menuitem_chatitems_delete) {
					// The message is deleted through KTChat and its row is removed from the
					// adapter and redrawn.
					KTChat.deleteMessage(message, false);
					if (listView != null) {
						messageAdapter.removeItem(item);
						messageAdapter.refresh();
					}
				} else if (menuItem.getItemId() == R.id.lanvotec_menuitem_chatitems_report) {
					// A message with mIsReported 1 only gets a toast; otherwise the report page
					// opens with the target's userId.
					if (message.mIsReported == 1) {
						ToastUtil.showToast(R.string.kt_have_reported);
					} else {
						User u = (User) chatTarget;
						ChatConnection.openReportPage(message, u.userId, ChatController.this);
					}
				}
			}

			@Override
			public void onCancel(MenuPopupWindow window) {
			}
		};
		showPopupMenu(params);
	}

	@SuppressWarnings("deprecation")
	public void copyToClipboard(String message) {
		// An empty string leaves the clipboard unchanged.
		if (message.length() > 0) {
			Context context = AppContext.getContext();
			ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText(message);
		}
	}

	@Override
	public void onReload() {
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// With no rows yet, the empty view shows. Sound is turned off while the page is active,
		// and onDestroy turns it back on.
		if (messageAdapter == null || messageAdapter.getCount() == 0) {
			emptyMessageView.setVisibility(View.VISIBLE);
		}
		KTChat.setPlaySound(false);
	}

	@Override
	public void onDestroy(Context context) {
		// The listener removal must pass the same layoutListener object that
		// registerLayoutListener added, and it runs before super.onDestroy.
		if (chatTarget != null) {
			MessageHelper.setActiveChatId(chatTarget.getId());
		}
		KTChat.endChatting();
		KTChat.setPlaySound(true);
		if (sessionChanged) {
			Notification n = new Notification("kt.chat.session.content.changed");
			n.obj = chatTarget;
			NotificationCenter.enqueueNotification(n);
		}
		((Activity) getAppContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		super.onDestroy(context);
	}

	/**
	 * Each image with a non-null path becomes its own message, sent and appended in list order; a
	 * null list sends nothing.
	 */
	public void sendImages(ArrayList<ImageItemModel> images) {
		if (images != null) {
			for (ImageItemModel imageItemModel : images) {
				if (imageItemModel.path != null) {
					sendMediaMessage(imageItemModel.path);
				}
			}
		}
	}

	public void sendMediaMessage(String path) {
		// The typed text goes into the image message's mText, and the input is cleared afterwards.
		// If fillMessage throws NumberFormatException while parsing an id, the rest of the try
		// block is skipped but sendMessage and appendMessage still run.
		String txt = inputEditText.getText().toString();
		KTChatMessage msg = new KTChatMessage();
		try {
			fillMessage(path, txt, msg, 2);
			msg.isStranger = false;
			msg.isOfflineMsg = false;
			KTChat.onNewInstantMessage(chatTarget.getId(), msg);
			MediaImage image = new MediaImage();
			image.url = path;
			image.thumbUrl = path;
			msg.media = image;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		KTChat.sendMessage(msg);
		appendMessage(wrapMessageItem(msg), true);
		inputEditText.setText("");
	}

	public void sendText() {
		// The text is trimmed and cut to 200 chars before tabs, CR and LF are removed, so the
		// result can be shorter than 200: "hi\nthere" becomes "hithere".
		String text = inputEditText.getText().toString().trim();
		if (text != null && text.length() > 200) {
			text = text.substring(0, 200);
		}
		KTChatMessage kChatMessage = new KTChatMessage();
		try {
			if (text != null) {
				Pattern p = Pattern.compile("\t|\r|\n");
				Matcher m = p.matcher(text);
				text = m.replaceAll("");
			}
			kChatMessage.mText = text;
			fillMessage(null, text, kChatMessage, 1);
			kChatMessage.isStranger = false;
			kChatMessage.isOfflineMsg = false;
			KTChat.onNewInstantMessage(chatTarget.getId(), kChatMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		KTChat.sendMessage(kChatMessage);
		appendMessage(wrapMessageItem(kChatMessage), true);
		inputEditText.setText("");
	}

	/**
	 * The caller supplies the message; the untrimmed input, cut to 200 chars, becomes its text and
	 * the type is set to 10.
	 */
	public void sendShareMessage(KTChatMessage kChatMessage) {
		String text = inputEditText.getText().toString();
		if (text.length() > 200) {
			text = text.substring(0, 200);
		}
		try {
			fillMessage(null, text, kChatMessage, 10);
			kChatMessage.isStranger = false;
			kChatMessage.isOfflineMsg = false;
			KTChat.onNewInstantMessage(chatTarget.getId(), kChatMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		KTChat.sendMessage(kChatMessage);
		appendMessage(wrapMessageItem(kChatMessage), true);
		inputEditText.setText("");
	}

	public void fillMessage(String path, String text, KTChatMessage msg, int type) {
		// Fills the fields shared by every outgoing message and stamps the current time. Status 3
		// is the same value a resend sets in onItemAction. The target id must parse as an int or
		// Integer.valueOf throws NumberFormatException; the sender id is set only when selfUser
		// has a non-empty userId; only type 2 keeps the local path in mExtraPath.
		msg.mText = text;
		msg.receiver = chatTarget;
		msg.sender = selfUser;
		msg.type = type;
		msg.status = 3;
		msg.time = System.currentTimeMillis();
		msg.mTargetType = 1;
		msg.mReceiverType = 0;
		msg.mReceiverId = Integer.valueOf(chatTarget.getId());
		msg.mSenderType = 0;
		if (!TextUtils.isEmpty(selfUser.userId)) {
			msg.mSenderId = Integer.valueOf(selfUser.userId);
		}
		// add local image path
		if (type == 2) {
			msg.mExtraPath = path;
		}
	}

	@Override
	public void handleNotification(Notification notification) {
		// Only target-type 1 messages are handled, and only those whose mSenderId equals the
		// numeric id of the current target are appended; status 2 is set after the row is added.
		// Analytics logs every type-1 message, including those from other senders.
		if (notification.matchesName("kt.chat.message.receive_success") || notification.matchesName("kt.chat.recevier.stranger.message")) {
			sessionChanged = true;
			KTChatMessage message = (KTChatMessage) notification.obj;
			KTChatTarget target = message.receiver;
			if (message.mTargetType == 1) {
				if (message.mSenderId == Integer.valueOf(chatTarget.getId())) {
					message.sender = chatTarget;
					message.receiver = selfUser;
					appendMessage(wrapMessageItem((KTChatMessage) notification.obj), false);
					message.status = 2;
					sessionChanged = true;
				}
				Analytics.logEvent(AppContext.getContext(), "chat", null);
			}
			refreshEmptyView();
		} else if (notification.matchesName("kt.chat.message.send.success")) {
			KTLog.d(TAG, "KTChatController.sendMessageSuccess");
			Analytics.logEvent(AppContext.getContext(), "chat", null);
			refreshEmptyView();
			sessionChanged = true;
			KTChatMessage kChatMessage = (KTChatMessage) notification.obj;
			int recordId = kChatMessage.recordId;
			if (messageAdapter != null) {
				// Rows are found by recordId as a string. Event 0 updates the row; when the row is
				// past position 1 and more than five minutes after the previous row, event 4 is
				// also sent; event 202 passes the row's view so it can redraw.
				ListItem itemAdapter = messageAdapter.findItem(String.valueOf(recordId));
				if (itemAdapter != null) {
					itemAdapter.handleEvent(0, 0, notification.obj);
					int itemPosition = messageAdapter.indexOfItem(String.valueOf(recordId));
					if (itemPosition > 1) {
						// show time
						KTChatMessage kLastChatMessage = (KTChatMessage) ((ListItem) messageAdapter.getItem(itemPosition - 1)).getData();
						if (kLastChatMessage != null) {
							boolean showTime = kChatMessage.time - kLastChatMessage.time > CHAT_MAX_TIME_DISTANCE ? true : false;
							if (showTime) {
								itemAdapter.handleEvent(4, notification.arg1, notification.obj);
							}
						}
					}
					KTLog.d(TAG, "KTChatController.refreshItem");
					itemAdapter.handleEvent(202, 0, PageUtils.findViewForItem(listView, itemAdapter));
				}
			}
		} else if (notification.matchesName("kt.chat.message.send.failed")) {
			sessionChanged = true;
			KTChatMessage kChatOfflineMessage = (KTChatMessage) notification.obj;
			int recordId = kChatOfflineMessage.recordId;
			// A failed send gets event 1 and then event 202 on its row. The error code in arg2
			// picks the toast: 401 and 400 each have their own message, and other codes show none.
			ListItem itemAdapter = messageAdapter.findItem(String.valueOf(recordId));
			if (itemAdapter != null) {
				itemAdapter.handleEvent(1, notification.arg1, notification.obj);
				itemAdapter.handleEvent(202, notification.arg1, PageUtils.findViewForItem(listView, itemAdapter));
			}
			refreshEmptyView();
			int errorCode = notification.arg2;
			if (errorCode == 401) {
				ToastUtil.showToast(R.string.kt_cannot_message_unless);
			} else if (errorCode == 400) {
				ToastUtil.showToast(R.string.kt_blocked_account);
			}
		} else if (notification.matchesName("kt.chat.messages.load.success")) {
			// The refresh indicator stops first. Senders are set on every message, and any
			// incoming message with status 1 marks the session as changed; the batch is then
			// inserted above the existing rows.
			getRefreshView().onRefreshComplete();
			@SuppressWarnings("unchecked")
			ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) notification.obj;
			if (messages != null && !messages.isEmpty()) {
				for (KTChatMessage message : messages) {
					if (KTChat.isMessageSendFromMe(message)) {
						message.sender = LoginManager.getLoginUser();
					} else {
						switch (chatType) {
						case 1:
							message.sender = chatTarget;
							break;
						}
						if (message.status == 1) {
							sessionChanged = true;
						}
					}
				}
				setMessages(wrapMessages(messages), true);
				refreshEmptyView();
			}
		} else if (notification.matchesName("kt.chat.messages.load.failed")) {
			getRefreshView().onRefreshComplete();
			refreshEmptyView();
		} else if (notification.matchesName("kt.chat.messages.get.success") || notification.matchesName("kt.chat.messages.download.success")) {
		} else if (notification.matchesName("kt.chat.messages.download.failed")) {
			hideLoading();
		} else if (notification.matchesName("kt.chat.user.block.success")) {
			hideLoading();
			refreshTitleBar();
		} else if (notification.matchesName("kt.chat.user.block.failed")) {
			hideLoading();
			ToastUtil.showToast(R.string.kt_update_failed);
		} else if (notification.matchesName("kt.chat.user.unblock.success")) {
			hideLoading();
			refreshTitleBar();
		} else if (notification.matchesName("kt.chat.user.unblock.failed")) {
			hideLoading();
			ToastUtil.showToast(R.string.kt_update_failed);
		} else if (notification.matchesName("kt.chat.user.logout.success")) {
		} else if (notification.matchesName("kt.chat.message.markasread.success")) {
			if (messageAdapter != null) {
				final KTChatMessage message = (KTChatMessage) notification.obj;
			}
		} else if (notification.matchesName("kt.activity.resume")) {
		} else if (notification.matchesName("kt_image_preview_finish")) {
			// Sends lastPreviewId as an image message.
			sendMediaMessage(lastPreviewId);
		} else if (notification.matchesName("kt.chat.select.topic.finish")) {
			sendShareMessage((KTChatMessage) notification.obj);
		} else if (notification.matchesName("kt.chat.select.image.finish")) {
			// The payload is an unchecked cast to a list of ImageItemModel.
			sendImages((ArrayList<ImageItemModel>) notification.obj);
		}
	}

	/**
	 * Does nothing before onViewCreated, while emptyMessageView is still null.
	 */
	private void refreshEmptyView() {
		if (emptyMessageView != null) {
			emptyMessageView.setVisibility(messageAdapter == null || messageAdapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onItemAction(final ListItem item, int action, Object payload) {
		// Paired codes such as 3 and 101 lead to the same handler. Code 7 opens the failed-send
		// menu anchored at the row's retry view. Code 103 opens the sender's topic only when
		// guildId is null, 9 and 105 run a link message through CallToActionHandler, 1000 inserts
		// an emoji, and 106 opens the target's topic.
		switch (action) {
		case 3:
		case 101:
			showItemMenu(payload, item);
			break;
		case 2:
		case 100:
			showImagePreview((KTChatMessage) payload, true);
			break;
		case 7: {
			final KTChatMessage offlineMsg = (KTChatMessage) payload;
			PopupMenuParams params = new PopupMenuParams();
			params.menuResId = R.menu.lanvotec_menu_chatitems_sent_failed;
			params.anchor = PageUtils.findViewForItem(listView, item).findViewById(R.id.lanvotec_chat_me_msg_again);
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.callback = new MenuItemListener() {
				@Override
				public void onItemClick(MenuPopupWindow window, MenuItem menuItem) {
					int itemId = menuItem.getItemId();
					// Delete removes the message from KTChat and the row from the list. Resend
					// removes the old row by recordId, clears messageId unless the type is 3,
					// gives the message a fresh time and status 3, and sends and appends it as a
					// new row at the bottom.
					if (itemId == R.id.lanvotec_menuitem_chatitems_failed_delete) {
						KTChat.deleteMessage(offlineMsg, false);
						messageAdapter.removeItem(item);
						sessionChanged = true;
					} else if (itemId == R.id.lanvotec_menuitem_chatitems_failed_send_repeat) {
						messageAdapter.removeItem(String.valueOf(offlineMsg.recordId));
						if (offlineMsg.type != 3) {
							offlineMsg.messageId = null;
						}
						offlineMsg.time = System.currentTimeMillis();
						offlineMsg.status = 3;
						offlineMsg.isStranger = false;
						KTChat.onNewInstantMessage(chatTarget.getId(), offlineMsg);
						KTChat.sendMessage(offlineMsg);
						appendMessage(wrapMessageItem(offlineMsg), true);
					}
					// Either choice redraws the list, but only when the list view exists.
					if (listView != null) {
						messageAdapter.refresh();
					}
				}

				@Override
				public void onCancel(MenuPopupWindow window) {
				}
			};
			showPopupMenu(params);
		}
			break;
		case 103:
			String targetId = ((KTChatMessage) payload).sender.getId();
			if (guildId == null && !TextUtils.isEmpty(targetId)) {
				PageUtils.openTopicById(this, targetId);
			}
			break;
		case 9:
		case 105: {
			KTChatMessage m = (KTChatMessage) payload;
			if (m != null && m.media != null) {
				MediaLink m_linkBox = (MediaLink) m.media;
				CallToAction link = new CallToAction();
				link.type = m_linkBox.linkType;
				link.target = m_linkBox.linkTarget;
				link.params = m_linkBox.linkParams;
				CallToActionHandler.handle(link);
			}
		}
			break;
		case 1000:
			insertEmoji((IdHolder) payload);
			break;
		case 106:
			PageUtils.openTopicById(this, chatTarget.getId());
			break;
		}
	}

	@Override
	public void onDetach(Context context) {
		// Closes an open toolbar panel so the page detaches with the panel hidden.
		if (chatPanel.getVisibility() == View.VISIBLE) {
			setToolbarVisible(false);
		}
		super.onDetach(context);
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		// A message with what 5 carries a file path to send as an image; every message is also
		// passed to the superclass.
		case 5:
			sendMediaMessage((String) message.obj);
			break;

		default:
			break;
		}
		return super.handleMessage(message);
	}

	@Override
	public boolean isTransparent() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// After the default back handling and hiding the keyboard, the refresh indicator just
		// stops when offline or when more than 200 rows are loaded; otherwise older history is
		// requested.
		KTLog.v(TAG, "ChatController refresh...");
		super.onBackPressed();
		DisplayUtil.hideKeyboard(getRootView());
		if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {// disconnected
			getRefreshView().onRefreshComplete();
		} else if (messageAdapter == null || messageAdapter.getCount() > 200) {
			getRefreshView().onRefreshComplete();
		} else {
			loadHistory(false);
		}
	}
}
