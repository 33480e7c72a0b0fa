/*
 * Shows a reset-password failure message for the user name from the "userName" param, under a
 * title bar with a back button. The message string depends on DeviceInfo.getAccountType(): 0 picks
 * kt_reset_password_failure, and any other value picks kt_reset_password_email_failure.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.HashMap;

public class ResetPasswordResultForm extends BasePage {

    String userName;

    public ResetPasswordResultForm(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        if (params != null)
            this.userName = (String) params.get("userName");
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_retrievepwd_fail;
        options.name = "reset_password_result";
    }

    @Override
    public View createTitleBar(Context context) {

        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.title = context.getString(R.string.kt_reset_password);
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewCreated(final Context activity, View contentView) {
        super.onViewCreated(activity, contentView);

        TextView rsnView = (TextView) contentView.findViewById(R.id.lanvotec_retrievepwd_fail_describe);
        if (DeviceInfo.getAccountType() == 0) {
            // The name is wrapped in double quotes before formatting, so userName demo fills the
            // placeholder with "demo", quotes included; a null name becomes the text null inside
            // quotes.
            rsnView.setText(ToastUtil.format(AppContext.getContext().getString(R.string.kt_reset_password_failure), "\"" + this.userName + "\""));
        } else {
            rsnView.setText(ToastUtil.format(AppContext.getContext().getString(R.string.kt_reset_password_email_failure), "\"" + this.userName + "\""));
        }
        this.showContent();
    }
}
