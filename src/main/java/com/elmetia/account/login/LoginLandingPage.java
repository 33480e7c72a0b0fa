/*
 * Entry page of the login flow: it picks a layout and routes the user to a login or registration
 * path. configurePage chooses in order: a game login-sync layout (one form with stored sync info,
 * one without), a channel layout when DateUtils.getChannel is non-empty, or an SNS or non-SNS
 * landing layout depending on which authorize plugins exist for the device region. onViewCreated
 * fills whichever of these views the chosen layout has, and always sets up the terms link. Grid
 * items reach loginWithChannel through the "kt.snslogin.request" notification. Channel, SNS and
 * game relogin successes end in LoginManager.finishLogin with the shared loginSettings.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.adapter.ShareSnsAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.login.LocalUserStore;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.LoginSyncInfo;
import com.elmetia.model.PluginInfo;
import com.elmetia.model.SsoUser;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.profile.settings.AccountStatePage;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.PageContainer;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginLandingPage extends BasePage {

    /**
     * Taken from the arguments' "login_settings" entry; the constructor calls get on arguments, so
     * a null map throws NullPointerException.
     */
    public LoginSettings loginSettings;

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        int layoutResId = 0;
        // Login sync outranks a channel, and a channel outranks the region-based SNS choice;
        // onViewCreated follows the same order to find the views of the chosen layout.
        if (LoginManager.isNeedsLoginSync()) {
            LoginSyncInfo item = LoginSyncInfo.load(AppContext.getContext());
            if (item == null)
                layoutResId = R.layout.lanvotec_user_unlogin_game;
            else
                layoutResId = R.layout.lanvotec_user_login_game;
        } else if (!TextUtils.isEmpty(DateUtils.getChannel())) {
            layoutResId = R.layout.lanvotec_user_login_channel;
        } else {
            // Region 0 gives the "China" plugin scope; any other value gives "International".
            int setId = DeviceInfo.getRegion();
            boolean inMainLand = (setId == 0);
            String scope = null;
            if (inMainLand) {
                scope = "China";
            } else {
                scope = "International";
            }
            ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(getAppContext(),
                    "authorize", scope);
            // A null or empty plugin list selects the layout without the SNS grid; onViewCreated
            // repeats the same query before it looks up that grid.
            final boolean hasPlugin = (plugins != null && !plugins.isEmpty());
            if (hasPlugin) {
                layoutResId = R.layout.lanvotec_login_landing;
            } else {
                layoutResId = R.layout.lanvotec_login_landing_nonsns;
            }
        }
        options.layoutId = layoutResId;
        options.name = "login";
        options.clickableIds = new int[]{
                R.id.lanvotec_login_channel_imageview_textview, R.id.lanvotec_login_landing_register,
                R.id.lanvotec_login_landing_login,
                R.id.lanvotec_game_relogin
        };
    }

    public LoginLandingPage(Context context, Intent intent, HashMap<String, Object> arguments) {
        super(context, intent, arguments);
        loginSettings = (LoginSettings) arguments.get("login_settings");
    }

    @Override
    public String[] getEventNames() {
        return new String[]{
                "kt.snslogin.request",
                "kt.loginregister.finish"
        };
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams pageParams = new PageBuilder.PageParams();
        pageParams.leftHidden = true;
        // display type 1: the login flow is hosted in an overlay panel
        if (LoginManager.isNeedsLoginSync() && loginSettings.displayType == 1) {
            pageParams.showBack = false;
        } else if (LoginManager.isNeedsLoginSync() && loginSettings.displayType != 1 && loginSettings.sourcePage != null && loginSettings.sourcePage instanceof AccountStatePage) {
            pageParams.showBack = false;
            return null;
        } else {
            ArrayList<SsoUser> models = LocalUserStore.loadAccounts(AppContext.getContext(), true);
            if (TextUtils.isEmpty(DateUtils.getChannel())) {
                // Back is shown when stored accounts exist to return to or the settings allow it;
                // with no stored account and canGoBack false it stays hidden.
                pageParams.showBack = (models != null && models.size() > 0) || loginSettings.canGoBack;
            }
        }

        return PageBuilder.createTitleBar(context, this, pageParams);
    }

    /**
     * Authorizes through the given SNS channel; the callback does nothing if the page was
     * destroyed while authorization ran.
     */
    public void loginWithChannel(Context context, final String channel) {
        LoginManager.authorizeSns(channel, new KTAccountManager.KTLoginListener() {
            @Override
            public void onLoginResult(boolean success, KTUser user, KTError error) {
                if (isDestroyed())
                    return;
                if (success) {
                    // The welcome toast appears only while ElmeTia.isShowing is true; the channel
                    // is recorded for the new user before finishLogin.
                    if (ElmeTia.isShowing()) {
                        ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_login_welcome),
                                new Object[]{user.getNickname()}));
                    }
                    CoreConfig.getInstance().recordLoginChannel(LoginManager.getLoginUser(), channel);
                    LoginManager.finishLogin(getAppContext(),
                            loginSettings, LoginLandingPage.this);
                } else {
                    // Three known error codes map to localized messages, the app-unavailable one
                    // naming the channel; any other code shows the error's own description.
                    switch (error.code) {
                        case 11009: {
                            ToastUtil.showToast(R.string.kt_network_unavailable);
                        }
                        break;
                        case 11005: {
                            ToastUtil.showToast(R.string.kt_sns_authorize_failed);
                        }
                        break;
                        case 11001: {
                            String errorMsg = ToastUtil.format(AppContext.getContext().getString(R.string.kt_sns_app_unavailable),
                                    new Object[]{KTSNS.localizedName(AppContext.getContext(), channel, null)});
                            ToastUtil.showToast(errorMsg);
                        }
                        break;
                        default: {
                            ToastUtil.showToast(error.description);
                        }
                        break;
                    }
                }
            }

        });
    }

    @Override
    public void onViewCreated(Context context, View root) {
        super.onViewCreated(context, root);
        // The cast needs an Activity context; any other Context throws ClassCastException.
        Activity activity = (Activity) context;
        if (!LoginManager.isNeedsLoginSync()) {
            if (!TextUtils.isEmpty(DateUtils.getChannel())) {
                ImageView imageView = (ImageView) root
                        .findViewById(R.id.lanvotec_login_channel_imageview);
                TextView textView = (TextView) root
                        .findViewById(R.id.lanvotec_login_channel_imageview_textview);
                // The channel text view acts as the login button, so it gets press feedback.
                textView.setOnTouchListener(new PressFeedbackTouchListener());
                Drawable drawable = KTSNS.localizedIcon(activity,
                        DateUtils.getChannel(), "size_login", null);
                String localizedName = KTSNS.localizedName(activity,
                        DateUtils.getChannel(), null);
                imageView.setImageDrawable(drawable);
                textView.setText(ToastUtil.format(getAppContext().getString(
                        R.string.kt_login_with_channel_account),
                        new Object[]{localizedName}));
            } else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                // Only rotation is checked, so landscape means the device is turned 90 or 270
                // degrees from its natural orientation.
                boolean isLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
                int setId = DeviceInfo.getRegion();
                boolean inMainLand = (setId == 0);
                String scope = null;
                if (inMainLand) {
                    scope = "China";
                } else {
                    scope = "International";
                }
                ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity,
                        "authorize", scope);
                final boolean hasPlugin = (plugins != null && !plugins.isEmpty());
                if (hasPlugin) {
                    GridView listView = (GridView) root
                            .findViewById(R.id.lanvotec_login_landing_sns_list);
                    listView.setSelector(new ColorDrawable(0));

                    // Both orientations cap at 4, so the column count is the plugin count up to
                    // four.
                    final int itemsPerRow = Math.min(plugins.size(),
                            isLandscape ? 4 : 4);
                    listView.setNumColumns(itemsPerRow);

                    int itemWidth = activity
                            .getResources()
                            .getDimensionPixelSize(
                                    R.dimen.lanvotec_menudialog_send_to_sns_icon_size_wh);
                    // For an item width of 120 px, portrait gives vertical 30 and horizontal 80,
                    // and landscape gives 20 and 60.
                    int verticalSpacing = (isLandscape ? (itemWidth / 6)
                            : (itemWidth / 4));
                    int horizontalSpacing = (isLandscape ? (itemWidth / 2)
                            : (itemWidth * 2 / 3));

                    listView.setVerticalSpacing(verticalSpacing);
                    ((ViewGroup) listView.getParent()).setPadding(0, verticalSpacing, 0, verticalSpacing);

                    // The width fits the columns plus the gaps between them; 3 portrait items at
                    // 120 px with spacing 80 give 3*200-80 = 520, and a single item gives 120+80 =
                    // 200.
                    int gridViewWidth = ((itemsPerRow > 1) ? (itemsPerRow
                            * (horizontalSpacing + itemWidth) - horizontalSpacing)
                            : (itemWidth + horizontalSpacing));

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            gridViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The grid is given this exact width and centred, so a short row of icons sits
                    // in the middle.
                    layoutParams.gravity = Gravity.CENTER;
                    listView.setLayoutParams(layoutParams);

                    ArrayList<ListItem> users = new ArrayList<ListItem>();
                    // Each plugin is wrapped in a PluginInfo and shown as a ShareSnsAdapter item.
                    for (KTPlugin p : plugins) {
                        PluginInfo plugin = new PluginInfo();
                        plugin.plugin = p;
                        users.add(new ShareSnsAdapter(plugin));
                    }
                    ItemAdapter adapter = new ItemAdapter(getAppContext(),
                            listView, users);
                    listView.setAdapter(adapter);
                }
            }
        } else {
            // Sync layout: the relogin button is shown only when the stored sync state is 4.
            View relogin = root.findViewById(R.id.lanvotec_game_relogin);
            TextView reloginInfo = (TextView) root.findViewById(R.id.lanvotec_game_relogin_info);
            LoginSyncInfo syncInfo = LoginSyncInfo.load(activity);
            if (syncInfo != null) {
                // state 4: the game user has to log in again
                switch (syncInfo.state) {
                    case 4: {
                        relogin.setVisibility(View.VISIBLE);
                        reloginInfo.setText(R.string.kt_quicklaunch_relogin);
                    }
                    break;
                    default:
                        break;
                }
            }
        }

        // Tapping the link part of the terms text hides the keyboard, opens the terms request with
        // its tag registered, and redraws the text.
        final String termsAgreement = activity.getString(R.string.kt_terms_agreement);
        final String termsAgreementLink = activity.getString(R.string.kt_terms_agreement_link);
        final KTLinkableTextView termsView = (KTLinkableTextView) root.findViewById(R.id.lanvotec_loginorregister_privacy);
        termsView.setLinkText(termsAgreementLink);
        termsView.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {

            @Override
            public void onTextLinkClick(View widget, String text) {
                if (termsAgreementLink.equals(text)) {
                    DisplayUtil.hideKeyboard(root);
                    addRequestTag(PageUtils.requestTermsAgreement(
                            getAppContext(), LoginLandingPage.this));
                    termsView.invalidate();
                }
            }

        });
        // The full text is set after the link text and listener, which come first.
        termsView.setFullText(termsAgreement);
        super.showContent();
    }

    @Override
    public void onDestroy(Context context) {
        // As on the local-user page, if this page opened the flow and nobody logged in, the flow
        // is reported as cancelled, and an empty overlay panel is dismissed.
        if (loginSettings.entryPage == this && !LoginManager.isLoggedIn()) {
            NotificationCenter.postNotification("kt.login.cancel");
        }
        if (loginSettings.displayType == 1) {
            PageContainer topContainer = PanelController.getCurrentContainer();
            if (null != topContainer) {
                if (topContainer.getPageCount() == 0) {
                    PanelController.postDismiss();
                }
            }
        }
        View pageView = getRootView();
        // Layouts without the SNS grid return null here, so the adapter is cleared only when the
        // grid exists.
        GridView listView = (GridView) pageView.findViewById(R.id.lanvotec_login_landing_sns_list);
        if (listView != null) {
            listView.setAdapter(null);
        }
        super.onDestroy(context);
    }

    @Override
    public void handleNotification(Notification notification) {
        if (notification.matchesName("kt.snslogin.request")) {
            // The notification carries the channel name as its obj.
            loginWithChannel(getAppContext(), (String) notification.obj);
        } else if (notification.matchesName("kt.loginregister.finish")) {
            // Without keepStack the page that opened the login (the profile tab) replaces the
            // window's pages itself.
            if (loginSettings.keepStack) {
                onExit(getAppContext());
            }
        }
    }

    @Override
    public void onViewClicked(View view) {
        Context context = getAppContext();
        // Mainland devices register and log in by phone; others use email registration and
        // username login.
        int setId = DeviceInfo.getRegion();
        boolean inMainLand = (setId == 0);
        int id = view.getId();
        if (id == R.id.lanvotec_login_channel_imageview_textview) {
            String channel = DateUtils.getChannel();
            loginWithChannel(context, channel);
        } else if (id == R.id.lanvotec_login_landing_register) {
            if (!inMainLand) {
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("login_settings", loginSettings);
                EmailRegisterPage emailregisterpage = new EmailRegisterPage(getAppContext(), null, arguments);
                pushPage(getAppContext(), emailregisterpage);
            } else {
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("login_settings", loginSettings);
                PhoneRegisterForm phonePage = new PhoneRegisterForm(getAppContext(), null, arguments);
                pushPage(getAppContext(), phonePage);
            }

        } else if (id == R.id.lanvotec_login_landing_login) {

            if (!inMainLand) {
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("settings", loginSettings);
                UsernameLoginPage usernameLoginPage = new UsernameLoginPage(getAppContext(), null, arguments);
                pushPage(getAppContext(), usernameLoginPage);
            } else {
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("login_settings", loginSettings);
                PhoneLoginForm phoneLoginPage = new PhoneLoginForm(getAppContext(), null, arguments);
                pushPage(getAppContext(), phoneLoginPage);
            }
        } else if (id == R.id.lanvotec_game_relogin) {
            // Sync info is reloaded at click time, so a state changed since the view was built is
            // honoured; only state 4 starts a game login.
            LoginSyncInfo syncInfo = LoginSyncInfo.load(context);
            if (syncInfo != null) {
                switch (syncInfo.state) {
                    case 4: {
                        // The loading indicator is hidden on every result, success or failure.
                        showLoading();
                        LoginManager.loginGameUser(syncInfo.gameUserId, false, new KTAccountManager.KTGameUserLoginListener() {

                            @Override
                            public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
                                hideLoading();
                                if (success) {
                                    if (ElmeTia.isShowing()) {
                                        ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_login_success),
                                                new Object[]{user.getNickname()}));
                                    }
                                    LoginManager.finishLogin(getAppContext(),
                                            loginSettings, LoginLandingPage.this);
                                } else {
                                    PageUtils.showErrorToast(error);
                                }
                            }

                        });
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDetach(Context context) {
        // Inline display (type 0) always exits on detach; the overlay panel (type 1) exits only
        // when loadAccounts returns a list and no channel is configured.
        if (loginSettings.displayType == 0) {
            onExit(context);
        } else if (loginSettings.displayType == 1) {
            if (LocalUserStore.loadAccounts(context, true) != null && TextUtils.isEmpty(DateUtils.getChannel())) {
                onExit(context);
            }
        }
    }

    @Override
    public boolean isTransparent() {
        // The page is transparent only when back is not allowed, no valid local account exists,
        // and it is not in the overlay panel.
        boolean hasLocalUser = LocalUserStore.hasValidAccounts(getAppContext());
        return !loginSettings.canGoBack
                && !hasLocalUser
                && loginSettings.displayType != 1;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{R.id.lanvotec_login_landing_sns_list};
    }

}
