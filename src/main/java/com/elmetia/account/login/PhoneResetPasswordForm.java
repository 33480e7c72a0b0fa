/*
 * Password reset page on AccountBasePage. It can start with a calling code and phone number handed
 * in through params, as PhoneLoginForm supplies them, and it requests an SMS code with
 * verifyCodeType 2. The next button sends AccountApi.resetPasswordBySms with the calling code,
 * phone number, new password and code. On success it calls onEnter and shows a success toast; on
 * failure it shows the error from errorInfo.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;

import java.util.HashMap;

public class PhoneResetPasswordForm extends AccountBasePage {
    
    public String cellPhoneNumber;
    public String countryCode;

    public PhoneResetPasswordForm(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        this.verifyCodeButtonId = R.id.lanvotec_phone_retrievepwd_get_verifycode;
        this.verifyCodeFieldId = R.id.lanvotec_phone_retrievepwd_verifycode;
        this.countryCodeViewId = R.id.lanvotec_phone_retrievepwd_countrycode;
        this.submitButtonId = R.id.lanvotec_phone_retrievepwd_next;
        this.phoneNumberFieldId = R.id.lanvotec_phone_retrievepwd_number;
        this.passwordFieldId = R.id.lanvotec_phone_retrievepwd_password;
        this.verifyCodeType = 2;
        // Both entries are optional. A missing countryCode keeps the locale default, and a missing
        // phone number leaves the field empty.
        if (params != null) {
            this.cellPhoneNumber = (String) params.get("cellPhoneNumber");
            this.countryCode = (String) params.get("countryCode");
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_retrievepwd_with_phone;
        options.name = "reset_password_phone";
        options.clickableIds = new int[]{
                R.id.lanvotec_phone_retrievepwd_next,
                R.id.lanvotec_phone_retrievepwd_countrycode,
                R.id.lanvotec_phone_retrievepwd_get_verifycode
        };
    }

    @Override
    public void onViewClicked(View v) {
        int vId = v.getId();
        if (vId == R.id.lanvotec_phone_retrievepwd_get_verifycode) {
            // Copied before super.onViewClicked because the base class sends phoneNumber with the
            // SMS request.
            this.phoneNumber = ((TextView) this.getRootView().findViewById(this.phoneNumberFieldId)).getText().toString();
        }

        super.onViewClicked(v);

        if (vId == R.id.lanvotec_phone_retrievepwd_next) {
            String phone = ((TextView) this.getRootView().findViewById(this.phoneNumberFieldId)).getText().toString();
            String pwd = ((TextView) this.getRootView().findViewById(this.passwordFieldId)).getText().toString();
            // The reset is sent only when DateUtils.checkPassword accepts the new password. The
            // code is read from its field at click time, and selectedCountry must be set to supply
            // the calling code.
            if (DateUtils.checkPassword(this.getAppContext(), pwd)) {
                int request = AccountApi.resetPasswordBySms(this.selectedCountry.callingCode, phone, pwd, ((TextView) this.getRootView().findViewById(this.verifyCodeFieldId)).getText().toString(), new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object data, Object errorInfo) {
                        if (succeeded) {
                            PhoneResetPasswordForm.this.onEnter(PhoneResetPasswordForm.this.getAppContext());
                            ToastUtil.showToast(PhoneResetPasswordForm.this.getAppContext().getResources().getString(R.string.kt_update_success));
                        } else {
                            PageUtils.showErrorToast(errorInfo);
                        }
                    }
                });
                addRequestTag(request);
            }
        }
    }

    @Override
    public void onViewCreated(final Context activity, View contentView) {
        super.onViewCreated(activity, contentView);
        // The handed-in code is matched by calling code and applied through updateCountryCode,
        // which empties the fields; the phone number is set afterwards so it is not wiped.
        if(!TextUtils.isEmpty(this.countryCode)){
            this.selectedCountry= CountryCodes.findByCallingCode(activity,this.countryCode);
            this.updateCountryCode();
        }
        TextView phoneView = (TextView) contentView.findViewById(R.id.lanvotec_phone_retrievepwd_number);
        phoneView.setText(this.cellPhoneNumber);
        this.showContent();
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.title = context.getString(R.string.kt_reset_password);
        return PageBuilder.createTitleBar(context, this, params);
    }
}
