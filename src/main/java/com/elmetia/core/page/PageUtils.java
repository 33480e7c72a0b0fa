/*
 * Static helpers that page controllers call to open other pages, gate actions behind login, and
 * bind user, image and video data into views. Navigation helpers build an Intent and a HashMap of
 * arguments, construct the target page, then push or present it on the calling page or the current
 * panel container, passing a pageSource extra along. The full-screen image and video previews
 * share the static dialog and menuPopup fields: the dialog shows menuPopup's view, and closing
 * that container dismisses the dialog and sets the field back to null. Several network helpers
 * report through KTNetRequestAdapter callbacks that update the logged-in user, enqueue
 * notifications or toast errors. The content-image and video-card binders keep the bound url in a
 * view tag, so binding the same url again redraws instead of reloading.
 */
package com.elmetia.core.page;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.lanvotec.util.bitmap.IBitmapCache;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.LocalUserLoginPage;
import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.adapter.GrowthPlayerItem;
import com.elmetia.adapter.TopicImageAdapter;
import com.elmetia.album.AlbumPage;
import com.elmetia.album.ImageCropPage.CropOptions;
import com.elmetia.analytics.Analytics;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.topic.TopicApi;
import com.elmetia.core.page.TabPage;
import com.elmetia.social.action.TopicActions;
import com.elmetia.social.action.TopicPage;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.config.ConfigEntry;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LocalUserStore;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.model.CountryModel;
import com.elmetia.model.GameConfig;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListItemData;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.SearchSuggestion;
import com.elmetia.model.KeywordTip;
import com.elmetia.model.SsoUser;
import com.elmetia.model.TextContent;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.model.Video;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.profile.settings.BindEmailSentController;
import com.elmetia.profile.settings.BindPhoneController;
import com.elmetia.profile.settings.ProfileSettingsPage;
import com.elmetia.profile.settings.UserInfoEditController;
import com.elmetia.profile.settings.UserProfilePage;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.TimeFormatter;
import com.elmetia.support.ToastUtil;
import com.elmetia.tagging.Tagging;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.video.ui.VideoPlayerPage;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.video.ui.VideoSignatureFragment;
import com.elmetia.video.ui.VideoSignatureState;
import com.elmetia.video.ui.VideoTopicLayer;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.DatePicker;
import com.elmetia.widget.KTCircleImageView;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.OriginController;
import com.elmetia.widget.PageContainer;
import com.elmetia.widget.PressFeedbackTouchListener;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuStyle;
import com.elmetia.widget.menu.MenuItemImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@TargetApi(4)
public class PageUtils {

    // container and dialog shared by the full-screen image and video previews
    public static PageContainer menuPopup;
    /**
     * Non-null while a preview dialog exists: the menuPopup close() override dismisses it and sets
     * it back to null, and showVideoPreview tests it for null to decide whether to build a new
     * dialog or show the existing one again.
     */
    public static Dialog dialog;

    /**
     * Shared by every bindGrowthPlayers call and built lazily on first use, with only the
     * CHANGE_DISAPPEARING animation left enabled.
     */
    static LayoutTransition layoutTransition;

    /**
     * Reacts to a missing or expired login according to creqid: 1 toasts and presents the login
     * page with default settings and no intent, 2 toasts and presents it with forceLogin set, and
     * 3 presents it silently with the given settings and intent. Any other value, or a null page,
     * does nothing. ensureLoggedIn and both requireLogin forms reach this method when the user is
     * not logged in.
     */
    public static void handleUserTokenExpired(BasePage page, int creqid, LoginSettings settings, Intent intent) {
        if (page == null) {
            return;
        }
        Context context = AppContext.getContext();
        KTLog.v("YpPageUtils", "processUserTokenExpired " + page.getClass().getName());
        switch (creqid) {
            case 1:
                ToastUtil.showToast(R.string.kt_login_expired);
                startLoginFlow(page, null);
                break;
            case 2:
                ToastUtil.showToast(R.string.kt_login_expired);
                if (settings == null) {
                    // A null settings gets a fresh object here; otherwise the caller's object is
                    // changed in place, so forceLogin stays set on it after this call returns.
                    settings = new LoginSettings();
                }
                settings.forceLogin = true;
                startLoginFlowWith(page, settings, intent);
                break;

            case 3:
                startLoginFlowWith(page, settings, intent);
                break;
        }
    }


    /**
     * Starts the binding flow only for a logged-in user, then logs an account_binding_request
     * analytics event whether or not that happened, typed phone or email by the same
     * DeviceInfo.isEmailAccount check that startBindingRequest makes.
     */
    public static void bindAccount(BasePage controller, int type) {
        LoginSettings setting = new LoginSettings();
        Context context = AppContext.getContext();
        setting.forceLogin = true;
        if (LoginManager.isLoggedIn()) {
            startBindingRequest(controller, context, type);
        }
        boolean phone = !DeviceInfo.isEmailAccount();
        // The attribute map comes from Analytics.takeAttribute, and the type key is added to it
        // before the event is sent.
        HashMap info = (HashMap) Analytics.takeAttribute("account_binding", false);
        info.put("type", phone ? "phone" : "email");
        Analytics.logEvent(context, "account_binding_request", info);
    }

    /**
     * Chooses the binding page for the logged-in user and returns early when
     * AppConfig.accountBindingEnabled is false. Email accounts with no email push
     * UserInfoEditController with intent type 2, and accounts with an unverified email present
     * BindEmailSentController carrying that email. A verified email opens nothing. Phone accounts
     * always push BindPhoneController. Every page gets bindingType and the calling controller as
     * originController in its args.
     */
    public static void startBindingRequest(final BasePage controller, final Context context, final int bindingType) {
        final boolean useEmail = DeviceInfo.isEmailAccount();
        if (!AppConfig.accountBindingEnabled) {
            return;
        }
        // user.email is read in the email branch, so a logged-in user is needed; bindAccount
        // checks isLoggedIn before calling.
        User user = LoginManager.getLoginUser();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("bindingType", bindingType);
        args.put("originController", controller);
        if (useEmail) {
            if (TextUtils.isEmpty(user.email)) {
                Intent intent = new Intent();
                intent.putExtra("type", 2);
                UserInfoEditController edit = new UserInfoEditController(context, intent, args);
                controller.pushPage(context, edit);
            } else {
                if (!user.emailVerified) {
                    //启动邮箱验证界面
                    args.put("email", user.email);
                    BindEmailSentController bs = new BindEmailSentController(context, null, args);
                    // Only this branch presents its page; the other two push theirs onto the
                    // controller's stack.
                    controller.presentPage(bs);
                }
            }
        } else {
            BindPhoneController bp = new BindPhoneController(context, null, args);
            controller.pushPage(context, bp);
        }
    }


    /**
     * Returns true when LoginManager reports a login. Otherwise it hands creqid, setting and
     * intent to handleUserTokenExpired, which may present the login page, and returns false so the
     * caller can stop its action.
     */
    public static boolean ensureLoggedIn(BasePage page, int creqid, LoginSettings setting, Intent intent) {
        boolean loggedIn = true;
        boolean logged = LoginManager.isLoggedIn();
        if (!logged) {
            loggedIn = false;
            handleUserTokenExpired(page, creqid, setting, intent);
        }
        return loggedIn;
    }


    /**
     * Mode 3 presents the login page without the expired-session toast.
     */
    public static boolean requireLogin(BasePage page, LoginSettings setting, Intent intent) {
        return ensureLoggedIn(page, 3, setting, intent);
    }

    /**
     * Uses a fresh LoginSettings, so forceLogin and the other flags keep their defaults;
     * toggleFollow uses this form.
     */
    public static boolean requireLogin(BasePage page, Intent intent) {
        return requireLogin(page, new LoginSettings(), intent);
    }


