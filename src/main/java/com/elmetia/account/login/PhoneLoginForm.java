/*
 * Phone-number and password login page built on AccountBasePage without a verification-code
 * button. The constructor supplies the layout ids and the LoginSettings from params, and
 * onViewCreated restores the last used country and phone number. The login click sends
 * LoginManager.loginWithAccessCode and then either finishes login or reports the error. Repeated
 * failures with error code 150202 for the same number lead to a dialog that offers
 * PhoneResetPasswordForm. The other buttons open the reset-password page directly or switch to
 * UsernameLoginPage.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elmetia.core.AppContext;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;

public class PhoneLoginForm extends AccountBasePage {

    /**
     * Counts 150202 failures; lastFailedPhone holds the last number that failed with that code.
     */
    public int loginFailureCount = 0;
    public String lastFailedPhone;
    final boolean isHoneycombOrLater = Build.VERSION.SDK_INT >= 12;
    public EditText phoneNumberInput;
    public LoginSettings loginSettings;

    public PhoneLoginForm(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // params must be non-null here, and createTitleBar reads the "login_settings" entry
        // without a null check.
        this.loginSettings = (LoginSettings) params.get("login_settings");
        this.countryCodeViewId = R.id.lanvotec_phonelogin_countrycode;
        this.submitButtonId = R.id.lanvotec_phonelogin_login;
        this.phoneNumberFieldId = R.id.lanvotec_phonelogin_number;
        this.passwordFieldId = R.id.lanvotec_phonelogin_password;
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_login_with_phone;
        options.name = "login_phone";
        options.clickableIds = new int[]{
                R.id.lanvotec_phonelogin_login,
                R.id.lanvotec_phonelogin_forgetpassword,
                R.id.lanvotec_phonelogin_usernamelogin,
                R.id.lanvotec_phonelogin_countrycode
        };
    }

    @Override
    public String[] getEventNames() {
        return new String[]{"kt.snslogin.request"};
    }

    @Override
    public View createTitleBar(Context context) {
        View titleBar = null;
        // The title bar is built unless LoginManager.isNeedsLoginSync() is true and retryCount is
        // not 1; in that case null is returned.
        boolean needsTitleBar = LoginManager.isNeedsLoginSync() && this.loginSettings.retryCount != 1;
        if (!needsTitleBar) {
            PageBuilder.PageParams params = new PageBuilder.PageParams();
            params.showBack = true;
            params.title = context.getString(R.string.kt_login_with_phonenumber);
            titleBar = PageBuilder.createTitleBar(context, this, params);
        }
        return titleBar;
    }

    @Override
    public void onViewCreated(final Context context, View contentView) {
        super.onViewCreated(context, contentView);

        // The stored value is matched as a calling code by findByCallingCode and replaces the
        // locale-based country picked in super.onViewCreated.
        String lastRegionCode = LoginManager.getLastLoginRegionCode();
        if (!TextUtils.isEmpty(lastRegionCode)) {
            this.selectedCountry = CountryCodes.findByCallingCode(context, lastRegionCode);
            this.updateCountryCode();
        }

        // The phone number is restored after updateCountryCode, because that method empties the
        // phone field.
        String phone = LoginManager.getLastLoginPhoneNumber();

        this.phoneNumberInput = (EditText) contentView.findViewById(R.id.lanvotec_phonelogin_number);

        if (phone != null) {
            this.phoneNumberInput.setText(phone);
            if (this.isHoneycombOrLater) {
            }
        }
        this.showContent();
    }

    @Override
    public void onDestroy(Context context) {
        this.lastFailedPhone = null;
        super.onDestroy(context);
    }

    @Override
    public void onViewClicked(View v) {
        int vId = v.getId();

        // super handles the country-code click; the login and navigation buttons are handled
        // below.
        super.onViewClicked(v);

        if (vId == R.id.lanvotec_phonelogin_login) {
            this.releaseViews();

            View contentView = this.getRootView();
            EditText phoneField = (EditText) contentView.findViewById(R.id.lanvotec_phonelogin_number);
            final String phone = phoneField.getEditableText().toString();
            String pwd = ((EditText) contentView.findViewById(R.id.lanvotec_phonelogin_password)).getEditableText().toString();

            this.showLoading();

            // The listener runs once the request ends, and hideLoading pairs with the showLoading
            // call above whatever the result.
            LoginManager.loginWithAccessCode(this.selectedCountry, phone, pwd, new KTAccountManager.KTLoginListener() {
                @Override
                public void onLoginResult(boolean succeeded, KTUser user, KTError error) {
                    PhoneLoginForm.this.hideLoading();
                    if (succeeded) {
                        // The welcome toast shows only while ElmeTia.isShowing() returns true, but
                        // finishLogin runs either way.
                        if (ElmeTia.isShowing()) {
                            ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_login_welcome), user.getNickname()));
                        }

                        LoginManager.finishLogin(PhoneLoginForm.this.getAppContext(), PhoneLoginForm.this.loginSettings, PhoneLoginForm.this);
                    } else {
                        // Trace: number A fails with 150202, so the count becomes 1, A is stored
                        // and a toast shows. If A fails again the count is 2 with the same number,
                        // so the dialog opens and the count resets to 0. The count is not reset
                        // when the number changes: after A fails once, a failure for B gives count
                        // 2 and stores B, and the next B failure opens the dialog. Any other error
                        // code only shows its description.
                        if (error.code == 150202) {
                            PhoneLoginForm.this.loginFailureCount++;
                            if (phone.equals(PhoneLoginForm.this.lastFailedPhone)) {
                                if (PhoneLoginForm.this.loginFailureCount >= 2) {
                                    PhoneLoginForm.this.loginFailureCount = 0;
                                    Context context = PhoneLoginForm.this.getAppContext();

                                    AlertDialogBuilder dialog = new AlertDialogBuilder(context, R.layout.lanvotec_dialog);
                                    dialog.setMessage(context.getString(R.string.kt_warning_retrieve_password_after_login_failure));
                                    dialog.setNegativeButton(context.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    // The number is read from the field again when the dialog is
                                    // built, and it is passed to the reset page only if non-empty.
                                    final String typedPhone = phoneField.getText().toString();
                                    dialog.setPositiveButton(context.getString(R.string.kt_retrieve_password), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            HashMap<String, Object> params = new HashMap<String, Object>();
                                            params.put("login_settings", PhoneLoginForm.this.loginSettings);
                                            // selectedCountry must be set here so the reset page
                                            // receives a calling code.
                                            params.put("countryCode", PhoneLoginForm.this.selectedCountry.callingCode);
                                            if (!TextUtils.isEmpty(typedPhone)) {
                                                params.put("cellPhoneNumber", typedPhone);
                                            }
                                            PhoneResetPasswordForm resetPasswordPage = new PhoneResetPasswordForm(PhoneLoginForm.this.getAppContext(), null, params);
                                            PhoneLoginForm.this.pushPage(PhoneLoginForm.this.getAppContext(), resetPasswordPage);
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    ToastUtil.showToast(error.description);
                                }
                            } else {
                                PhoneLoginForm.this.lastFailedPhone = phone;
                                ToastUtil.showToast(error.description);
                            }
                        } else {
                            ToastUtil.showToast(error.description);
                        }
                    }
                }
            });
        } else if (vId == R.id.lanvotec_phonelogin_forgetpassword) {
            // Same params as the dialog path: login settings, the calling code and, when typed,
            // the phone number. PhoneResetPasswordForm reads these as "countryCode" and
            // "cellPhoneNumber".
            String phone = this.phoneNumberInput.getText().toString();

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", this.loginSettings);
            params.put("countryCode", this.selectedCountry.callingCode);
            if (!TextUtils.isEmpty(phone)) {
                params.put("cellPhoneNumber", phone);
            }
            PhoneResetPasswordForm resetPasswordPage = new PhoneResetPasswordForm(this.getAppContext(), null, params);
            this.pushPage(this.getAppContext(), resetPasswordPage);
        } else if (vId == R.id.lanvotec_phonelogin_usernamelogin) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // This page's settings go under the key "settings". After pushing the new page, this
            // one exits.
            params.put("settings", this.loginSettings);
            UsernameLoginPage loginPage = new UsernameLoginPage(this.getAppContext(), null, params);
            this.pushPage(this.getAppContext(), loginPage);
            this.onExit(this.getAppContext());
        }
    }
}
