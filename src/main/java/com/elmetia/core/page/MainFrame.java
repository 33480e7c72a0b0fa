/*
 * Builds the panel's view tree and keeps it in step with login, badge and navigation events.
 * buildLayout wraps an inflated frame layout in a root FrameLayout, sized and centred to
 * LayoutMetrics.contentRect, and puts a PageContainer over the ViewFlipper content area. When tabs
 * are enabled, it also fills a TabManager with tabs that all share that one page container.
 * NotificationCenter events refresh the avatar and badges or switch tabs; avatar images travel as
 * message 2 through a main-looper Handler back into this object. setListener hands the root view
 * to a WindowHost. Closing runs through onCloseClicked, which may first show a promotion, and
 * destroy, after which queued messages are ignored.
 */
package com.elmetia.core.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.profile.settings.AccountStatePage;
import com.elmetia.chat.ui.ChatTab;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.CoreConfig;
import com.elmetia.hot.HotTab;
import com.elmetia.login.LoginManager;
import com.elmetia.msgbox.MessageTab;
import com.elmetia.model.User;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.b.AdCloseWindow;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicTab;
import com.elmetia.support.PromoteDialogs;
import com.elmetia.support.ToastUtil;
import com.elmetia.friends.NotificationManager2;
import com.elmetia.friends2.FriendsRouterPage;
import com.elmetia.widget.KTCircleImageView;
import com.elmetia.widget.KTMaskableImageView;
import com.elmetia.widget.PageContainer;

import java.util.Observable;
import java.util.Observer;

/**
 * A frame is a component which contains a number of pages and switch between
 * them.<br/>
 * The frame window includes a tab bar and a content area where the pages are
 * shown.
 */
@TargetApi(8)
public class MainFrame implements Callback, Observer {
	/**
	 * Host that displays the root view and is told on close; null before setListener and after
	 * destroy.
	 */
	public WindowHost listener;
	/**
	 * Main-looper handler with this object as its callback, so updateAvatar can post from any
	 * thread and the profile icon is still changed on the main thread.
	 */
	public Handler handler;
	public TabManager tabBar;
	public PageContainer pageStack;
	/**
	 * Set only by destroy; handleMessage checks it so avatar messages still queued at teardown
	 * touch no released views.
	 */
	public boolean destroyed;
	public FrameLayout rootLayout;

	/**
	 * Construct a frame
	 * 
	 */
	MainFrame(Context context) {

		handler = new Handler(Looper.getMainLooper(), this);
		tabBar = new TabManager();

		// Every registration made here is undone by the single removeObserver call in destroy.
		NotificationCenter.addObserver(this, "kt.avatar.changed");
		NotificationCenter.addObserver(this, "kt.token.expired");
		// Badge and navigation events only matter when a tab bar exists; update guards its
		// handling with the same flag.
		if (AppConfig.tabsEnabled) {
			NotificationCenter.addObserver(this, "kt.newmsgstatus.changed");
			NotificationCenter.addObserver(this, "kt.navigation.changed");
		}
		// Runs last because setupTabs, reached from buildLayout, adds tabs to the tabBar created
		// above.
		buildLayout(context);
	}

	/**
	 * Sets the container of the frame.
	 * 
	 * @param listener
	 *            The listener of the frame window.
	 */
	public void setListener(WindowHost listener) {
		// The root view is installed in the new host before the reference is stored; passing null
		// only forgets the current host.
		if (null != listener) {
			listener.setContent(getRootView());
		}
		this.listener = listener;

	}

	/**
	 * Close current frame
	 * 
	 * @param context
	 */
	public void close(Context context) {
		// Without a host there is nothing to notify, but destroy below still clears the showing
		// flag and tears the frame down.
		if (listener != null) {
			listener.onClose(context);
			CoreConfig.getInstance().setFrameShowing(false);
		}
		if (AppConfig.usersEnabled) {
			NotificationManager2.setEnabled(true);
		}

		destroy(context);
	}

	public void buildLayout(Context context) {
		Resources res = context.getResources();

		// Create the root layout
		rootLayout = new FrameLayout(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// whether touches are consumed depends on the core config
				super.onTouchEvent(event);
				// The return value, not the super call, decides whether touches that reach the
				// root are consumed here or passed on to the parent.
				return CoreConfig.consumeFrameTouches;
			}
		};
		// Both -1 values are MATCH_PARENT, so the root fills its window while the content child is
		// sized separately.
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		rootLayout.setBackgroundColor(Color.TRANSPARENT);

