/*
 * Phone registration page on top of AccountBasePage. The user picks a country, requests an SMS
 * code with verifyCodeType 0, and enters the code and a password. The register button then calls
 * LoginManager.loginWithPhoneCode and pushes CompleteProfilePage on success. onViewCreated also
 * wires the terms-agreement link in the privacy text. A "kt.loginregister.finish" notification,
 * the name returned by getEventNames, makes the page call onEnter.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class PhoneRegisterForm extends AccountBasePage {

    public LoginSettings loginSettings;

    public PhoneRegisterForm(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // params may be null, leaving loginSettings null. onViewCreated reads
        // loginSettings.retryCount without a check, so it must be present by then.
        if (params != null)
            this.loginSettings = (LoginSettings) params.get("login_settings");
        this.verifyCodeButtonId = R.id.lanvotec_phoneregister_get_verifycode;
        this.verifyCodeFieldId = R.id.lanvotec_phoneregister_verifycode;
        this.countryCodeViewId = R.id.lanvotec_phoneregister_countrycode;
        this.submitButtonId = R.id.lanvotec_phoneregister_register;
        this.phoneNumberFieldId = R.id.lanvotec_phoneregister_number;
        this.verifyCodeType = 0;
        this.passwordFieldId = R.id.lanvotec_phoneregister_password;
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_register_with_phone;
        options.name = "register_phone";
        options.clickableIds = new int[]{
                R.id.lanvotec_phoneregister_register,
                R.id.lanvotec_phoneregister_countrycode,
                R.id.lanvotec_phoneregister_get_verifycode
        };
    }

    @Override
    public String[] getEventNames() {
        return new String[]{
                "kt.loginregister.finish"
        };
    }

    @Override
    public void onViewClicked(View v) {
        int vId = v.getId();
        if (vId == R.id.lanvotec_phoneregister_get_verifycode) {
            // The base class sends whatever is in phoneNumber, so the field's text is copied here
            // before super.onViewClicked handles the code button.
            this.phoneNumber = ((TextView) this.getRootView().findViewById(this.phoneNumberFieldId)).getText().toString();
        }
        super.onViewClicked(v);
        if (vId == R.id.lanvotec_phoneregister_register) {

            String phone = ((TextView) this.getRootView().findViewById(this.phoneNumberFieldId)).getText().toString();
            String verifyCode = ((TextView) this.getRootView().findViewById(this.verifyCodeFieldId)).getText().toString();
            String pwd = ((TextView) this.getRootView().findViewById(this.passwordFieldId)).getText().toString();

            // DateUtils.checkPassword decides whether the request is sent at all. When it returns
            // false nothing further happens here and no loading indicator is shown.
            if (DateUtils.checkPassword(this.getAppContext(), pwd)) {
                this.showLoading();
                // selectedCountry, the phone number, password and code go in one call, and the
                // request id is kept with addRequestTag.
                int request = LoginManager.loginWithPhoneCode(this.selectedCountry, phone, pwd, verifyCode, new KTAccountManager.KTLoginListener() {
                    @Override
                    public void onLoginResult(boolean succeeded, KTUser user, KTError error) {
                        PhoneRegisterForm.this.hideLoading();
                        if (succeeded) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("login_settings", PhoneRegisterForm.this.loginSettings);
                            CompleteProfilePage completePage = new CompleteProfilePage(PhoneRegisterForm.this.getAppContext(), null, params);
                            PhoneRegisterForm.this.pushPage(PhoneRegisterForm.this.getAppContext(), completePage);
                        } else {
                            ToastUtil.showToast(error.description);
                        }
                    }
                });
                addRequestTag(request);
            }
        }
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.title = context.getString(R.string.kt_register_with_phonenumber);
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewCreated(final Context context, final View contentView) {
        super.onViewCreated(context, contentView);

        // context is cast to Activity, so this page must be created with an Activity context.
        Activity activity = (Activity) context;

        if (this.loginSettings.retryCount == 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, com.lanvotec.util.SysUtils.dip2px(this.getAppContext(), 8.0F), 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }
        // Refreshes the submit button after super.onViewCreated has attached all the field
        // validators.
        this.getSubmitButton().refresh();

        final KTLinkableTextView privacyTextView = (KTLinkableTextView) contentView.findViewById(R.id.lanvotec_phoneregister_privacy);
        String privacyText = activity.getString(R.string.kt_terms_agreement);
        final String privacyLink = activity.getString(R.string.kt_terms_agreement_link);
        // The link text is registered before the full text is set. A click is acted on only when
        // its link equals that string.
        privacyTextView.setLinkText(privacyLink);
        privacyTextView.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {
            @Override
            public void onTextLinkClick(View view, String link) {
                if (privacyLink.equals(link)) {
                    DisplayUtil.hideKeyboard(contentView);
                    // After hiding the keyboard, PageUtils opens the terms agreement; the request
                    // id is tracked like the other requests, and the text view is then redrawn.
                    int request = PageUtils.requestTermsAgreement(PhoneRegisterForm.this.getAppContext(), PhoneRegisterForm.this);
                    PhoneRegisterForm.this.addRequestTag(request);

                    privacyTextView.invalidate();
                }
            }
        });
        privacyTextView.setFullText(privacyText);

        this.showContent();
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        // On that notification the page calls onEnter with the app context.
        if (notification.matchesName("kt.loginregister.finish")) {
            onEnter(this.getAppContext());
        }
    }
}
