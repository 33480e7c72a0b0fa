/*
 * Shows the result screen after a failed security verification. It reads the user model and login
 * settings from the data map, fills a notice with how many of two attempts remain, and shows
 * either a retry row or a switch-user link. Retry calls onEnter directly. Backing out, switching
 * user or detaching the page tags settings.requestTag and posts kt.sso.failure. The page listens
 * for kt.loginregister.finish and kt.sso.failure and answers both by calling onEnter, and the
 * failure notice it posts carries one of those names.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.SsoUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.HashMap;

public class SecureAuthFailedPage extends BasePage {
    /**
     * Read from userModel when the page is built. When SecureAuthPage builds this page,
     * consumeVerifyCount has already run, so this is the count after that call, not the value in
     * the faile_numbers extra.
     */
    public int failedCount;
    LoginSettings settings;
    public SsoUser userModel;

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.matchesName("kt.loginregister.finish")
                || notification.matchesName("kt.sso.failure")) {
            onEnter(getAppContext());
        }
        
    }

    public SecureAuthFailedPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        if (data != null) {
            userModel = (SsoUser) data.get("login_usermodel");
            failedCount = userModel.getSecurityVerifyCount();
            settings = (LoginSettings)data.get("login_settings");
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.transparent = true;
        options.layoutId = R.layout.lanvotec_secure_authentication_failure_layout;
        options.name = "localuser_verify_failed";
        // These three ids are the ones onViewClicked tells apart.
        options.clickableIds = new int[] { R.id.lanvotec_secure_authentication_failed_again,
                R.id.lanvotec_secure_authentication_failed_backout,
                R.id.lanvotec_secure_authentication_failed_other_user };
    }

    @Override
    public String[] getEventNames() {
        return new String[] { "kt.loginregister.finish", "kt.sso.failure"};
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams pageParams = new PageBuilder.PageParams();
        pageParams.title = getAppContext().getResources().getString(R.string.kt_security_verification);
        pageParams.showBack = true;
        return PageBuilder.createTitleBar(context, this, pageParams);
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        TextView noticeTextView = (TextView) contentView.findViewById(R.id.lanvotec_secure_authentication_failed_textview);
        TextView otherTextView = (TextView)contentView.findViewById(R.id.lanvotec_secure_authentication_failed_other_user);
        LinearLayout failedLayout = (LinearLayout) contentView.findViewById(R.id.lanvotec_secure_authentication_failed_layout);
        // The layout's own text is used as a format string filled with 2 - failedCount and 2; with
        // failedCount 1 it receives 1 and 2.
        noticeTextView.setText(ToastUtil.format(noticeTextView.getText().toString(), 2-failedCount, 2));
        // Only failedCount 0 takes this branch, which shows the switch-user link and hides the
        // retry row; any other count, such as 1, shows the retry row instead.
        if (2 - failedCount == 2) {
            otherTextView.setVisibility(View.VISIBLE);
            failedLayout.setVisibility(View.GONE);
            
        }else{
            failedLayout.setVisibility(View.VISIBLE);
            otherTextView.setVisibility(View.GONE);
            
        }
        showContent();
    }

    @Override
    public void onViewClicked(View view) {
        final int id = view.getId();
        if (id == R.id.lanvotec_secure_authentication_failed_again) {
           onEnter(getAppContext());
        } else if (id == R.id.lanvotec_secure_authentication_failed_backout || id == R.id.lanvotec_secure_authentication_failed_other_user){
            addRequestTag(settings.requestTag);
            NotificationCenter.enqueueNotification(new Notification("kt.sso.failure"));
        }
    }

    @Override
    public void onDetach(Context context) {

        // Runs on every detach with no condition, so leaving the page reports failure the same way
        // the backout and switch-user buttons do.
        addRequestTag(settings.requestTag);
        NotificationCenter.enqueueNotification(new Notification("kt.sso.failure"));
    }

}
