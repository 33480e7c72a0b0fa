/*
 * Shows the own profile when a user is logged in and a login page otherwise. At construction it
 * subscribes to the logout and the login/register-finish notifications. When either arrives,
 * update calls start(null), so the choice between the two pages is made again with the new login
 * state.
 */
package com.elmetia.profile.settings;

import android.content.Intent;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageLifecycle;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.page.BasePage;
import com.elmetia.widget.PageContainer;

import java.util.Observable;
import java.util.Observer;

/**
 * 点击"我"后如果已经登录,跳转至"我"的界面,否则跳转至登陆界面
 *
 */
public class AccountStatePage extends PageLifecycle implements Observer {

	public AccountStatePage(PageContainer container) {
		super(container);
		NotificationCenter.addObserver(this, "kt.logout");
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
	}

	@Override
	public void onStart(String mode) {
		Intent intent = new Intent();
		// Both branches share this intent, so the caller's mode reaches either page as
		// "pageSource".
		intent.putExtra("pageSource", mode);
		if(LoginManager.isLoggedIn()) {
			intent.putExtra("pageSource", mode);
            intent.putExtra("is_myprofile", true);
			ProfileController profile = new ProfileController(AppContext.getContext(), intent, null);
			this.show(profile, null, null);
		} else {
			LoginSettings settings = new LoginSettings();
			// The login page receives this page as its source.
			settings.keepStack = false;
			settings.sourcePage = this;
			BasePage page = PageUtils.createLoginPage(settings, intent);
			this.show(page, null, null);
		}
	}
	
	@Override
	public void update(Observable arg0, Object arg1) {
		// Arguments that are not a Notification, and any other notification names, are ignored.
		if(arg1 != null && arg1 instanceof Notification) {
			Notification n = (Notification) arg1;
			if(n.matchesName("kt.loginregister.finish") || LoginManager.isLogoutEvent(n)) {
				this.start(null);
				return;
			}
		}
	}
	
}
