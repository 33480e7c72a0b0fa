/*
 * Lets a user pick an item from a grid of games to pass security verification for a phone account,
 * then logs in with that choice. On each resume before a successful login, loadAuthData queries
 * the account's game list, stores it in gameList and fills the grid with its first eight entries.
 * Tapping an item calls login with the item's index, which sends gameList's selected token and
 * that index to LoginManager.loginWithPhone. On success the page finishes the login and
 * transitions away; one failure code pushes SecureAuthFailedPage, and another drops the saved
 * account and restarts the login flow. gameList is set before login runs, because the grid is only
 * filled after a successful query.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.adapter.GridItem;
import com.elmetia.login.LocalUserStore;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.GameInfo;
import com.elmetia.model.GameList;
import com.elmetia.model.SsoUser;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SecureAuthPage extends BasePage implements ItemActionListener {
    /**
     * Set only on a successful login; onResume checks it so that returning to this page afterwards
     * does not query the game list again.
     */
    public boolean loginSucceeded = false;
    public SsoUser userModel;
    public String userAccount;
    LoginSettings settings;

    GameList gameList;
    GridView gridView;

    public SecureAuthPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        if (data != null) {
            userModel = (SsoUser) data.get("login_usermodel");
            // Account code used for both the game-list query and the phone login.
            userAccount = userModel.user.platformLoginCode;
            settings = (LoginSettings)data.get("login_settings");
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_secure_authentication_layout;
        options.name = "localuser_verify";
    }

    @Override
    public String[] getEventNames() {
        return new String[]{"kt.loginregister.finish", "kt.sso.failure"};
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if(notification.matchesName("kt.loginregister.finish")
                || notification.matchesName("kt.sso.failure")){
            onEnter(getAppContext());
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        if (!loginSucceeded) {
            loadAuthData();
        }
    }

    /**
     * Receives the grid index (0 to 7) from onItemAction and passes it as the third argument of
     * loginWithPhone.
     */
    public void login(int otherUserClicked) {
        showLoading();
        addRequestTag(LoginManager.loginWithPhone(userAccount, gameList.getSelectToken(),
                otherUserClicked, new KTAccountManager.KTLoginListener() {
            @Override
            public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
                hideLoading();
                Intent intent = new Intent();
                HashMap<String, Object> bundle = new HashMap<String, Object>();

                // Settings always go into the bundle; the user model is added only on the path
                // that builds the failure page.
                bundle.put("login_settings", settings);
                if (!isSuccess) {
                    switch (error.code) {
                        case 150109:
                            // Drops the saved account before restarting the flow, the same handling
                            // loadAuthData gives this code.
                            LocalUserStore.removeAccount(getAppContext(), userModel.user.getId());
                            PageUtils.startLoginFlowWith(SecureAuthPage.this, settings, null);
                            break;
                        case 150110:
                            // The extra holds the count read before consumeVerifyCount, while
                            // SecureAuthFailedPage reads the count again in its constructor after
                            // that call. secure_result is always false here because this is the
                            // failure branch.
                            intent.putExtra("faile_numbers", userModel.getSecurityVerifyCount());
                            userModel.consumeVerifyCount(getAppContext());
                            intent.putExtra("secure_result", isSuccess);
                            bundle.put("login_usermodel", userModel);
                            SecureAuthFailedPage failedPage = new SecureAuthFailedPage(getAppContext(), intent, bundle);
                            pushPage(getAppContext(), failedPage);
                            break;

                        default:
                            // Any other error code only shows its description and leaves this page
                            // in place.
                            ToastUtil.showToast(error.description);
                            break;
                    }
                }
                else {
                    loginSucceeded = true;
                    // The user model is reset before finishLogin, and the welcome toast uses
                    // userModel's nickname rather than the returned KTUser.
                    userModel.reset(getAppContext());
                    LoginManager.finishLogin(getAppContext(), settings, SecureAuthPage.this);
                    if (CoreConfig.showWelcomeToast) {
                        ToastUtil.showToast(ToastUtil.format(
                                AppContext.getContext().getString(R.string.kt_login_welcome), userModel.user.nickname));
                    }
                    performTransition(getAppContext(), null, null);
                }

            }
        }));
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams pageParams = new PageBuilder.PageParams();
        pageParams.title = getAppContext().getResources().getString(R.string.kt_security_verification);
        pageParams.hideButtons = false;
        return PageBuilder.createTitleBar(context, this, pageParams);
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // Kept for showGrid, which sets its adapter on it.
        this.gridView = (GridView)contentView.findViewById(R.id.lanvotec_secure_authentication_gridview);
    }

    public void loadAuthData() {
        showLoading();
        addRequestTag(AccountApi.queryPlatformLogin(userAccount, new KTNetRequestAdapter() {
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess,
                    Object result, Object error) {

                // On success the list is stored for login and shown. On failure the error is
                // toasted and the content hidden, and for code 150109 the saved account is also
                // removed and the login flow restarted. hideLoading runs on both paths.
                if(isSuccess) {

                    gameList = (GameList)result;
                    showGrid(gameList);

                    showContent();
                }
                else {
                    KTError err = (KTError)error;
                    ToastUtil.showToast(err.description);
                    if(err.code == 150109) {

                        LocalUserStore.removeAccount(getAppContext(), userModel.user.getId());
                        PageUtils.startLoginFlowWith(SecureAuthPage.this, settings, null);
                    }
                    hideContent();
                }

                hideLoading();
            }
        }));
    }

    public void showGrid(GameList gameList) {
        ArrayList<GameInfo> gameInfoList = gameList.getGames();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        //add 8 items
        if(gameInfoList != null && gameInfoList.size() >= 8) {
            for(int i = 0; i < 8; i++) {
                GridItem item = new GridItem(this, gameInfoList.get(i));
                // The index stored here is what onItemAction later hands to login.
                item.index = i;
                items.add(item);
            }
        }

        ItemAdapter adapter = new ItemAdapter(getAppContext(), gridView, items);

        gridView.setAdapter(adapter);
    }

    @Override
    public int[] getAdapterViewIds() {
        // Declares the grid as this page's adapter view.
        return new int[]{R.id.lanvotec_secure_authentication_gridview};
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        switch(action) {
            // Only action 1 triggers a login; any other action matches no case and is ignored.
            case 1:
                int index = ((GridItem)item).index;
                login(index);
                break;
        }
    }
}
