/*
 * Tells the user that a reset email is on its way to the address from the "email" extra and asks
 * LoginManager.resetPassword to send it as soon as the view is built. The constructor reads that
 * extra directly, so the extras map must not be null. On failure the page shows the error and
 * closes.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.AppContext;
import com.elmetia.core.ElmeTiaAPIInternal.OnResetPasswordListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.page.BasePage;

import java.util.HashMap;

public class ResetPasswordEmailResultPage extends BasePage {
	/**
	 * Read in the constructor and used both in the tip text and in the reset call.
	 */
	String email;

	public ResetPasswordEmailResultPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		email = (String) extras.get("email");
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.lanvotec_retrievepwd_with_email_describe;
		pageOptions.name = "reset_password_email_result";
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams params = new PageParams();
		params.showBack = true;
		params.title = context.getString(R.string.kt_reset_password);
		return PageBuilder.createTitleBar(context, this, params);
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		TextView textView = (TextView) view.findViewById(R.id.lanvotec_resetpassword_with_email_describe);
		// The address is wrapped in double quotes before it is put into the localized tip.
		textView.setText(ToastUtil.format(AppContext.getContext().getString(R.string.kt_tip_resetpassword_with_email), new Object[] {"\"" + email + "\""}));
		showContent();
		// The reset email is sent as the page tells of it; if it can't be, the page says why and closes.
		LoginManager.resetPassword(email, new OnResetPasswordListener() {
			@Override
			public void onResetPasswordResult(boolean success, String account, KTError error) {
				// A successful send changes nothing on screen.
				if (!success) {
					PageUtils.showErrorToast(error);
					onExit(getAppContext());
				}
			}
		});
	}
}
