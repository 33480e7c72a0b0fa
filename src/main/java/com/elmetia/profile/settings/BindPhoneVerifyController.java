/*
 * Second step of phone binding: it reads the number, region code, bindingType and optional
 * originController from the params map built by BindPhoneController. It shows the number masked
 * and requests a verification code as soon as its view is created. On done it checks the password
 * text with DateUtils.checkPassword, then sends the number, region, password and code to
 * AccountApi.bindAccount. A result of 1 writes the number into the logged-in User, saves it,
 * enqueues "kt.phone.bind.success", and returns to originController or dispatches a panel action.
 * Closing without that success enqueues "kt.phone.bind.failure".
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountBasePage;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.OriginController;

import java.util.HashMap;

import org.json.JSONObject;

public class BindPhoneVerifyController extends AccountBasePage {

	public TextView titleDescribeView;
	public ImageView titleIconView;
	public boolean bindSuccess;
	public TextView maskedPhoneView;
	/**
	 * Stays 0 when params has no "bindingType" key, which falls to the default heading in
	 * onViewCreated.
	 */
	public int bindingType;
	/**
	 * Page to go back to after a successful bind; when absent, the success path dispatches a panel
	 * action instead.
	 */
	public OriginController originController;
	public String regionCode;

	public BindPhoneVerifyController(Context ctx, Intent intent, HashMap<String, Object> params) {
		super(ctx, intent, params);
		// These ids tell the inherited AccountBasePage code which views hold the code button, the
		// code field, the submit button and the password.
		verifyCodeButtonId = R.id.lanvotec_phonebinding_get_verifycode;
		verifyCodeFieldId = R.id.lanvotec_phonebinding_verifycode;
		submitButtonId = R.id.lanvotec_phonebinding_done;
		passwordFieldId = R.id.lanvotec_phonebinding_password;
		// The meaning of verifyCodeType is defined in AccountBasePage.
		verifyCodeType = 1;
		if (params != null) {
			if (params.containsKey("bindingType")) {
				bindingType = (Integer) params.get("bindingType");
			}
			if (params.containsKey("originController")) {
				originController = (OriginController) params.get("originController");
			}
			// phoneNumber must arrive here, because onViewCreated calls length() on it to build
			// the masked text; BindPhoneController always puts it before presenting this page.
			if (params.containsKey("phoneNumber")) {
				phoneNumber = (String) params.get("phoneNumber");
			}
			if (params.containsKey("phoneRegionCode")) {
				regionCode = (String) params.get("phoneRegionCode");
			}
		}
	}

	@Override
	public void configurePage(PageOptions options) {
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_bind_phone_get_verifycode_and_set_pwd;
		options.name = "bind_phone_verifycode_reset_password";
		options.clickableIds = new int[] { R.id.lanvotec_phonebinding_done,
		        R.id.lanvotec_phonebinding_get_verifycode };
	}

	@Override
	public void onViewClicked(View v) {
		super.onViewClicked(v);
		if (v.getId() == R.id.lanvotec_phonebinding_done) {
			final TextView codeView = (TextView) getRootView().findViewById(verifyCodeFieldId);
			String verifyCode = codeView.getText().toString();
			final TextView passwordView = (TextView) getRootView().findViewById(passwordFieldId);
			String password = passwordView.getText().toString();
			// The bind request goes out only when this check passes. The password text is read
			// even when its field stays hidden for a user who already has one.
			if (DateUtils.checkPassword(getAppContext(), password)) {
				addRequestTag(AccountApi.bindAccount(phoneNumber, regionCode, password, verifyCode,
				        new KTNetRequestAdapter() {
					        @Override
					        public void onNetRequestComplete(KTNetRequest request, boolean isSucc, Object obj,
					                Object error) {
						        if (isSucc) {
							        JSONObject object = (JSONObject) obj;
							        int result = object.optInt("result");
							        if (result == 1) {
								        User user = LoginManager.getLoginUser();
								        // The cached login user is updated from the values just
								        // sent and then persisted, without fetching the profile
								        // again.
								        user.phoneNumber = phoneNumber;
								        user.phoneRegionCode = regionCode;
								        user.password = 1;
								        LoginManager.saveCurrentUser(getAppContext());
								        ToastUtil.showToast(R.string.kt_update_success);
								        NotificationCenter.enqueueNotification(new Notification(
								                "kt.phone.bind.success"));
								        // Set before leaving the page so onDestroy does not
								        // enqueue the failure notice.
								        bindSuccess = true;
								        if (originController != null) {
									        returnTo(originController);
								        } else {
									        PanelController.dispatchActionSimple(1000, "community_notification");
								        }
							        } else {
								        PageUtils.showErrorToast(error);
							        }
						        } else {
							        PageUtils.showErrorToast(error);
						        }
					        }
				        }));
			}
		}
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// The password field appears only for users without a password, so they set one as part of
		// binding.
		if (!LoginManager.getLoginUser().hasPassword()) {
			rootView.findViewById(passwordFieldId).setVisibility(View.VISIBLE);
		}
		titleDescribeView = (TextView) rootView.findViewById(R.id.kt_tv_title_describe);
		titleIconView = (ImageView) rootView.findViewById(R.id.kt_iv_title_describe);
		maskedPhoneView = (TextView) rootView.findViewById(R.id.kt_title_describe_phone);
		switch (bindingType) {
			case 2:
				titleDescribeView.setText(R.string.kt_verify_mobile_password);
				titleIconView.setBackgroundResource(R.drawable.kt_icon_reward);
				break;
			case 3:
				titleDescribeView.setText(R.string.kt_to_verify_number);
				titleIconView.setBackgroundResource(R.drawable.kt_icon_functionality);
				break;
			default:
				titleDescribeView.setText(R.string.kt_binding_number_password_to);
				titleIconView.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
				break;
		}
		// Same masking as in BindPhoneController: for a 10-digit number half is 5, so characters
		// 0..2 and 7..9 are kept around ****, giving 3+4+3 = 10 characters.
		int len = phoneNumber.length();
		StringBuilder builder = new StringBuilder();
		if (len >= 4) {
			int half = len >> 1;
			builder.append(phoneNumber.substring(0, half - 2));
			builder.append("****");
			builder.append(phoneNumber.substring(half + 2, len));
			maskedPhoneView.setText(builder.toString());
		} else {
			maskedPhoneView.setText(phoneNumber);
		}
		// request a verification code right away
		onViewClicked(rootView.findViewById(R.id.lanvotec_phonebinding_get_verifycode));
		showContent();
	}

	@Override
	public View createTitleBar(Context ctx) {
		PageParams params = new PageParams();
		params.hideButtons = false;
		params.title = ctx.getString(R.string.kt_bind_phonenumber);
		return PageBuilder.createTitleBar(ctx, this, params);
	}

	@Override
	public void onDestroy(Context ctx) {
		super.onDestroy(ctx);
		if (!bindSuccess) {
			NotificationCenter.enqueueNotification(new Notification("kt.phone.bind.failure"));
		}
	}

}
