package com.elmetia.login;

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
}
