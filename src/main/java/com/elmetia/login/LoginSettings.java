package com.elmetia.login;

import android.content.Context;

import com.elmetia.core.page.WindowHost;
import com.elmetia.open.KTAccountManager;
import com.elmetia.page.BasePage;

/**
 * <p/>
 * The settings in user login
 */
public class LoginSettings {

    public boolean enabled = true;
    /**
     * Extra data
     */
    public Object extra;
    public int retryCount;
    public int failureCount;
    public boolean loginPending;
    public KTAccountManager.KTLoginListener loginListener;
    public boolean autoLogin = true;
    public boolean rememberMe = true;
    public BasePage profile;
    public WindowHost sessionData;

    /**
     * 1: the login flow is shown in its own panel (LoginManager.showLogin), 0: inside the pages
     * that asked for it.
     */
    public int displayType;
    public int startType;
    public boolean showPanelAfterAutoLoginFailed;
    public boolean isRegister;
    public boolean closeOnFinish;
    public boolean forceLogin;
    public boolean keepStack = true;
    /**
     * The back button shows on the first login page.
     */
    public boolean canGoBack;
    /**
     * The first page of the flow (PageUtils.createLoginPage); the page that opened it.
     */
    public BasePage entryPage;
    /**
     * The page or tab (e.g. the profile tab, AccountStatePage) the login was opened from.
     */
    public Object sourcePage;
    /**
     * Shown when the login finishes, in place of closing the login page.
     */
    public BasePage nextPage;
    /**
     * Run when a login shown in its own panel finishes.
     */
    public FinishAction finishAction;

    public interface FinishAction {
        void perform(Context context);
    }

    /**
     * The tag of a request the login flow has running (0: none); a page that takes it
     * (addRequestTag) cancels that request when it closes.
     */
    public int requestTag;
}