		// Compute layout metrics
		applyOrientation(LayoutMetrics.fullScreen);

		// Layout parameters
		int width = LayoutMetrics.contentRect.width();
		int height = LayoutMetrics.contentRect.height();

		// Content layout
		Activity activity = (Activity) context;
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent, so the layout params set below are the only ones the content
		// view gets.
		View content = inflater.inflate(R.layout.lanvotec_frame_layout, null);
		// With tabs disabled, the indicator strip is hidden and setupTabs adds no tabs to it.
		if (!AppConfig.tabsEnabled) {
			content.findViewById(R.id.lanvotec_tabpage_indicator_parentview).setVisibility(View.GONE);
		}
		// The content child takes the contentRect size that applyOrientation just computed and is
		// centred in the root. A later applyOrientation call resizes this same child (index 0).
		FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
		content.setLayoutParams(contentLp);
		rootLayout.addView(content);

		// Find the frame container

		// Rich ui
		ViewFlipper contentContainer = (ViewFlipper) rootLayout
				.findViewById(R.id.lanvotec_tabpage_content_parentview);
		// Rich-UI backgrounds for both the indicator strip and the content area are chosen by the
		// orientation current at build time.
		if (AppConfig.richUiEnabled) {
			ViewGroup indicatorContainer = (ViewGroup) rootLayout
					.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				indicatorContainer.setBackgroundResource(R.drawable.lanvotec_frame_tabpage_indicator_background_port);
				contentContainer.setBackgroundResource(R.drawable.lanvotec_frame_background_port);
			} else {
				indicatorContainer.setBackgroundResource(R.drawable.lanvotec_frame_tabpage_indicator_background_land);
				contentContainer.setBackgroundResource(R.drawable.lanvotec_frame_background_land);
			}
		}
		// One PageContainer over the ViewFlipper serves every tab; each tab page gets this same
		// instance.
		pageStack = new PageContainer(context, contentContainer);

		// Setup indicator
		setupTabs(context);

		// The close button uses the same path as a back press on the last page.
		rootLayout.findViewById(R.id.kt_close).setOnClickListener(new ClickListener() {
			@Override
			public void onSingleClick(View clickedView) {
				onCloseClicked();
			}
		});
	}

	public void setBackgroundColor(int backgroundColor) {
		View contentContainer = rootLayout
				.findViewById(R.id.lanvotec_tabpage_content_parentview);
		// Works only when the content area's background is a GradientDrawable; any other drawable
		// makes this cast throw ClassCastException.
		GradientDrawable background = (GradientDrawable) contentContainer.getBackground();
		background.setColor(backgroundColor);
	}

	public void onCloseClicked() {
		// Depending on the ad style, show a promotion before closing or close
		// directly.

		int adStyle = KTPromoteManager.appStrategies.adStyleForKtClose;
		// Ad style 1 pushes a full-page promotion before closing, style 2 shows a popup, and any
		// other value closes the frame directly.
		if (adStyle == 1) {
			// Page style promotion.
			if (!(pageStack.getCurrentPage() instanceof AdCloseWindow)) {
				// Do not push recursively
				// check displayable
				KTPromotePosition kpp = KTPromoteManager.positionById("ad_close_window");
				Context applicationContext = AppContext.getContext();
				// The promotion page is pushed only if the position exists, is displayable and its
				// first cached entry can build a view. The getView call builds a view just for
				// this check.
				if (kpp != null && kpp.checkDisplayable() && kpp.firstCache() != null
						&& kpp.firstCache().getView(AppContext.getContext(), null) != null) {
					// The layout code is switched to page form before AdCloseWindow is created for
					// this position.
					kpp.configuration.layoutCode = "page";
					AdCloseWindow promoPage = new AdCloseWindow(applicationContext,
							null, null);
					// Once the promotion is on top, the next close reaches the branch for an
					// already pushed page and dismisses, so the promotion appears at most once per
					// close attempt.
					pageStack.pushPage(applicationContext, promoPage,
							DisplayUtil.loadAnimation(1), DisplayUtil.loadAnimation(2));
				} else {
					// Close when can't display ad.
					PanelController.postDismiss();
					// With nothing cached, the frame still closes now, but a preload is started so
					// a later close can show the page.
					if (kpp != null && kpp.firstCache() == null) {
						KTPromoteManager.preload(applicationContext,
								"ad_close_window");
					}
				}
			} else {
				// Promotion page already pushed.
				PanelController.postDismiss();
			}
		} else if (adStyle == 2) {
			// Popup style promotion
			boolean shouldDismiss = true;
			KTPromotePosition kpp = KTPromoteManager.positionById("ad_close_window");
			if (kpp != null && kpp.isEnabled()) {
				kpp.configuration.layoutCode = "popup";
				// showInterstitial returning true means the popup took over. Dismissal is then
				// left to the handler below, which posts it when PromoteDialogs sends a message.
				// If the position is missing or disabled, shouldDismiss stays true and the frame
				// closes at once.
				shouldDismiss = !PromoteDialogs.showInterstitial(kpp,
						AppContext.getContext().getString(R.string.kt_suggested_for_you), false, true, new Handler(
								Looper.getMainLooper(), new Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										PanelController.postDismiss();
										return false;
									}
								}));
			}
			if (shouldDismiss) {
				PanelController.postDismiss();
			}
		} else {
			PanelController.postDismiss();
		}
	}

	/**
	 * Rearrange the layout of the sdk components
	 * 
	 * @param fullScreen
	 *            fullscreen will not show the tabbar and the maskcontent will
	 *            full of the screen.
	 */
	public void applyOrientation(boolean fullScreen) {
		// Full-screen mode only sets the flag. Otherwise, scale, margin and hasNavbar are also
		// loaded from resources before computeLayout derives contentRect from them.
		Context context = AppContext.getContext();
		Resources res = context.getResources();

		if (fullScreen) {
			LayoutMetrics.fullScreen = true;
		} else {
			LayoutMetrics.fullScreen = false;

			// Float.valueOf makes this a floating-point division. For integers 16 and 9, scale is
			// about 1.78 instead of the integer result 1.
			LayoutMetrics.scale = res.getInteger(R.integer.kt_frame_ratio_long)
					/ Float.valueOf(res.getInteger(R.integer.kt_frame_ratio_short));
			LayoutMetrics.margin = res.getDimensionPixelSize(R.dimen.kt_frame_padding);
			LayoutMetrics.hasNavbar = true;
		}

		LayoutMetrics.computeLayout(context);

		// When called from buildLayout, the root has no children yet, so only later calls (for
		// example after rotation) resize the content view.
		if (rootLayout != null && rootLayout.getChildCount() > 0) {
			int width = LayoutMetrics.contentRect.width();
			int height = LayoutMetrics.contentRect.height();
			FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
			View content = rootLayout.getChildAt(0);
			content.setLayoutParams(lparams);
		}
	}

	/**
	 * A non-null startPage is pushed onto the shared stack before the tab is selected and is also
	 * handed to the tab. With null, only the selection changes, as the token-expired event does
	 * for tab 1003.
	 */
	public void selectTab(int id, BasePage startPage, String title) {
		if (tabBar != null) {
			if (startPage != null) {
				pageStack.pushPage(AppContext.getContext(), startPage, null, null);
			}
			tabBar.selectTabById(id, startPage, title);
		}
	}

	/**
	 * Setup the entry in the tab bar .
	 * 
	 * @param context
	 */
	public void setupTabs(Context context) {
		// Tabs are added in a fixed order: hot (1000) or messages (1004), topic (1001), users
		// (1002) when users or accounts are enabled, chat (1005), then profile (1003). These ids
		// are the keys that updateBadges, updateAvatar and handleMessage use for lookup.
		if (AppConfig.tabsEnabled) {
			TabItem tabItem = null;

			ViewGroup indicatorContainer = (ViewGroup) rootLayout
					.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
			tabBar.setContainer(indicatorContainer);
			if (AppConfig.hotTabEnabled) {
				HotTab hotTab = new HotTab(pageStack);
				tabItem = new TabItem(R.drawable.lanvotec_tabindicator_button_hot_selector, hotTab);
				tabItem.setId(1000);
				// With rich UI, the first and last tab items get edge backgrounds: left or right
				// in portrait, top or bottom in landscape.
				if (AppConfig.richUiEnabled) {
					if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						tabItem.getView().setBackgroundResource(
								R.drawable.lanvotec_frame_tabpage_indicator_left_item_background_port);
					} else {
						tabItem.getView().setBackgroundResource(
								R.drawable.lanvotec_frame_tabpage_indicator_top_item_background_land);
					}
				}
				tabBar.addTab(tabItem);
			} else {
				MessageTab messageTab = new MessageTab(pageStack);
				tabItem = new TabItem(R.drawable.lanvotec_tabicon_msgbox, messageTab);
				tabItem.setId(1004);
				tabBar.addTab(tabItem);
			}

			TopicTab topicTab = new TopicTab(pageStack);
			tabItem = new TabItem(R.drawable.lanvotec_tabindicator_button_topic_selector, topicTab);
			tabItem.setId(1001);
			tabBar.addTab(tabItem);
			if (AppConfig.usersEnabled || AppConfig.accountEnabled) {
				FriendsRouterPage usersTab = NotificationManager2.getPanel(pageStack);
				tabItem = new TabItem(R.drawable.lanvotec_tabindicator_button_users_selector, usersTab);
				tabItem.setId(1002);
				tabBar.addTab(tabItem);
			}
			ChatTab chatTab = new ChatTab(pageStack);
			tabItem = new TabItem(R.drawable.lanvotec_tabindicator_button_chat_selector, chatTab);
			tabItem.setId(1005);
			tabBar.addTab(tabItem);

			AccountStatePage accountPage = new AccountStatePage(pageStack);
			// A logged-in user gets no static icon; updateAvatar below fills it with the avatar
			// through the handler.
			int icon = LoginManager.isLoggedIn() ? 0 : R.drawable.lanvotec_tabindicator_button_profile_login_selector;
			tabItem = new TabItem(icon, accountPage);
			tabItem.setId(1003);
			if (AppConfig.richUiEnabled) {
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					tabItem.getView().setBackgroundResource(R.drawable.lanvotec_frame_tabpage_indicator_right_item_background_port);
				} else {
					tabItem.getView().setBackgroundResource(R.drawable.lanvotec_frame_tabpage_indicator_bottom_item_background_land);
				}
			}
			tabBar.addTab(tabItem);

			// Both calls look tabs up by id, so they must run after all tabs are added.
			updateAvatar();
			updateBadges();
		}

	}

	public void updateBadges() {
		if (AppConfig.tabsEnabled) {
			// The profile badge is refreshed only with accounts enabled. When logged out, the
			// badge is hidden, whatever Badges reports.
			if (AppConfig.accountEnabled) {
				// Badge of profile
				TabItem item = tabBar.findTabById(1003);
				if (LoginManager.isLoggedIn()) {
					// The numbers passed to hasBadge pick the badge kind for each tab: 2 for
					// profile, 4 for users and 2048 for chat.
					item.setNewMessageVisible(Badges.hasBadge(2));
				} else {
					item.setNewMessageVisible(false);
				}
			}
			// Badge of users
			TabItem item = tabBar.findTabById(1002);
			// The users tab exists only when users or accounts are enabled, so it may be missing
			// here.
			if (item != null) {
				if (LoginManager.isLoggedIn()) {
					item.setNewMessageVisible(Badges.hasBadge(4));
				} else {
					item.setNewMessageVisible(false);
				}
			}
			// Badge of chat
			TabItem chatItem = tabBar.findTabById(1005);
			// The chat badge ignores login state and follows Badges alone.
			if (chatItem != null) {
				chatItem.setNewMessageVisible(Badges.hasBadge(2048));
			}
		}
	}

	public View getRootView() {
		return rootLayout;
	}

	/**
	 * Update the avatar of the Profile tab.
	 */
	public void updateAvatar() {
		// A logged-in user's avatar bitmap is posted as message 2 with arg1 0. A logged-out state
		// posts the login icon resource in arg1 with no bitmap. handleMessage then passes both to
		// setAvatarImage on the main thread.
		if (AppConfig.tabsEnabled) {
			TabItem profileTab = tabBar.findTabById(1003);
			if (LoginManager.isLoggedIn()) {
				User user = LoginManager.getLoginUser();
				Bitmap bm = user.getAvatarBitmap();
				if (bm == null) {
					// While the avatar is still loading, nothing is posted; the kt.avatar.changed
					// event later calls this method again with the loaded bitmap.
					if (user.avatarLoading) {
						// ignore new avatar in waiting
						return;
					} else {
						Drawable defDr = AppContext.getContext().getResources()
								.getDrawable(R.drawable.lanvotec_default_icon_head);
						// A user with no avatar that is not loading gets the default head image,
						// which must be a BitmapDrawable for this cast.
						bm = ((BitmapDrawable) defDr).getBitmap();
					}
				}
				handler.obtainMessage(2, bm).sendToTarget();
			} else {
				int resId = R.drawable.lanvotec_tabindicator_button_profile_login_selector;
				handler.obtainMessage(2, resId, 0).sendToTarget();
			}
		}
	}

	public void setAvatarImage(ImageView image, Bitmap bm, int resId) {

		// Login state is read when the message is handled, not when it was posted. For example, a
		// bitmap message (resId 0) handled after a logout calls setImageResource(0).
		if (!LoginManager.isLoggedIn()) {
			image.setImageResource(resId);
		} else {
			if (!LoginManager.isLoggedIn() && image instanceof KTMaskableImageView) {
				((KTMaskableImageView) image).setImageBitmapWithRadius(null, -1);
			}
			TabItem profileTab = tabBar.findTabById(1003);
			// Circular icons get no border so the cropped avatar below fills the tab icon.
			if (image instanceof KTCircleImageView) {
				// turn off the border of the circle image
				((KTCircleImageView) image).setBorderWidth(0);
			}
			if (LoginManager.isLoggedIn()) {
				// A logged-in avatar is always cropped to a circle before being shown.
				bm = BitmapUtil.createCircleBitmap(bm);
				image.setImageBitmap(bm);
			} else {
				if (resId != 0) {
					image.setImageResource(resId);
				} else {
					image.setImageBitmap(bm);
				}
			}
		}

	}

	public void onBack(Context context) {
		// Popping only happens while more than one page is stacked, so the last page is never
		// popped here.
		if (pageStack.getPageCount() > 1) {
			pageStack.popPage(context, null, null);
		} else {
			BasePage page = (BasePage) pageStack.getCurrentPage();
			
			// A standalone last page sends the quick_home action (1000) rather than closing. Any
			// other last page, or an empty stack, goes through the close flow with its possible
			// promotion.
			if (null != page && page.standaloneMode) {
				PanelController.dispatchActionSimple(1000, "quick_home");
			} else {
				onCloseClicked();
			}
		}
	}

	void clearTabs() {
		if (tabBar != null) {
			// Only the selection is cleared; the tabs and their pages stay in place.
			tabBar.deselectAll();
		}
	}

	public void destroy(Context context) {
		// Teardown order: drop the showing flag, stop events, forget the host, then close pages
		// and clear tabs. After this, pageStack, tabBar and rootLayout are null, and the frame
		// must not be used again.
		CoreConfig.getInstance().setFrameShowing(false);
		destroyed = true;
		NotificationCenter.removeObserver(this);
		listener = null;

		if (pageStack != null) {
			pageStack.close(context);
		}
		pageStack = null;
		if (tabBar != null) {
			tabBar.clear();
		}
		tabBar = null;
		rootLayout = null;

		if (AppConfig.usersEnabled) {
			// Released under the same users flag that close uses to re-enable
			// NotificationManager2.
			NotificationManager2.release();
		}

	}

	PageContainer getPageStack() {
		return pageStack;
	}

	@Override
	public void update(Observable observable, Object data) {
		// NotificationCenter may deliver other data; only Notification objects are handled.
		if (data == null || data instanceof Notification == false) {
			return;
		}
		Notification event = (Notification) data;
		if (event.matchesName("kt.avatar.changed")) {
			updateAvatar();
		} else if (event.matchesName("kt.token.expired")) {
			// An expired login is reported with a toast, and the profile tab is selected without
			// pushing a page.
			ToastUtil.showToast(R.string.kt_login_expired);
			selectTab(1003, null, null);
		}
		// This block is checked separately from the one above, so an avatar or token event also
		// passes through it but matches neither name.
		if (AppConfig.tabsEnabled) {
			if (event.matchesName("kt.newmsgstatus.changed")) {
				updateBadges();
			} else if (event.matchesName("kt.navigation.changed")) {
				// For navigation events, arg1 carries the id of the tab to select.
				tabBar.findTabById(event.arg1).setSelected(true);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages posted before destroy can still arrive; they are dropped because the tab bar is
		// gone.
		if (destroyed) {
			return false;
		}
		switch (msg.what) {
		case 2:
			if (AppConfig.tabsEnabled) {
				TabItem profileTab = tabBar.findTabById(1003);
				if (profileTab != null) {
					// Exactly one of msg.obj (bitmap) and msg.arg1 (resource id) is set by
					// updateAvatar; setAvatarImage chooses between them by login state.
					setAvatarImage(profileTab.getIconView(), (Bitmap) msg.obj, msg.arg1);
				}
			}
			break;
		default:

		}
		return false;
	}

}