    /**
     * Opens a full-screen image viewer in a new dialog. args must hold image_single_url, one
     * ImageItemModel, or a non-empty image_urls list; with neither it returns at once. The dialog
     * and container are built inside a callback run on the main looper, and they replace whatever
     * the static dialog and menuPopup fields held before.
     */
    public static void showImagePreview(final Intent intent, HashMap<String, Object> args, final BasePage page) {
        ImageItemModel imageSingleUrl = (ImageItemModel) args.get("image_single_url");
        List<ImageItemModel> imageUrls = (List<ImageItemModel>) args.get("image_urls");
        List selectUrls = (List) args.get("selected_image_urls");
        // Example: a null single image with an empty list returns here. A single image with a null
        // list gives a one-item list of that image. A non-empty list is used as it is, and the
        // single image is then ignored.
        if (imageSingleUrl == null && (imageUrls == null || imageUrls.size() <= 0)) {
            return;
        }
        if (imageUrls == null) {
            imageUrls = new ArrayList<ImageItemModel>();
            imageUrls.add(imageSingleUrl);
        }

        // ImagePreviewPage receives only these two keys, not the caller's whole args map;
        // selected_image_urls passes through even when null.
        final HashMap<String, Object> immutable = new HashMap<String, Object>();
        immutable.put("image_urls", imageUrls);
        immutable.put("selected_image_urls", selectUrls);

        Handler.Callback checkedCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                final Context context = AppContext.getContext();
                int mStyle;
                mStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
                // The dialog resumes the opening page once its window is detached, which is how
                // that page learns the preview has closed. page may be null, as it is when
                // bindContentImage opens a preview.
                dialog = new Dialog(context, mStyle) {
                    @Override
                    public void onDetachedFromWindow() {
                        if (page != null) {
                            page.resume(AppContext.getContext());
                        }
                    }

                    // Back is sent to the top page inside menuPopup instead of dismissing the
                    // dialog; the dialog goes away only when the container's close() runs.
                    @Override
                    public void onBackPressed() {
                        PageContainer c = PageUtils.menuPopup;
                        OriginController caller = c.getCurrentPage();
                        if (caller != null) {
                            caller.onDetach(AppContext.getContext());
                        }
                    }
                };
                // pageSource comes from the opening page, or topic_create when there is no page or
                // its source is empty.
                if (page != null && !TextUtils.isEmpty(page.pageSource)) {
                    intent.putExtra("pageSource", page.pageSource);
                } else {
                    intent.putExtra("pageSource", "topic_create");
                }
                final ImagePreviewPage imagePreviewPage = new ImagePreviewPage(context, intent, immutable);
                // Closing the container also dismisses the dialog and clears the static field,
                // which ties the dialog's lifetime to this page stack.
                menuPopup = new PageContainer(context) {
                    @Override
                    public void close(Context context) {
                        super.close(context);
                        DisplayUtil.dismissDialog(dialog);
                        dialog = null;
                    }
                };
                View popupView = menuPopup.getView();
                dialog.setContentView(popupView);
                // The page is pushed and refreshed before show(), so its content is in place when
                // the dialog first appears.
                menuPopup.pushPage(context, imagePreviewPage, null, null);
                if (imagePreviewPage != null) {
                    imagePreviewPage.refresh(context);
                }
                dialog.show();
                dialog.getWindow().setWindowAnimations(R.style.kt_fade_animation);

                // Returning false passes the message on to the Handler's own handleMessage, which
                // this anonymous Handler does not override, so nothing more happens.
                return false;
            }
        };

        // A one-shot Handler on the main looper runs the callback on the UI thread; the empty
        // message only triggers it.
        new Handler(Looper.getMainLooper(), checkedCallback).sendEmptyMessage(0);

    }


    /**
     * Shows VideoPlayerPage full-screen in the shared dialog. When dialog is null, a new dialog
     * and container are built and the player is pushed; when one already exists, neither is
     * rebuilt and that dialog is shown again. In both cases a non-null page is refreshed, and all
     * of it runs on the main looper. args goes to the player unchanged; openVideoTopic is the
     * caller that fills it.
     */
    public static void showVideoPreview(final Intent intent, final HashMap<String, Object> args, final BasePage page) {
        Handler.Callback checkedCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                final Context context = AppContext.getContext();
                if (dialog == null) {
                    int mStyle;
                    mStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
                    dialog = new Dialog(context, mStyle) {
                        @Override
                        public void onDetachedFromWindow() {
                            // On detach, the top page of the current panel container is resumed
                            // and refreshed, which is not necessarily the page passed in.
                            PageContainer panel = PanelController.getCurrentContainer();
                            if (panel != null) {
                                OriginController caller = panel.getCurrentPage();
                                if (caller != null) {
                                    caller.resume(context);
                                    caller.refresh(context);
                                }
                            }
                        }

                        @Override
                        public void onBackPressed() {
                            PageContainer c = PageUtils.menuPopup;
                            OriginController caller = c.getCurrentPage();
                            if (caller != null) {
                                caller.onDetach(context);
                            }
                        }
                    };
                    menuPopup = new PageContainer(context) {
                        @Override
                        public void close(Context context) {
                            super.close(context);
                            DisplayUtil.dismissDialog(dialog);
                            dialog = null;
                        }
                    };
                    // Unlike the image preview, this window gets a background from the theme
                    // background colour.
                    dialog.getWindow().setBackgroundDrawableResource(R.color.kt_theme_background);
                    // When the dialog is built, page supplies pageSource, and an empty source
                    // falls back to topics.
                    if (TextUtils.isEmpty(page.pageSource)) {
                        intent.putExtra("pageSource", "topics");
                    } else {
                        intent.putExtra("pageSource", page.pageSource);
                    }
                    VideoPlayerPage videoPlayerPage = new VideoPlayerPage(context, intent, args);
                    View popupView = menuPopup.getView();

                    dialog.setContentView(popupView);
                    menuPopup.pushPage(context, videoPlayerPage, null, null);
                }
                if (page != null) {
                    page.refresh(context);
                }
                dialog.getWindow().setWindowAnimations(R.style.kt_fade_animation);
                dialog.show();
                return false;
            }
        };

        new Handler(Looper.getMainLooper(), checkedCallback).sendEmptyMessage(0);
    }

    /**
     * Pushes a VideoSignatureFragment with the given intent and args onto the current panel
     * container rather than onto a page, so PanelController must have a current container.
     */
    public static void pushVideoPage(final Intent intent, final HashMap<String, Object> args, final BasePage page) {
        final Context context = AppContext.getContext();
        VideoSignatureFragment page2 = new VideoSignatureFragment(context, intent, args);
        PanelController.getCurrentContainer().pushPage(context, page2, null, null);
    }

    /**
     * Toasts error.description only when errorInfo is a KTError; any other value, including null,
     * is ignored. The network callbacks in this class pass their error object here.
     */
    public static void showErrorToast(Object errorInfo) {
        if (errorInfo instanceof KTError) {
            KTError error = (KTError) errorInfo;
            ToastUtil.showToast(error.description);
        }
    }


    /**
     * Opens the profile of a user known only by id: a User carrying just userId goes to the
     * profile page, with no other fields set.
     */
    public static void openTopicById(BasePage controller, String uid) {
        User model = new User();
        model.userId = uid;
        openTopicModel(controller, model);
    }

    /**
     * With no explicit source, the calling page's own pageSource is used.
     */
    public static void openTopicModel(BasePage controller, Object model) {
        openTopicModelFrom(controller, model, null);
    }

    /**
     * Pushes UserProfilePage for a User model, passed under the mode key. A null or non-User
     * model, or a null controller, is ignored. An empty pageSource falls back to the controller's
     * pageSource.
     */
    public static void openTopicModelFrom(BasePage controller, Object model, String pageSource) {
        if (model == null || !(model instanceof User) || controller == null) {
            return;
        }
        Context context = AppContext.getContext();
        User user = (User) model;

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("mode", user);
        Intent intent = new Intent();
        if (TextUtils.isEmpty(pageSource)) {
            intent.putExtra("pageSource", controller.pageSource);
        } else {
            intent.putExtra("pageSource", pageSource);
        }
        UserProfilePage userProfile = new UserProfilePage(context, intent, args);
        controller.pushPage(context, userProfile);
    }

    /**
     * Presents the login page with default settings.
     */
    public static void startLoginFlow(BasePage page, Intent intent) {
        startLoginFlowWith(page, new LoginSettings(), intent);
    }

    /**
     * Builds the first login page and presents it over page, which must not be null.
     */
    public static void startLoginFlowWith(BasePage page, LoginSettings settings, Intent intent) {
        BasePage loginCon = createLoginPage(settings, intent);
        page.presentPage(loginCon);
    }

    /**
     * Picks the first login page. When settings is null a new one is made, and it then carries the
     * chosen page back as entryPage, so callers that keep the settings object can reach that page.
     * The saved-account list is loaded from LocalUserStore on every call.
     */
    public static BasePage createLoginPage(LoginSettings settings, Intent intent) {
        if (settings == null) {
            settings = new LoginSettings();
        }
        ArrayList<SsoUser> users = LocalUserStore.loadAccounts(AppContext.getContext(), true);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("login_settings", settings);

        BasePage ret;
        // The saved-users page is used only when a stored user list was loaded, no account is
        // preset (the game set no channel, DateUtils.getChannel), and login is not restricted. Every other
        // case gets the landing page.
        if ((users != null) && (TextUtils.isEmpty(DateUtils.getChannel()))
                && (!LoginManager.isNeedsLoginSync())) {
            args.put("userModels", users);
            ret = new LocalUserLoginPage(AppContext.getContext(), intent, args);
        } else {
            ret = new LoginLandingPage(AppContext.getContext(), intent, args);
        }

        if (settings != null) {
            settings.entryPage = ret;
        }
        return ret;
    }

    /**
     * Opens the message box list as its own panel in standalone mode with source mid_notification.
     * It also records a community-open event that includes whether the user is logged in.
     */
    public static void openMidNotification() {
        Intent data = new Intent();
        data.putExtra("standalone-mode", true);
        data.putExtra("pageSource", "mid_notification");
        MsgBoxListPage n = new MsgBoxListPage(AppContext.getContext(), data, null);
        PanelController.postShowPanel(n);

        Tagging.startCommunityOpen(AppContext.getContext(), "mid_notification", LoginManager.isLoggedIn());
    }

    /**
     * Adds a not-empty rule and a LengthRule(6, 18) to validator; rules it already has stay in
     * place.
     */
    public static void applyDefaultFilter(TextFieldValidator validator) {
        validator.addRule(RuleFactory.notEmpty());
        LengthRule lr = new LengthRule(6, 18);
        validator.addRule(lr);
    }

    /**
     * Shows the page's loading state and requests the privacy policy, returning the id from
     * AccountApi.getPrivacyPolicy. On success a TermsPage with the returned text and the agreement
     * link string is pushed; on failure the error is toasted.
     */
    public static int requestTermsAgreement(final Context context, final BasePage page) {
        page.showLoading();
        int reqid = AccountApi.getPrivacyPolicy(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                                             Object result, Object error) {
                // Loading is hidden first, so it is cleared even when the page was destroyed in
                // the meantime, and nothing is then pushed onto a destroyed page.
                page.hideLoading();
                if (page.isDestroyed()) {
                    return;
                }

                if (success) {
                    TextContent textContent = (TextContent) result;
                    TermsPage terms = new TermsPage(AppContext.getContext(), textContent.content, context.getString(R.string.kt_terms_agreement_link));
                    page.pushPage(context, terms);
                } else {
                    PageUtils.showErrorToast(error);
                }
            }
        });
        return reqid;
    }

    /**
     * Clears focus from the direct children only; deeper descendants are not visited. A null
     * parent does nothing.
     */
    public static void clearChildFocus(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        int count = parent.getChildCount();
        for (int ii = 0; ii < count; ii++) {
            View view = parent.getChildAt(ii);
            view.clearFocus();
        }
    }

    /**
     * Clears focus from the list's children as soon as the user starts a touch scroll.
     * setOnScrollListener keeps a single listener, so this replaces any scroll listener the list
     * already had.
     */
    public static void attachScrollClearFocus(AbsListView list) {
        if (list == null) {
            return;
        }
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    clearChildFocus((ViewGroup) view);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };

        list.setOnScrollListener(listener);
    }

    /**
     * Returns the on-screen row whose adapter item is the same object as item, compared with ==
     * and not equals. It returns null when the item is not at a visible position. Child views are
     * indexed from the first visible position: with position 10 first visible and the item at
     * position 12, child 2 is returned.
     */
    public static View findViewForItem(AdapterView list, Object item) {
        if (list == null) {
            return null;
        }
        int firstPos = list.getFirstVisiblePosition();
        int lastPos = list.getLastVisiblePosition();
        View ret = null;
        for (int ii = firstPos; ii <= lastPos; ii++) {
            boolean equals = list.getItemAtPosition(ii) == item;
            if (equals) {
                int curPos = ii - firstPos;
                ret = list.getChildAt(curPos);
                break;
            }
        }
        return ret;
    }

    /**
     * Looks up an item by tag in the list's ItemAdapter and returns it only when it reports itself
     * visible; otherwise it returns null.
     */
    public static ListItem findVisibleItem(AdapterView list, String tag) {
        ItemAdapter adapter = ItemAdapter.from(list);

        ListItem item = adapter.findItem(tag);

        if ((item == null) || (!item.isVisible())) {
            return null;
        }
        return item;
    }

    /**
     * Builds a menu of every country from CountryCodes and shows it as a popup. When no target
     * country is given, the device locale's region code selects one. Each item is titled like X(
     * +44 ), ordered by its position and tagged with its CountryModel. context must be an
     * Activity, since it is cast for the popup.
     */
    public static void showCountryPicker(Context context, CountryModel targetCountry, PopupMenuHelper.PopupMenuParams params) {
        if (targetCountry == null) {
            Locale locale = context.getResources().getConfiguration().locale;
            String country = locale.getCountry();
            targetCountry = CountryCodes.findByRegion(context, country);
        }

        int index = 0;
        ArrayList<CountryModel> countries = CountryCodes.loadAll(context);
        MenuBuilder menu = new MenuBuilder(context);
        for (CountryModel model : countries) {
            MenuItemImpl item = new MenuItemImpl(context);
            item.setTitle(model.name + "( +" + model.callingCode + " )");
            item.setOrder(index);
            item.setTag(model);
            // If no country matches, params.checkedIndex keeps whatever value the caller set.
            boolean selected = model.regionCode.equalsIgnoreCase(targetCountry.regionCode);
            if (selected) {
                params.checkedIndex = index;
            }
            menu.addItem(item);
            index++;
        }
        params.menu = menu;
        PopupMenuHelper.showPopupMenu((Activity) context, params);
    }

    public static void onAccountResult(BasePage controller, int reqId, boolean success) {

    }


    /**
     * Shows one image in imageView, or several in gridView; a null or empty list hides both.
     * models keeps every url for the preview, while the grid itself shows at most
     * CoreDefaults.maxImages.
     */
    public static void bindImageGrid(List<String> imageUrls,
                                     View imageView,
                                     View gridView,
                                     boolean isSelf,
                                     int containerWidth,
                                     ImageLoader imageLoader,
                                     ItemActionListener listener) {
        boolean show = imageUrls != null && imageUrls.isEmpty() == false;

        if (show) {
            ArrayList<ImageItemModel> models = new ArrayList<ImageItemModel>();
            for (int ii = 0; ii < imageUrls.size(); ii++) {
                ImageItemModel model = new ImageItemModel();
                model.url = imageUrls.get(ii);
                models.add(model);
            }
            // firstItem is the model that the single image's click hands to the preview; models
            // goes to the grid as its preview list.
            ImageItemModel firstItem = new ImageItemModel();
            firstItem.url = imageUrls.get(0);
            if (imageUrls.size() == 1) {
                ImageView view = (ImageView) imageView;
                view.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                // Single image: imageView must be an ImageView, and the grid view is hidden.
                bindContentImage(imageUrls.get(0),
                        view,
                        isSelf,
                        containerWidth,
                        firstItem,
                        imageLoader,
                        listener);
            } else {
                GridView grid = (GridView) gridView;
                grid.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                // Grid case: gridView must be a GridView, and no click model is passed.
                populateImageGrid(imageUrls,
                        (GridView) gridView,
                        isSelf,
                        containerWidth,
                        null,
                        models,
                        listener);
            }
        } else {
            imageView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one remote image into imageView, using the R.id.kt_tag tag to remember the url last
     * bound there. For the owner (isSelf), only a changed url clears the bitmap; no load or click
     * handler is set. Otherwise, when the same url already shows a bitmap, the view is only
     * redrawn and keeps its earlier click handler. In every other case the tag is updated, a click
     * handler is set and the large-size url is loaded.
     */
    public static void bindContentImage(final String imageUrl,
                                        final ImageView imageView,
                                        boolean isSelf,
                                        int limittedWidth,
                                        final ImageItemModel imageItem,
                                        ImageLoader imageLoader,
                                        final ItemActionListener listener
    ) {
        KTLog.v("YpPageUtils", "updateContentImage,limitWidth=" + limittedWidth);
        boolean diffImage = false;

        String exists = (String) imageView.getTag(R.id.kt_tag);
        // A url that differs from the tag clears the old bitmap, so the previous image is not
        // shown while the new one loads.
        diffImage = !imageUrl.equals(exists);
        if (diffImage) {
            imageView.setImageBitmap(null);
        }
        if (!isSelf) {
            // Redraw only when the tag matches and the view still holds a BitmapDrawable with a
            // bitmap.
            boolean syncLoad = imageUrl.equals(exists)
                    && (imageView.getDrawable() != null)
                    && (imageView.getDrawable() instanceof BitmapDrawable)
                    && (((BitmapDrawable) imageView.getDrawable()).getBitmap() != null);
            if (syncLoad) {
                imageView.invalidate();
            } else {
                imageView.setTag(R.id.kt_tag, imageUrl);
                imageView.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // A listener takes the click as action 50 with the image url. Without a
                        // listener, the image opens alone in showImagePreview, with no opening
                        // page to resume.
                        boolean handled = false;
                        if (listener != null) {
                            listener.onItemAction(null,
                                    50,
                                    imageItem.url);
                            handled = true;
                        }
                        if (!handled) {
                            Intent intent = new Intent();
                            HashMap<String, Object> args = new HashMap<String, Object>();
                            intent.putExtra("image_isPreview", true);
                            args.put("image_single_url", imageItem);
                            PageUtils.showImagePreview(intent, args, null);
                        }
                    }
                });
                String loadUrl = ToastUtil.buildImageUrl(imageUrl, CoreDefaults.imageWidthLarge, CoreDefaults.imageHeightLarge);
                // Inside this branch the last argument is always true.
                imageLoader.load(loadUrl, imageView, !isSelf);
            }
        }
    }

    /**
     * Fills grid with at most CoreDefaults.maxImages image cells and sizes it for the url count.
     * When the grid already has an ItemAdapter whose items hold the same leading urls, that
     * adapter is kept and only refreshed, and all sizing is skipped. Otherwise a new ItemAdapter
     * of TopicImageAdapter cells is built, each given itemWidth, clickModel, previewModels and
     * listener. grid must be a KTNoScrollGridView.
     */
    public static void populateImageGrid(List<String> imageUrls,
                                         GridView grid,
                                         boolean isSelf,
                                         int containerWidth,
                                         ImageItemModel clickModel,
                                         ArrayList<ImageItemModel> previewModels,
                                         ItemActionListener listener) {
        ItemAdapter adapter = (ItemAdapter) grid.getAdapter();
        if (adapter != null) {
            int preCount = adapter.getCount();
            int curCount = imageUrls.size();

            // Counts match when they are equal, or when the old grid was already full at
            // maxImages and the new list is longer. A longer list then shows the same capped
            // items.
            boolean equalCount = (curCount == preCount)
                    || ((curCount > preCount) && (preCount == CoreDefaults.maxImages));
            boolean reuseAdapter = equalCount;
            if (reuseAdapter) {
                // Items are compared by url, in order, up to preCount, which is never above
                // curCount here. Example with maxImages at 9: an old grid of 9 and a new list of
                // 12 whose first 9 urls match keeps the adapter.
                for (int ii = 0; ii < preCount; ii++) {
                    TopicImageAdapter item = (TopicImageAdapter) adapter.getItem(ii);
                    ImageItemModel model = (ImageItemModel) item.getData();
                    reuseAdapter = model.url.equals(imageUrls.get(ii));
                    if (!reuseAdapter) {
                        break;
                    }
                }
                if (reuseAdapter) {
                    adapter.setSelfMode(isSelf);
                    adapter.refresh();
                    return;
                }
            }
        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int itemWidth;

        Context context = AppContext.getContext();
        // Three cells across with a 2 dp allowance, capped by the item-width dimension. Example:
        // containerWidth 900 and 2 dp at 4 px give 300 - 4 = 296, and then the smaller of 296 and
        // that dimension is used.
        itemWidth = containerWidth / 3 - SysUtils.dip2px(context, 2);
        int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.kt_image_grid_item_width);
        itemWidth = Math.min(itemWidth, maxWidth);
        grid.setColumnWidth(itemWidth);
        ViewGroup.LayoutParams param = grid.getLayoutParams();

        int totalWidth;
        int totalHeight;
        // The grid is n cells plus n - 1 gaps of 2 dp in each direction. Example with itemWidth
        // 296 and a 4 px gap: four images make a 2 × 2 block of 596 × 596, and five or six make 3
        // × 2 at 896 × 596. Counts 7 to 9, and any other count, use 3 × 3.
        switch (imageUrls.size()) {
            case 2:
                totalWidth = (itemWidth * 2) + SysUtils.dip2px(context, (float) 2) * 1;
                totalHeight = itemWidth;
                break;
            case 3:
                totalWidth = (itemWidth * 3) + SysUtils.dip2px(context, (float) 2) * 2;
                totalHeight = itemWidth;
                break;
            case 4:
                totalWidth = (itemWidth * 2) + SysUtils.dip2px(context, (float) 2) * 1;
                totalHeight = (itemWidth * 2) + SysUtils.dip2px(context, (float) 2) * 1;
                break;
            case 5:
            case 6:
                totalWidth = (itemWidth * 3) + SysUtils.dip2px(context, (float) 2) * 2;
                totalHeight = (itemWidth * 2) + SysUtils.dip2px(context, (float) 2) * 1;
                break;
            case 7:
            case 8:
            case 9:
                totalWidth = (itemWidth * 3) + SysUtils.dip2px(context, (float) 2) * 2;
                totalHeight = (itemWidth * 3) + SysUtils.dip2px(context, (float) 2) * 2;
                break;
            default:
                totalWidth = (itemWidth * 3) + SysUtils.dip2px(context, (float) 2) * 2;
                totalHeight = (itemWidth * 3) + SysUtils.dip2px(context, (float) 2) * 2;
                break;
        }
        // Layout params are created when the grid has none and changed in place otherwise;
        // setLayoutParams then applies them.
        if (param == null) {
            param = new ViewGroup.LayoutParams(totalWidth, totalHeight);
        } else {
            param.width = totalWidth;
            param.height = totalHeight;
        }
        grid.setLayoutParams(param);

        // At most maxImages cells are created, however many urls were passed.
        int n = Math.min(imageUrls.size(), CoreDefaults.maxImages);

        for (int ii = 0; ii < n; ii++) {
            ImageItemModel imageModel = new ImageItemModel();
            imageModel.url = imageUrls.get(ii);
            TopicImageAdapter imageAdapter = new TopicImageAdapter(imageModel, itemWidth,
                    clickModel, previewModels);
            imageAdapter.setActionListener(listener);
            items.add(imageAdapter);
        }
        // Four images use two columns, matching the 2 × 2 size above; every other count uses
        // three.
        grid.setNumColumns(imageUrls.size() == 4 ? 2 : 3);

        ((KTNoScrollGridView) grid).setOnTouchInvalidPositionListener(new KTNoScrollGridView.OnTouchInvalidPositionListener() {
            @Override
            public boolean onTouchInvalidPosition(int position) {
                // A touch on an invalid position is reported as not handled by this listener.
                return false;
            }
        });

        ItemAdapter gridAdapter = new ItemAdapter(AppContext.getContext(), grid, items, true);
        gridAdapter.setSelfMode(isSelf);
        grid.setAdapter(gridAdapter);
    }

    /**
     * Opens a video in the preview dialog. With a topic, a view count is sent for it and the args
     * carry its id, content, creator and a VideoTopicLayer. Without one, the logged-in user is the
     * creator and a VideoSelectLayer is added. The video goes under KTVideo, and page is passed on
     * to showVideoPreview.
     */
    public static void openVideoTopic(final Video video, Topic topic, final BasePage page) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        if (topic != null) {
            // topicId is narrowed to int for both the view count and the args.
            int topicId = (int) topic.topicId;
            PageUtils.sendViewCount(topicId);
            args.put("topicId", topicId);
            // An empty content field falls back to String.valueOf(getContent()), which gives the
            // text null when that also returns null.
            String topicContent = TextUtils.isEmpty(topic.content) ? String.valueOf(topic.getContent()) : topic.content;
            args.put("topicContent", topicContent);
            args.put("creator", topic.creator);
        } else {
            args.put("creator", LoginManager.getLoginUser());
        }
        args.put("KTVideo", video);
        if (topic != null) {
            ArrayList layers = new ArrayList();
            layers.add(new VideoTopicLayer(topic));
            args.put("layers", layers);
        } else {
            ArrayList layers = new ArrayList();
            layers.add(new VideoSelectLayer());
            args.put("layers", layers);
        }
        Intent i = new Intent();
        PageUtils.showVideoPreview(i, args, page);

    }

    /**
     * Binds a video card described by cardState into cardState.container. A width of -1 is first
     * resolved from the screen and stored back into cardState. All three views start hidden. When
     * ConfigManager reports video as unsupported, only the incompatible placeholder is shown,
     * sized from dimensions. Otherwise the card shows play count, duration and a thumbnail at
     * width by width / aspectRatio, and a click opens the video through openVideoTopic.
     */
    public static void bindVideoCard(final VideoSignatureState cardState) {
        View videoPlaceholder;
        final View videoLayout;
        View videoIncompatiblePlaceholder;

        final int TAG = R.id.kt_tag;

        Context context = AppContext.getContext();
        // -1: the card width follows the screen
        if (cardState.width == -1) {
            // Example: a portrait content width of 1000 gives 6 * 1000 / 10 = 600, while landscape
            // uses five tenths, 500. Orientation is judged from screenBounds, and the width comes
            // from contentRect.
            int base = 6;
            boolean landscape = LayoutMetrics.screenBounds.width() > LayoutMetrics.screenBounds.height();
            if (landscape) {
                base = 5;
            }
            int width = base * LayoutMetrics.contentRect.width() / 10;
            cardState.width = width;
        }

        videoLayout = cardState.container.findViewById(R.id.lanvotec_video_layout);
        videoIncompatiblePlaceholder = cardState.container.findViewById(R.id.kt_video_incompatible_placeholder);
        videoPlaceholder = cardState.container.findViewById(R.id.kt_video_placeholder);
        videoLayout.setVisibility(View.GONE);
        videoPlaceholder.setVisibility(View.GONE);
        videoIncompatiblePlaceholder.setVisibility(View.GONE);
        ConfigEntry entry = ConfigManager.getEntry();
        if (!entry.supported) {
            videoIncompatiblePlaceholder.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = cardState.container.getLayoutParams();
            Resources res = context.getResources();
            // keepWidth leaves the container width alone; the height always becomes the
            // placeholder height.
            if (!cardState.keepWidth) {
                params.width = res.getDimensionPixelSize(R.dimen.kt_video_placeholder_width);
            }
            params.height = res.getDimensionPixelSize(R.dimen.kt_video_placeholder_height);
            TextView msg = (TextView) videoIncompatiblePlaceholder.findViewById(R.id.kt_video_placeholder_text);
            // The osVersion and plugin reasons pick their messages, matched ignoring case; any
            // other reason leaves the text as it was.
            if ("osVersion".equalsIgnoreCase(entry.reason)) {
                msg.setText(R.string.kt_system_support);
            } else if ("plugin".equalsIgnoreCase(entry.reason)) {
                msg.setText(R.string.kt_app_version_support);
            }
        } else {
            TextView video_play_number = (TextView) cardState.container.findViewById(R.id.lanvotec_video_play_number);
            View play = cardState.container.findViewById(R.id.lanvotec_video_play);
            // Without a signature model, the play count and the play icon are hidden.
            if (cardState.signatureModel != null) {
                video_play_number.setText(DateUtils.formatCount((int) cardState.video.playCount));
                video_play_number.setVisibility(View.VISIBLE);
            } else {
                video_play_number.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
            }
            TextView video_play_time = (TextView) cardState.container.findViewById(R.id.lanvotec_video_play_time);
            String duration = null;
            // Without a local path the duration is read as seconds and scaled to milliseconds, so
            // 12 becomes 12000; with a path it is passed as it is.
            if (TextUtils.isEmpty(cardState.video.path)) {
                duration = TimeFormatter.formatDuration(cardState.video.duration * 1000L);
            } else {
                duration = TimeFormatter.formatDuration(cardState.video.duration);
            }
            video_play_time.setText(duration);
            final ImageView videoImage = (ImageView) cardState.container.findViewById(R.id.lanvotec_video_image);
            videoLayout.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    ArrayList<Video.VideoUrl> videoUrls = cardState.video.urls;
                    String path = cardState.video.path;
                    // Remote urls need the network. When offline, the toast appears only while
                    // isShowing() is true, and the click ends either way. A card with neither urls
                    // nor a path does nothing.
                    if ((videoUrls != null) && (videoUrls.size() > 0)) {
                        boolean netAvailable = SysUtils.isNetworkAvailable(AppContext.getContext());
                        if (!netAvailable) {
                            boolean shown = ElmeTia.isShowing();
                            if (shown) {
                                ToastUtil.showToast(R.string.kt_network_unavailable);
                            }
                            return;
                        }
                    }
                    if (((videoUrls == null) || (videoUrls.size() <= 0)) && (path == null)) {
                        return;
                    }

                    // When the top panel page is a TabPage, its inner top page becomes the
                    // owner, so that page is the one resumed when the player closes.
                    BasePage backPage = (BasePage) PanelController.getCurrentContainer().getCurrentPage();
                    if (backPage instanceof TabPage) {
                        PageContainer c = ((TabPage) backPage).contentManager;
                        if (c != null) {
                            backPage = (BasePage) c.getCurrentPage();
                        }
                    }

                    openVideoTopic(cardState.video, cardState.signatureModel, backPage);
                }
            });
            ViewGroup.LayoutParams params = cardState.container.getLayoutParams();
            int width = cardState.width;
            // The height follows the aspect ratio: width 600 at 1.5 gives 400, and the cast
            // truncates any fraction.
            int height = (int) (cardState.width / cardState.aspectRatio);
            params.width = width;
            params.height = height;
            cardState.container.setLayoutParams(params);
            String url = cardState.video.getThumbnail();
            if (!TextUtils.isEmpty(url)) {
                final View loadPlaceholder = cardState.container.findViewById(R.id.lanvotec_video_imageload_placeholder);
                loadPlaceholder.setVisibility(View.VISIBLE);
                videoImage.setVisibility(View.VISIBLE);
                // Same tag check as bindContentImage: a new url clears the old bitmap, and the
                // same url with any drawable only redraws and hides the load placeholder.
                String exists = (String) videoImage.getTag(TAG);
                boolean diff = !url.equals(exists);
                if (diff) {
                    videoImage.setImageBitmap(null);
                }
                boolean syncLoad = (url.equals(exists))
                        && (videoImage.getDrawable() != null);
                if (syncLoad) {
                    videoLayout.setVisibility(View.VISIBLE);
                    videoImage.invalidate();
                    loadPlaceholder.setVisibility(View.GONE);
                } else {
                    // videoLayout stays hidden until the load finishes. A null bitmap clears the
                    // tag, so the next bind with that url loads again instead of taking the redraw
                    // path.
                    videoImage.setTag(TAG, url);
                    cardState.tracker.setCallback(new BitmapLoadListener() {
                        @Override
                        public void onLoadStarted(String s) {
                        }

                        @Override
                        public void onLoadFinished(String s, Bitmap bitmap) {
                            if (bitmap != null) {
                                videoImage.setImageBitmap(bitmap);
                            } else {
                                videoImage.setTag(TAG, null);
                            }
                            videoLayout.setVisibility(View.VISIBLE);
                            loadPlaceholder.setVisibility(View.GONE);
                        }
                    });
                    int resizeWidth = CoreDefaults.imageWidthLarge;
                    int resizeHeight = CoreDefaults.imageHeightLarge;
                    String imageUrl = ToastUtil.buildImageUrl(cardState.video.getThumbnail(), resizeWidth, resizeHeight);
                    // The third argument is the inverse of cardState.background, the same pattern
                    // loadAvatarSized uses.
                    cardState.tracker.load(imageUrl, videoImage, !cardState.background);
                }
            } else {
                // With no thumbnail url, the layout is shown with the generic video placeholder
                // instead of an image.
                videoImage.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                videoPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reports one play of topicId for GameConfig.gameId; the response is ignored.
     */
    public static void sendViewCount(int topicId) {
        KTNetRequestAdapter l = new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request,
                                             boolean success,
                                             Object result,
                                             Object error) {
            }
        };
        TopicApi.playTopic(GameConfig.gameId, topicId, l);
    }

    public static void registerListeners() {
    }

    /**
     * Drops the game a message asked to open (MsgBoxListPage sets it before dismissing the panel):
     * once a page of the panel is visible again, that request is no longer pending.
     */
    public static void clearPending() {
        CoreConfig.getInstance().setPendingGameId(null);
    }

    /**
     * Fills in default bounds when params has none: content left and right, with top at the title
     * height. The bottom is always recomputed as top plus half the display height, even for bounds
     * the caller supplied. For example, top 120 on a 1920 px display gives bottom 120 + 960 =
     * 1080.
     */
    public static void setPopupBounds(PopupMenuHelper.PopupMenuParams params) {
        if (params.bounds == null) {
            params.bounds = new Rect();
            params.bounds.left = LayoutMetrics.contentRect.left;
            params.bounds.top = LayoutMetrics.titleRect.height();
            params.bounds.right = LayoutMetrics.contentRect.right;
        }
        final DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        params.bounds.bottom = params.bounds.top + (dm.heightPixels >> 1);
    }

    /**
     * Passing 0 makes loadAvatarSized use CoreDefaults.avatarSize.
     */
    public static void loadAvatar(String url, ImageLoader imageLoader, ImageView imageView, boolean background) {
        loadAvatarSized(url, imageLoader, imageView, background, 0);
    }

    /**
     * Loads a square avatar, using avatarSize when imageWidth is 0. An empty url clears the
     * tag and shows the default head icon, so imageLoader may be null only in that case.
     */
    public static void loadAvatarSized(
            String url,
            ImageLoader imageLoader,
            ImageView imageView,
            boolean background,
            int imageWidth) {
        final int TAG = R.id.kt_tag;
        if (!TextUtils.isEmpty(url)) {
            if (imageWidth == 0) {
                imageWidth = CoreDefaults.avatarSize;
            }
            // The same size is used for both sides, so 0 becomes avatarSize by avatarSize.
            String imgUrl = ToastUtil.buildImageUrl(url, imageWidth, imageWidth);
            imageLoader.load(imgUrl, imageView, !background);
        } else {
            imageView.setTag(TAG, null);
            imageView.setImageResource(R.drawable.lanvotec_default_icon_head);
        }
    }

    /**
     * Pushes a TopicPage for a Topic model, marked with from_topic_list. Null or non-Topic models
     * and removed topics are ignored.
     */
    public static void openTopicList(Context context, BasePage page, Object mode) {
        if (mode == null ||
                !(mode instanceof Topic)) {
            return;
        }
        Topic topic = (Topic) mode;
        if (topic.isRemoved()) {
            return;
        }
        Intent topicIntent = new Intent();
        topicIntent.putExtra("from_topic_list", true);

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("mode", topic);
        TopicPage topicPage = new TopicPage(context, topicIntent, args);
        page.pushPage(context, topicPage);
    }

    /**
     * Shows the date picker anchored at anchorView; handler is passed on to DatePicker.show.
     */
    public static void showDatePicker(Context context, View anchorView,
                                      Handler handler) {
        Resources res = context.getResources();
        DatePicker.Config config = new DatePicker.Config();

        config.minYear = 1900;

        config.containerLayout = R.layout.kt_dateselector_container;
        config.itemLayout = R.layout.kt_dateselector_item;
        config.anchorView = anchorView;
        config.itemHeight = res.getDimensionPixelSize(R.dimen.kt_dateselector_item_height);
        Locale lc = Locale.getDefault();
        // Chinese-language locales get year, month and day formats with the localized unit strings
        // appended. Other locales set only an abbreviated month name and leave the other formats
        // to DatePicker.
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(lc.getLanguage())) {
            config.yearFormat = new SimpleDateFormat("yyyy" + res.getString(R.string.kt_time_year));
            config.monthFormat = new SimpleDateFormat("MM" + res.getString(R.string.kt_time_month));
            config.dayFormat = new SimpleDateFormat("dd" + res.getString(R.string.kt_time_day));
        } else {
            config.monthFormat = new SimpleDateFormat("MMM");
        }
        // five columns, seven rows plus the action bar and bottom padding
        int w = res.getDimensionPixelSize(R.dimen.kt_dateselector_item_width) * 5;
        // Example: item width 100 and height 40, an action bar of 60 and padding of 20 give 500 ×
        // 360.
        int h = config.itemHeight * 7 + res.getDimensionPixelSize(R.dimen.kt_dateselector_action_height);
        h += res.getDimensionPixelSize(R.dimen.kt_dateselector_paddingbottom);
        config.bounds = new Rect(0, 0, w, h);

        final DisplayMetrics dm = res.getDisplayMetrics();
        // Half the gap between the screen height and the display height; for example, 1920 against
        // 1800 gives 60.
        int marginTop = (LayoutMetrics.screenBounds.height() - dm.heightPixels) / 2;
        config.marginTop = marginTop;
        DatePicker picker = new DatePicker();
        picker.show(context, config, handler);
    }

    /**
     * Shows a dialog with title and message whose positive button opens the system app-details
     * settings screen for this package; the negative button only closes it.
     */
    public static void showSettingsDialog(final Context context, String title, String message) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(context, R.layout.lanvotec_dialog);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.kt_app_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // The data uri has the form package:<package name>, which is what the
                // application-details settings action expects.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.kt_not_now, null);
        dialog.show();
    }

    /**
     * Binds user into a profile card; nothing is bound for a null user. fields is a bit set of
     * sections: 0x1 avatar, 0x2 gender, 0x4 nickname, 0x8 user name, 0x10 bio, 0x20 banner, 0x40
     * follow button and 0x80 promotion. For example, 5 binds only the avatar and nickname.
     * Influence, growth rate, topic count and the three-number grid are bound whatever the bits
     * are. page must implement ItemActionListener for the number items.
     */
    public static void bindUserCard(final Context context,
                                    final User user,
                                    View userCard,
                                    final boolean isSelf,
                                    int fields,
                                    final BasePage page) {
        // All sizes come from the content width: 1080 gives imageWidth 360, an avatar of 240 and a
        // banner of 1080 × 360.
        int screenWidth = LayoutMetrics.contentRect.width();
        int imageWidth;
        imageWidth = (int) (screenWidth / 3.0f);
        int avatarWidth = imageWidth * 2 / 3;
        int bannerWidth;
        int bannerHeight;
        bannerWidth = screenWidth;
        bannerHeight = imageWidth;
        if (user != null) {
            // avatar
            if ((fields & 1) != 0) {
                final KTCircleImageView avatar = (KTCircleImageView) userCard.findViewById(R.id.kt_item_avatar);
                ViewGroup.LayoutParams avatarSize = avatar.getLayoutParams();

                avatarSize.width = avatarWidth;
                avatarSize.height = avatarWidth;
                // On the owner's card with no head image, a tiled placeholder fills the avatar and
                // a camera badge a third of its size is shown (80 for 240). A click then opens the
                // avatar picker.
                boolean showPlaceholder = isSelf && TextUtils.isEmpty(user.headUrl);
                if (showPlaceholder) {
                    Bitmap bmp = BitmapUtil.tiledBitmap(context, R.drawable.kt_hot_text_bg,
                            avatarWidth, avatarWidth);
                    avatar.setImageBitmap(bmp);
                    View camera = userCard.findViewById(R.id.kt_camera);
                    camera.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams camSize = camera.getLayoutParams();
                    camSize.width = avatarWidth / 3;
                    camSize.height = avatarWidth / 3;
                    avatar.setOnClickListener(new ClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            PageUtils.openPhotoPicker(context, page);
                        }
                    });
                } else {
                    userCard.findViewById(R.id.kt_camera).setVisibility(View.GONE);
                    // The loader stays null for an empty headUrl, the one case where
                    // loadAvatarSized does not use it.
                    ImageLoader loader = null;
                    if (!TextUtils.isEmpty(user.headUrl)) {
                        com.lanvotec.util.bitmap.BitmapCache cache = BitmapCacheManager.getThumbnailCache();
                        loader = new ImageLoader(avatar, cache);
                    }
                    // Landscape loads at the large image width, portrait at the medium avatar
                    // size.
                    boolean land = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    if (land) {
                        loadAvatarSized(user.headUrl, loader, avatar, false, CoreDefaults.imageWidthLarge);
                    } else {
                        loadAvatarSized(user.headUrl, loader, avatar, false, CoreDefaults.avatarSizeMedium);
                    }
                    // Another user's avatar with no head image gets no click handler. Otherwise,
                    // owners pick a new photo and others preview the image with download hidden.
                    final boolean noClick = !isSelf && TextUtils.isEmpty(user.headUrl);
                    if (!noClick) {
                        avatar.setOnClickListener(new ClickListener() {
                            @Override
                            public void onSingleClick(View view) {
                                if (isSelf) {
                                    PageUtils.openPhotoPicker(context, page);
                                } else {
                                    HashMap<String, Object> args = new HashMap<String, Object>();
                                    ImageItemModel item = new ImageItemModel();
                                    item.url = user.headUrl;
                                    args.put("image_single_url", item);
                                    Intent intent = new Intent();
                                    intent.putExtra("is_show_download", false);
                                    PageUtils.showImagePreview(intent, args, page);
                                }
                            }
                        });
                    }
                }
            }
            // banner
            if ((fields & 0x20) != 0) {
                final ImageView banner = (ImageView) userCard.findViewById(R.id.kt_banner);
                ViewGroup.LayoutParams bLp = banner.getLayoutParams();
                bLp.width = bannerWidth;
                bLp.height = bannerHeight;
                // Only the owner can tap the banner to change it. The banner loads through the
                // normal cache at 720 × 1280, and a null bitmap leaves the current image in place.
                if (isSelf) {
                    banner.setOnClickListener(new ClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            openBannerPicker(context, page);
                        }
                    });
                }
                if (!TextUtils.isEmpty(user.bannerUrl)) {
                    //load banner image
                    String imageUri = ToastUtil.buildImageUrl(user.bannerUrl, 720, 1280);
                    BitmapLoadListener listener = new BitmapLoadListener() {
                        @Override
                        public void onLoadStarted(String s) {
                        }

                        @Override
                        public void onLoadFinished(String s, Bitmap bitmap) {
                            if (bitmap != null) {
                                banner.setImageBitmap(bitmap);
                            }
                        }
                    };
                    IBitmapCache bannerCache = BitmapCacheManager.getNormalCache();
                    bannerCache.load(imageUri, listener);
                }

            }
            // The settings button is wired only on the owner's card.
            if (isSelf) {
                View settings = userCard.findViewById(R.id.kt_settings);
                settings.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        ProfileSettingsPage settings = new ProfileSettingsPage(context, null, null);
                        page.presentPage(settings);
                    }
                });
            }

            // gender
            if ((fields & 2) != 0) {
                ImageView gender = (ImageView) userCard.findViewById(R.id.kt_gender);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gender.getLayoutParams();
                // The badge is a fifth of the avatar, with a third of that as its right and bottom
                // margins, so 240 gives 48 and 16. gender values 1 and 2 select their icons, and
                // any other value selects the unknown icon.
                int genderSize = avatarWidth / 5;
                params.width = genderSize;
                params.height = genderSize;
                params.rightMargin = genderSize / 3;
                params.bottomMargin = genderSize / 3;
                int id;
                if (user.gender == 1) {
                    id = R.drawable.lanvotec_male;
                } else if (user.gender == 2) {
                    id = R.drawable.lanvotec_female;
                } else {
                    id = R.drawable.lanvotec_unknown;
                }
                gender.setImageResource(id);
            }


            // nickname
            if ((fields & 4) != 0) {
                TextView nicknameView = ((TextView) userCard.findViewById(R.id.kt_item_title));
                nicknameView.setText(user.nickname);
                TopicActions.bindTopicTitle(context, userCard, user, false, 0);
            }
            // user name
            if ((fields & 8) != 0) {
                ((TextView) userCard.findViewById(R.id.kt_item_name))
                        .setText(context.getString(R.string.kt_username) + ": " + user.username);
            }
            boolean hasBio = (fields & 0x10) != 0;
            if (hasBio) {
                TextView tv = (TextView) userCard.findViewById(R.id.kt_bio);
                // Bio text is capped at 7/10 of the content width. An empty bio shows a quoted
                // prompt to the owner and hides the text for others, and the edit icon shows only
                // for the owner.
                tv.setMaxWidth(LayoutMetrics.contentRect.width() * 7 / 10);
                View edit = userCard.findViewById(R.id.kt_edit);
                edit.setVisibility(isSelf ? View.VISIBLE : View.GONE);
                if (!TextUtils.isEmpty(user.description)) {
                    tv.setText("\"" + user.description + "\"");
                } else if (isSelf) {
                    tv.setText("\"" + AppContext.getContext().getResources().getString(R.string.kt_write_bio) + "\"");
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
            TextView influenceView = ((TextView) userCard.findViewById(R.id.kt_influence_points));
            influenceView.setText(influenceText(user, true));

            TextView growth_rate = (TextView) userCard.findViewById(R.id.kt_growth_rate);
            ImageView growth_rate_icon = (ImageView) userCard.findViewById(R.id.kt_growth_rate_icon);
            // The growth rate shows only when user.isSelf() is true. Above 50 it uses the up icon
            // and colour, 50 or less the down ones, and the text is the rate followed by a percent
            // sign.
            boolean growingUser = user.isSelf();
            if (growingUser) {
                growth_rate_icon.setVisibility(View.VISIBLE);
                growth_rate.setVisibility(View.VISIBLE);
                if (user.influenceRate > 50) {
                    growth_rate_icon.setImageResource(R.drawable.kt_growth_up_img);
                    growth_rate.setTextColor(Color.parseColor("#FF16AE2B"));
                } else {
                    growth_rate_icon.setImageResource(R.drawable.kt_growth_down_img);
                    growth_rate.setTextColor(Color.parseColor("#FFEF354F"));
                }
                growth_rate.setText(user.influenceRate + "%");

            } else {
                growth_rate_icon.setVisibility(View.GONE);
                growth_rate.setVisibility(View.GONE);
            }

            // The follow button appears only on another user's card with bit 0x40, and is hidden
            // when user.isSelf() is true. Otherwise its colours and label follow user.following.
            if (!isSelf) {
                // follow button
                if ((fields & 0x40) != 0) {
                    TextView follow = (TextView) userCard.findViewById(R.id.kt_follow);
                    boolean isRookie = user.isSelf();
                    if (isRookie) {
                        follow.setVisibility(View.GONE);
                    } else {
                        if (user.following) {
                            follow.setTextColor(context.getResources().getColor(R.color.kt_theme_color));
                            follow.setBackgroundResource(R.drawable.lanvotec_button_frame);
                        } else {
                            follow.setTextColor(context.getResources().getColor(R.color.lanvotec_text_white));
                            follow.setBackgroundResource(R.drawable.lanvotec_button_bg);
                        }
                        follow.setText(user.following ? R.string.kt_following
                                : R.string.kt_follow);
                    }
                }
            }
            TextView count = (TextView) userCard.findViewById(R.id.kt_count);
            // The topic count view is optional in the card layout and is filled only when present.
            if (count != null) {
                String countText = context.getString(R.string.kt_topics) + " " + user.topicCount;
                count.setText(countText);
            }

            GridView data = (GridView) userCard.findViewById(R.id.kt_numbers);

            ViewGroup.LayoutParams params = data.getLayoutParams();
            // The number grid spans 4/5 of the content width (864 for 1080). It holds following,
            // followers and likes in that order, each a GrowthPlayerItem that sends its actions to
            // page.
            params.width = LayoutMetrics.contentRect.width() * 4 / 5;
            data.setLayoutParams(params);
            ArrayList<ListItem> items = new ArrayList<ListItem>(3);
            {
                ListItemData model = new ListItemData();
                model.id = 21;
                model.extra3 = user.followCount;
                model.extra2 = R.string.kt_following;
                items.add(new GrowthPlayerItem((ItemActionListener) page, model));
            }
            {
                ListItemData model = new ListItemData();
                model.id = 22;
                model.extra3 = user.followerCount;
                model.extra2 = R.string.kt_followers;
                GrowthPlayerItem item = new GrowthPlayerItem((ItemActionListener) page, model);
                items.add(item);
                // On the owner's card, the follower and like items get a dot flag of 1 or 0 from
                // Badges through handleEvent.
                if (isSelf) {
                    int dot = Badges.hasBadge(4096) ? 1 : 0;
                    item.handleEvent(1, dot, null);
                }
            }
            {
                ListItemData model = new ListItemData();
                model.id = 4;
                model.extra3 = user.beLikedCount;
                model.extra2 = R.string.kt_likes;
                GrowthPlayerItem item = new GrowthPlayerItem((ItemActionListener) page, model);
                items.add(item);
                if (isSelf) {
                    int dot = Badges.hasBadge(16) ? 1 : 0;
                    item.handleEvent(1, dot, null);
                }
            }

            ItemAdapter itemAdapter = new ItemAdapter(context, data, items);
            data.setAdapter(itemAdapter);

            //promotion
            boolean showPromotion = (fields & 0x80) != 0;
            // The promotion slot is filled only on another user's card. With a cached ad, its view
            // replaces the slot's children; without one, a preload starts so that a later bind can
            // show it.
            if (showPromotion) {
                if (!isSelf) {
                    final String ADPOS = "ad_view_profile_banner";
                    final KTPromotePosition pos = KTPromoteManager.positionById(ADPOS);
                    if (pos != null && pos.checkDisplayable()) {
                        if (pos.checkCache(context, 0)) {
                            View promoView = pos.firstCache().getView(context, null);
                            if (promoView != null) {
                                ViewGroup parent = (ViewGroup) userCard.findViewById(R.id.kt_ad);
                                parent.removeAllViews();
                                // A view can have only one parent, so the cached view is removed
                                // from any earlier parent before being added here.
                                ViewGroup oldParent = (ViewGroup) promoView.getParent();
                                if (oldParent != null) {
                                    oldParent.removeView(promoView);
                                }
                                parent.addView(promoView);
                                pos.onShow();
                            }
                        } else {
                            KTPromoteManager.preload(context, ADPOS);
                        }
                    }
                }
            }
        }

    }

    /**
     * Gives header full-width, wrap-height AbsListView layout params before adding it as a list
     * header.
     */
    public static void addListHeader(ListView list, View header) {
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(params);
        list.addHeaderView(header);
    }

    /**
     * Formats user.influence.score with ToastUtil.formatNumber(…, 3). terse returns only the
     * number; otherwise it is prefixed with the influence label and a space.
     */
    public static String influenceText(User user, boolean terse) {
        String display = ToastUtil.formatNumber("" + user.influence.score, 3);
        String ret = null;
        if (terse) {
            ret = display;
        } else {
            ret = AppContext.getContext().getString(R.string.kt_influence_points) + " " + display;
        }
        return ret;
    }

    /**
     * Lets the owner pick and crop an avatar (crop shape 1) and uploads it as JPEG. On success the
     * new url goes into the current user, a "kt.avatar.changed" notice is posted, and the user is
     * saved.
     */
    public static void openPhotoPicker(final Context context, final BasePage page) {
        HashMap<String, Object> options = new HashMap<String, Object>();
        Handler photoResult = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The album page delivers the chosen images as msg.obj. A null list does nothing,
                // and only the first image is used.
                ArrayList<ImageItemModel> images = (ArrayList<ImageItemModel>) msg.obj;
                if (images != null) {
                    // The bitmap is encoded as JPEG, turned into a Base64 string and decoded back
                    // to the same bytes, which go to modifyProfile as its avatar argument.
                    final String imageBase64 = android.util.Base64.encodeToString(BitmapUtil.bitmapToJpeg(images.get(0).bitmap), android.util.Base64.NO_WRAP);
                    KTNetRequestListener listener = new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object info) {
                            if (success) {
                                // The new head url is stored on the logged-in user and its cached
                                // avatar is cleared before the notice is enqueued; saving comes
                                // last.
                                LoginManager.getLoginUser().headUrl = ((User) result).headUrl;
                                LoginManager.getLoginUser().clearAvatar();
                                NotificationCenter.enqueueNotification(new Notification("kt.avatar.changed"));
                                LoginManager.saveCurrentUser(context);
                            } else {
                                PageUtils.showErrorToast(info);
                            }
                        }
                    };
                    AccountApi.modifyProfile(LoginManager.getLoginUser(), android.util.Base64.decode(imageBase64, android.util.Base64.NO_WRAP), null, (KTNetRequestAdapter) listener);
                }

                return false;
            }
        });
        options.put("photoRequestListener", photoResult);
        CropOptions cropOptions = new CropOptions();
        cropOptions.maskShape = 1;
        options.put("options", cropOptions);
        AlbumPage albumPage = new AlbumPage(AppContext.getContext(), null, options);
        page.presentPage(albumPage);
    }

    /**
     * Lets the owner pick a banner cropped with shape 0 at aspect ratio 3.0, and uploads it as
     * JPEG through the third modifyProfile argument. On success with a returned user, the banner
     * url is copied and kt.banner.changed is posted. The user is saved after any success, and
     * failures are toasted.
     */
    public static void openBannerPicker(final Context context, BasePage page) {
        HashMap<String, Object> options = new HashMap<String, Object>();
        Handler photoResult = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ArrayList<ImageItemModel> images = (ArrayList<ImageItemModel>) message.obj;
                if (images != null) {
                    final String imageBase64 = android.util.Base64.encodeToString(BitmapUtil.bitmapToJpeg(images.get(0).bitmap), android.util.Base64.NO_WRAP);
                    KTNetRequestListener listener = new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request,
                                                         boolean success, Object result, Object info) {
                            if (success) {
                                User user = (User) result;
                                User host = LoginManager.getLoginUser();
                                if (user != null) {
                                    host.bannerUrl = user.bannerUrl;
                                    NotificationCenter.enqueueNotification(new Notification("kt.banner.changed"));
                                }
                                LoginManager.saveCurrentUser(context);
                            } else {
                                PageUtils.showErrorToast(info);
                            }
                        }
                    };
                    AccountApi.modifyProfile(LoginManager.getLoginUser(), null, android.util.Base64.decode(imageBase64, android.util.Base64.NO_WRAP), (KTNetRequestAdapter) listener);

                }
                return false;
            }
        });
        Intent intent = new Intent();
        options.put("photoRequestListener", photoResult);
        CropOptions cropOptions = new CropOptions();
        cropOptions.maskShape = 0;
        cropOptions.aspectRatio = 3.0F;
        options.put("options", cropOptions);
        AlbumPage albumPage = new AlbumPage(AppContext.getContext(), intent, options);
        page.presentPage(albumPage);

    }

    /**
     * Requests suggestions for key and shows them in a popup under anchorView. A null or empty
     * key, or one that trims to nothing, dismisses the popup; in landscape nothing is requested or
     * dismissed. Type 0 lists keyword tips with a search icon, and type 1 lists users drawn by a
     * custom item view. An empty result dismisses the popup, and listener receives menu clicks.
     */
    public static void searchRequest(String key, BasePage controller, final int type, final View anchorView, final MenuPopupWindow.MenuItemListener listener) {
        if (!TextUtils.isEmpty(key)) {
            final String trimmed = key.trim();
            int dir = anchorView.getResources().getConfiguration().orientation;
            if (dir == Configuration.ORIENTATION_PORTRAIT) {

                if (trimmed.length() >= 1) {
                    // Only a successful response changes the popup; a failure leaves it as it was.
                    searchRequest(trimmed, controller, type, new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                            if (success) {
                                if (!TextUtils.isEmpty(trimmed)) {
                                    Context context = AppContext.getContext();
                                    MenuBuilder menu = new MenuBuilder(context);
                                    switch (type) {
                                        case 0: {
                                            KeywordTip list = (KeywordTip) result;
                                            if (list != null && list.tips != null) {
                                                for (SearchSuggestion ki : list.tips) {
                                                    MenuItemImpl menuItem = new MenuItemImpl(context);
                                                    menuItem.setTitle(ki.keyword);
                                                    menuItem.setIcon(R.drawable.lanvotec_icon_search);
                                                    menu.addItem(menuItem);
                                                }
                                            }
                                        }
                                        break;
                                        case 1: {
                                            ListResponseSpec userList = (ListResponseSpec) result;
                                            if (userList.items != null) {
                                                for (JsonModel jm : userList.items) {
                                                    MenuItemImpl menuItem = new MenuItemImpl(context);
                                                    menuItem.setTag(jm);
                                                    menu.addItem(menuItem);
                                                }
                                            }
                                        }

                                        break;
                                    }
                                    if (menu.size() == 0) {
                                        PopupMenuHelper.dismissPopupMenu();
                                    } else {
                                        PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
                                        params.menu = menu;
                                        Rect windowFrame = LayoutMetrics.contentRect;
                                        // The popup is a fifth narrower than the content area on
                                        // the right, so a width of 1000 moves the right edge in by
                                        // 200. setPopupBounds then sets the bottom to top plus
                                        // half the display height.
                                        int w = windowFrame.width() / 5;
                                        params.bounds = new Rect(windowFrame.left, windowFrame.top, windowFrame.right - w, windowFrame.bottom);
                                        params.useBoundsWidth = true;
                                        params.anchor = anchorView;
                                        params.callback = listener;
                                        params.focusable = false;
                                        params.autoDismiss = true;
                                        if (type == 1) {
                                            MenuStyle style = new MenuStyle();
                                            params.style = style;
                                            style.itemStyle = new MenuStyle.ItemStyle();
                                            // User rows cast each item tag to User. A row is
                                            // inflated only when no view is handed in, and reused
                                            // views are refilled. The user name line hides when
                                            // empty, and an avatar loader is built only for a
                                            // non-empty head url.
                                            style.itemStyle.viewFactory = new MenuStyle.ItemStyle.ViewFactory() {
                                                @Override
                                                public View createView(MenuItem menuItem, View view) {
                                                    User user = (User) ((MenuItemImpl) menuItem).getTag();
                                                    if (view == null) {
                                                        LayoutInflater factory = LayoutInflater.from(AppContext.getContext());
                                                        view = factory.inflate(R.layout.kt_simple_user_in_menu, null);
                                                    }
                                                    TextView nickname = (TextView) view.findViewById(R.id.kt_item_nickname);
                                                    nickname.setText(user.nickname);
                                                    TextView tv = (TextView) view.findViewById(R.id.kt_username);
                                                    tv.setVisibility(TextUtils.isEmpty(user.username) ? View.GONE : View.VISIBLE);
                                                    tv.setText(user.username);
                                                    ImageView avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
                                                    ImageLoader imageLoader = TextUtils.isEmpty(user.headUrl) ? null
                                                            : new ImageLoader(avatar, BitmapCacheManager.getThumbnailCache());
                                                    PageUtils.loadAvatar(user.headUrl, imageLoader, avatar, false);
                                                    return view;
                                                }
                                            };
                                        }
                                        PageUtils.setPopupBounds(params);
                                        PopupMenuHelper.showPopupMenu((Activity) context, params);
                                    }
                                } else {
                                    PopupMenuHelper.dismissPopupMenu();
                                }
                            }
                        }
                    });
                } else {
                    PopupMenuHelper.dismissPopupMenu();
                }

            }

        } else {
            PopupMenuHelper.dismissPopupMenu();
        }
    }

    /**
     * Starts a keyword-tip request for type 0 or a user search for type 1, each with a count
     * argument of 5, and tags the request id on controller. Any other type starts nothing.
     */
    public static void searchRequest(String key, BasePage controller, int type, KTNetRequestListener listener) {
        switch (type) {
            case 0: {
                int reqId = TopicApi.getKeywordTips(key, 5, listener);
                controller.addRequestTag(reqId);
            }
            break;
            case 1: {
                int reqId = FriendApi.searchUsers(key, 0, 5, listener);
                controller.addRequestTag(reqId);
            }
            break;

        }
    }

    /**
     * Follows or unfollows user after requireLogin; without a login, the login page is presented
     * and nothing else happens. Unfollowing asks for confirmation first, while following starts at
     * once. On success user.following is flipped and a notification carrying the user is enqueued;
     * failures are toasted. Request ids are tagged on page.
     */
    public static void toggleFollow(final User user, final BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.pageSource);
        boolean login = requireLogin(page, intent);
        if (!login) {
            return;
        }
        if (user.following) {
            //unfollow
            final Context context = AppContext.getContext();
            AlertDialogBuilder dialog = new AlertDialogBuilder(context, R.layout.lanvotec_dialog);
            dialog.setTitle(context.getString(R.string.kt_unfollow));
            dialog.setMessage(context.getString(R.string.kt_unfollow_this_player));

            dialog.setPositiveButton(context.getString(R.string.kt_confirm_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if ((user != null) && (!TextUtils.isEmpty(user.userId))) {
                        // userId must parse as a decimal int, since Integer.valueOf throws
                        // NumberFormatException otherwise.
                        int uid = Integer.valueOf(user.userId);

                        KTNetRequestListener listener = new KTNetRequestAdapter() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest request,
                                                             boolean success, Object result, Object info) {
                                if (success) {
                                    // The flag changes only after the server reports success.
                                    user.following = !user.following;
                                    Notification notice = new Notification("kt.unfollowedtopic");
                                    notice.obj = user;
                                    NotificationCenter.enqueueNotification(notice);
                                } else {
                                    PageUtils.showErrorToast(info);
                                }
                            }
                        };
                        int reqid = AccountApi.removeFollow(uid, listener);

                        page.addRequestTag(reqid);
                    }
                }
            });

            dialog.setNegativeButton(context.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            dialog.show();
        } else {
            if ((user != null) && (!TextUtils.isEmpty(user.userId))) {
                int uid = Integer.valueOf(user.userId);

                KTNetRequestListener listener = new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object info) {
                        if (success) {
                            user.following = !user.following;
                            Notification notice = new Notification("kt.followedtopic");
                            notice.obj = user;
                            NotificationCenter.enqueueNotification(notice);
                        } else {
                            PageUtils.showErrorToast(info);

                        }
                    }
                };

                int reqid = AccountApi.addFollow(uid, listener);

                page.addRequestTag(reqid);
            }
        }

    }

    /**
     * Fills mainPlayersLayout with one row per user, reusing existing rows by index and inflating
     * new ones as needed, then removes rows beyond the list. Each row opens the user's profile on
     * click, and its follow area toggles follow. A null userList counts as empty and removes every
     * row.
     */
    public static void bindGrowthPlayers(final Context context, View itemView, LinearLayout mainPlayersLayout, final BasePage page, ArrayList<JsonModel> userList, final String pageSource) {
        // LayoutTransition needs API 11, so older versions skip it. Only CHANGE_DISAPPEARING stays
        // enabled, at 300 ms, so the remaining rows move when one is removed.
        if (Build.VERSION.SDK_INT >= 11) {
            if (layoutTransition == null) {
                layoutTransition = new LayoutTransition();
                layoutTransition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 300L);
                layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
                Animator animator = layoutTransition.getAnimator(LayoutTransition.CHANGE_DISAPPEARING);
                layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, animator);
            }
            mainPlayersLayout.setLayoutTransition(layoutTransition);
        }
        int size = userList == null ? 0 : userList.size();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < size; i++) {
            final User user = (User) userList.get(i);
            final View players_user_layout;
            // Rows are added in order, so when i reaches the child count, the new row lands at
            // index i. With 2 rows and 4 users, i = 2 and i = 3 each inflate one.
            if (i < mainPlayersLayout.getChildCount()) {
                //players content
                players_user_layout = mainPlayersLayout.getChildAt(i);
            } else {
                // inflating with attachToRoot returns the layout itself
                players_user_layout = ((ViewGroup) inflater.inflate(R.layout.lanvotec_hot_item_highest_growth_players_layout,
                        mainPlayersLayout, true))
                        .getChildAt(i);
            }
            final ImageView user_image = (ImageView) players_user_layout.findViewById(R.id.kt_item_avatar);
            final TextView user_nickname = (TextView) players_user_layout.findViewById(R.id.kt_item_nickname);
            final TextView user_influence_point = (TextView) players_user_layout.findViewById(R.id.kt_user_influence_point);
            final TextView user_followers = (TextView) players_user_layout.findViewById(R.id.kt_user_followers);
            final TextView user_follows_status = (TextView) players_user_layout.findViewById(R.id.lanvotec_hot_highest_growth_player_follows_status);
            final LinearLayout user_follows_layout = (LinearLayout) players_user_layout.findViewById(R.id.lanvotec_hot_highest_growth_player_follows_layout);


            players_user_layout.setOnTouchListener(new PressFeedbackTouchListener());
            players_user_layout.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (TextUtils.isEmpty(pageSource)) {
                        openTopicModel(page, user);
                    } else {
                        openTopicModelFrom(page, user, pageSource);
                    }
                }
            });

            user_follows_layout.setOnTouchListener(new PressFeedbackTouchListener());
            user_follows_layout.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    toggleFollow(user, page);
                }
            });

            BitmapCacheManager.getNormalCache();
            com.lanvotec.util.bitmap.BitmapCache cache = BitmapCacheManager.getThumbnailCache();
            ImageLoader imageLoader = new ImageLoader(user_image, cache);
            imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

            user_nickname.setText(user.nickname);
            // The loader shows the default head as its placeholder, and avatars load at the small
            // size.
            PageUtils.loadAvatarSized(user.headUrl, imageLoader, user_image, false, CoreDefaults.avatarSizeSmall);
            // A negative score is formatted by its absolute value with a minus sign put in front,
            // so -1234 formats 1234 and prefixes -.
            if (user.influence.score < 0L) {
                user_influence_point.setText("-" + ToastUtil.formatNumber(Math.abs(user.influence.score) + "", 3));
            } else {
                user_influence_point.setText(ToastUtil.formatNumber(user.influence.score + "", 3));
            }
            user_followers.setText(AppContext.getContext().getResources().getString(R.string.kt_followers) + " " + DateUtils.formatCount(user.followerCount));
            user_follows_status.setText(user.following ? R.string.kt_following : R.string.kt_follow);
        }
        //remove useless itemview.
        while (mainPlayersLayout.getChildCount() > size) {
            // Removal starts from the last row: with 5 rows and 3 users, the rows at index 4 and
            // then 3 are removed.
            int topPos = mainPlayersLayout.getChildCount() - 1;
            mainPlayersLayout.removeViewAt(topPos);
        }
    }

    /**
     * Same as the full form with no pageSource, so rows open profiles with the page's own source.
     */
    public static void bindGrowthPlayers(Context context, View itemView, LinearLayout mainPlayersLayout, final BasePage page, ArrayList<JsonModel> userList) {
        bindGrowthPlayers(context, itemView, mainPlayersLayout, page, userList, null);
    }

}
