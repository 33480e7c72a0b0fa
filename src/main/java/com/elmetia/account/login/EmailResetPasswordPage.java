/*
 * Starts a password reset from a username or email by asking AccountApi.getAccountStatus about the
 * typed account, then pushing the next page that fits the answer. The reply's "type" picks the
 * page, and its "value" carries the email or phone number passed on. Which types are told apart
 * depends on DeviceInfo.getAccountType(). onViewCreated enables the button only for 2 to 30
 * characters and may prefill the field from the "data" extra. A "kt.loginregister.finish"
 * notification closes the page.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginSettings;
import com.elmetia.sdk.R;
import com.elmetia.page.BasePage;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;

import java.util.HashMap;

import org.json.JSONObject;

public class EmailResetPasswordPage extends BasePage {
	public LoginSettings loginSettings;
	public ViewEnabler submitController;
	/**
	 * The trimmed text from the last click, read again in the reply callback to fill the
	 * "userName" extra.
	 */
	public String userNameOrEmail;
	/**
	 * Optional prefill from the "data" extra; empty or null leaves the field blank.
	 */
	public String initialData;

	public EmailResetPasswordPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			loginSettings = (LoginSettings) extras.get("login_settings");
			initialData = (String) extras.get("data");
		}
	}

	@Override
	public String[] getEventNames() {
		return new String[] {"kt.loginregister.finish"};
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.lanvotec_domestic_retrievepwd_with_username_or_email;
		pageOptions.name = "reset_password_email";
		pageOptions.clickableIds = new int[] {R.id.lanvotec_domestic_register_button};
	}

	@Override
	public void onViewClicked(View v) {
		int id = v.getId();
		if (id == R.id.lanvotec_domestic_register_button) {
			TextView textView = (TextView) getRootView().findViewById(R.id.lanvotec_register_by_username_or_email);
			userNameOrEmail = textView.getText().toString().trim();
			// Checked again after trimming, since an input of only spaces can pass the length rule
			// but trims to empty.
			if (!TextUtils.isEmpty(userNameOrEmail)) {
				showLoading();
				int req = AccountApi.getAccountStatus(userNameOrEmail, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object successObj, Object failObj) {
						hideLoading();
						if (isSuccess) {
							// With account type 0 all three reply types are told apart; otherwise
							// only type 1 leads to the email page, and every other type falls back
							// to the result form.
							boolean isPhone = DeviceInfo.getAccountType() == 0;
							int type = ((JSONObject) successObj).optInt("type");
							String value = ((JSONObject) successObj).optString("value");
							if (isPhone) {
								// Type 0 sends the typed name to ResetPasswordResultForm. Type 1
								// passes value as the email to ResetPasswordEmailResultPage. Type
								// 2 passes value as the phone number, with the login settings, to
								// PhoneResetPasswordPage. Any other type pushes nothing.
								if (type == 0) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("userName", userNameOrEmail);
									ResetPasswordResultForm page = new ResetPasswordResultForm(getAppContext(), null, extras);
									pushPage(getAppContext(), page);
								} else if (type == 1) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("email", value);
									ResetPasswordEmailResultPage page = new ResetPasswordEmailResultPage(getAppContext(), null, extras);
									pushPage(getAppContext(), page);
								} else if (type == 2) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("login_settings", loginSettings);
									extras.put("phoneNumber", value);
									PhoneResetPasswordPage page = new PhoneResetPasswordPage(getAppContext(), null, extras);
									pushPage(getAppContext(), page);
								}
							} else {
								if (type == 1) {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("email", value);
									ResetPasswordEmailResultPage page = new ResetPasswordEmailResultPage(getAppContext(), null, extras);
									pushPage(getAppContext(), page);
								} else {
									HashMap<String, Object> extras = new HashMap<String, Object>();
									extras.put("userName", userNameOrEmail);
									ResetPasswordResultForm page = new ResetPasswordResultForm(getAppContext(), null, extras);
									pushPage(getAppContext(), page);
								}
							}
						} else {
							// Shows the failure object as an error toast, leaving the user on this
							// page to try again.
							PageUtils.showErrorToast(failObj);
						}
					}
				});
				addRequestTag(req);
			}
		}
	}

	@Override
	public void onDestroy(Context context) {
		submitController.dispose();
		super.onDestroy(context);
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
		submitController = new ViewEnabler(view.findViewById(R.id.lanvotec_domestic_register_button));
		TextFieldValidator v = new TextFieldValidator((TextView) view.findViewById(R.id.lanvotec_register_by_username_or_email));
		v.addRule(RuleFactory.notEmpty());
		v.addRule(new LengthRule(2, 30));
		submitController.addValidator(v);
		submitController.refresh();
		showContent();

		TextView textView = (TextView) view.findViewById(R.id.lanvotec_register_by_username_or_email);
		if (!TextUtils.isEmpty(initialData)) {
			textView.setText(initialData);
		}
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.matchesName("kt.loginregister.finish")) {
			onExit(getAppContext());
		}
	}
}
