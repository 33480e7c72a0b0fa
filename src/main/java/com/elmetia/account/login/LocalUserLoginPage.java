/*
 * Login page for accounts stored on this device: the user picks one and continues to
 * SecureAuthPage, or opens LoginLandingPage to use another account. Accounts come from the
 * "userModels" argument or from LocalUserStore. A single account gets its own view with a circular
 * avatar. Several accounts go into a list whose items report checks back through onItemAction. The
 * params map, which is the caller's arguments map when one is given, carries login_settings and
 * the chosen user to the next pages. Notifications close the page after login finishes, and reload
 * and rebuild it when a stored SSO account is deleted or disabled.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.LoginByLocalInfoAdapter;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PanelController;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LocalUserStore;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.SsoUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.PageContainer;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalUserLoginPage extends BasePage implements ItemActionListener {

    /**
     * The first entry is preselected by buildUserItems, and its list item starts checked.
     */
    public ArrayList<SsoUser> userModels;
    /**
     * Passed on as "login_usermodel"; unchecking sets it to null and disables the login button.
     */
    public SsoUser selectedUser;
    public ListView userListView;
    public ItemAdapter userListAdapter;
    /**
     * Static, so it is shared by every instance; onPause and onDestroy clear it.
     */
    public static ImageLoader avatarLoader;
    public LoginSettings loginSettings;
    /**
     * Same object as the constructor's arguments when those are non-null, so the puts below also
     * write into the caller's map.
     */
    HashMap<String, Object> params;

    @SuppressWarnings("unchecked")
    public LocalUserLoginPage(Context context, Intent intent, HashMap<String, Object> arguments) {
        super(context, intent, arguments);
        params = arguments;
        if (arguments != null) {
            // A missing key or a null arguments map falls through to a default LoginSettings
            // below.
            loginSettings = (LoginSettings) arguments.get("login_settings");
        } else {
            params = new HashMap<String, Object>();
        }
        if (loginSettings == null) {
            loginSettings = new LoginSettings();
        }
        // The key wins even if its value is null; a null or empty list later makes buildUserItems
        // return null, and the page redirects to the landing page.
        if (params.containsKey("userModels")) {
            userModels = (ArrayList<SsoUser>) params.get("userModels");
        } else {
            userModels = LocalUserStore.loadAccounts(AppContext.getContext(), true);
        }
        // Stores the possibly defaulted settings, so pages built from params always find them.
        params.put("login_settings", loginSettings);
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_login_with_local_info;
        options.name = "localuser_login";
        options.clickableIds = new int[]{
                R.id.lanvotec_login_local_info_button,
                R.id.lanvotec_login_other_account_button
        };
    }

    @Override
    public String[] getEventNames() {
        return new String[]{
                "kt.loginregister.finish",
                "kt.sso.disabled",
                "kt.sso.deleted"
        };
    }

    @Override
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.lanvotec_login_local_info_button) {

            // The network check comes first, so without a connection only a toast appears and
            // nothing is pushed.
            if (SysUtils.isNetworkAvailable(AppContext.getContext())) {
                params.put("login_usermodel", selectedUser);
                params.put("login_settings", loginSettings);
                SecureAuthPage secureAuthPage = new SecureAuthPage(getAppContext(), null, params);
                pushPage(getAppContext(), secureAuthPage);
            } else {
                ToastUtil.showToast(R.string.kt_network_unavailable);
            }

        } else if (id == R.id.lanvotec_login_other_account_button) {
            LoginLandingPage loginLandingPage = new LoginLandingPage(AppContext.getContext(), null, params);
            pushPage(getAppContext(), loginLandingPage);
        }
    }

    @Override
    public void onViewCreated(Context context, View root) {
        super.onViewCreated(context, root);
        userListView = (ListView) getRootView().findViewById(R.id.lanvotec_login_local_info_listview);
        ArrayList<ListItem> listItems = buildUserItems();
        // No stored accounts: opens the landing page and exits this one without calling
        // showContent.
        if (listItems == null) {
            LoginLandingPage loginLandingPage = new LoginLandingPage(AppContext.getContext(), null, params);
            pushPage(getAppContext(), loginLandingPage);
            onExit(getAppContext());
        } else {
            if (listItems.size() == 1) {
                // Items are built one per model in order, so with a single item, model 0 is the
                // account shown.
                SsoUser model = userModels.get(0);
                selectedUser = model;
                getRootView().findViewById(R.id.lanvotec_login_local_info_multiple_account).setVisibility(View.GONE);
                getRootView().findViewById(R.id.lanvotec_login_local_info_one_account).setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) getRootView().findViewById(R.id.lanvotec_login_local_info_one_account_iv);
                avatarLoader = new ImageLoader(imageView, BitmapCacheManager.getNormalCache()) {
                    @Override
                    public void showBitmap(View view, Bitmap bitmap, String url) {
                        if (bitmap != null) {
                            // The circle crop runs only on a loaded bitmap; a null one goes to
                            // super unchanged, so the loader's own handling applies.
                            int borderColor = 0xFF16AE2B;
                            bitmap = BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(getAppContext(), 1.0f), borderColor);
                        }
                        super.showBitmap(view, bitmap, url);
                    }
                };
                avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
                if (!TextUtils.isEmpty(model.user.headUrl)) {
                    String avatarUrl = ToastUtil.buildImageUrl(model.user.headUrl, CoreDefaults.avatarSize, CoreDefaults.avatarSize);
                    avatarLoader.load(avatarUrl, imageView);
                } else {
                    // With no head URL the loader is not used, and the default head is drawn at
                    // once with a thicker 2dp border.
                    Bitmap defaultIcon = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.lanvotec_default_icon_head);
                    defaultIcon = BitmapUtil.createCircleBitmapWithBorder(defaultIcon, SysUtils.dip2px(getAppContext(), 2.0f), 0xFF16AE2B);
                    imageView.setImageBitmap(defaultIcon);
                }

                TextView textView = (TextView) getRootView().findViewById(R.id.lanvotec_login_nickname_single);
                textView.setText(model.user.nickname);
            } else {
                // Several accounts: the items' check and uncheck actions arrive in onItemAction.
                userListAdapter = new ItemAdapter(getAppContext(), userListView, listItems);
                userListView.setAdapter(userListAdapter);
            }
            super.showContent();
        }
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams pageParams = new PageBuilder.PageParams();
        pageParams.title = context.getString(R.string.kt_login_to_elmetia);
        pageParams.leftHidden = true;
        pageParams.showBack = loginSettings.canGoBack;
        return PageBuilder.createTitleBar(context, this, pageParams);
    }

    @Override
    public void onItemAction(ListItem listItem, int action, Object userData) {
        // action 0: a user was checked, action 1: the user was unchecked
        switch (action) {
            case 0: {
                // Only the list path has an adapter; the previously selected row gets event 3 with
                // 0 before the refresh, so only the new choice stays checked.
                if (userListAdapter != null) {
                    if (selectedUser != null) {
                        String lastUserId = selectedUser.user.userId;
                        // findItem is looked up by userId, so the previous user's row must still
                        // be in the adapter.
                        userListAdapter.findItem(lastUserId)
                                .handleEvent(3,
                                        0,
                                        null);
                    }
                    userListAdapter.refresh();
                }
                // The checked user comes from the item's userData, and the login button is
                // re-enabled for it.
                selectedUser = (SsoUser) userData;
                getRootView().findViewById(R.id.lanvotec_login_local_info_button).setEnabled(true);
            }
            break;
            case 1: {
                if (selectedUser != null) {
                    selectedUser = null;
                }
                // With nobody selected the login button stays disabled until another row is
                // checked.
                getRootView().findViewById(R.id.lanvotec_login_local_info_button).setEnabled(false);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns null, not an empty list, for a null or empty model list; otherwise it preselects
     * model 0 and marks only the first item as checked, so three models give three items with only
     * index 0 flagged.
     */
    public ArrayList<ListItem> buildUserItems() {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        if (null == userModels || userModels.isEmpty()) {
            return null;
        }
        selectedUser = userModels.get(0);
        for (int i = 0; i < userModels.size(); i++) {
            items.add(new LoginByLocalInfoAdapter(this, userModels.get(i), (i == 0)));
        }
        return items;
    }

    @Override
    public void handleNotification(Notification notification) {
        if (notification.matchesName("kt.loginregister.finish")) {
            // Without keepStack the page that opened the login (the profile tab) replaces the
            // window's pages itself.
            if (loginSettings.keepStack) {
                onExit(getAppContext());
            }
        } else if (notification.matchesName("kt.sso.deleted") ||
                notification.matchesName("kt.sso.disabled")) {
            // Rebuilds by running onViewCreated again, which redirects to the landing page if no
            // accounts remain.
            userModels = LocalUserStore.loadAccounts(AppContext.getContext(), true);
            onViewCreated(getAppContext(), getRootView());
        }
    }

    @Override
    public void onPause(Context context) {
        // The static loader is dropped so it does not outlive a page that is off screen.
        avatarLoader = null;
        super.onPause(context);
    }

    @Override
    public void onDestroy(Context context) {
        selectedUser = null;
        avatarLoader = null;
        // A page that opened the flow and is destroyed with nobody logged in reports the login as
        // cancelled.
        if (loginSettings.entryPage == this && !LoginManager.isLoggedIn()) {
            NotificationCenter.postNotification("kt.login.cancel");
        }
        // display type 1: the login flow is hosted in an overlay panel
        if (loginSettings.displayType == 1) {
            PageContainer topContainer = PanelController.getCurrentContainer();
            if (null != topContainer) {
                // In the overlay panel, the panel is dismissed once its container holds no pages.
                if (topContainer.getPageCount() == 0) {
                    PanelController.postDismiss();
                }
            }
        }

        super.onDestroy(context);
    }

    @Override
    public void onDetach(Context context) {
        // Inline display (type 0) exits on detach unless the page is transparent, which is when it
        // offers no back navigation.
        if (loginSettings.displayType == 0 && !isTransparent()) {
            onExit(context);
        }
    }

    @Override
    public boolean isTransparent() {
        // Without back navigation and outside the overlay panel, the page reports itself
        // transparent.
        return !loginSettings.canGoBack
                && loginSettings.displayType != 1;
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{R.id.lanvotec_login_local_info_listview};
    }

}
