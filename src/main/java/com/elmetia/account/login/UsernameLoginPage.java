/*
 * Runs the username and password login form. onViewCreated attaches validators to the login
 * button, masks the password and prefills the username from the last login, choosing the stored
 * username or email by device account type and skipping values of the form ID plus digits. The
 * login button checks the password length and calls LoginManager.loginWithUsername; on success it
 * toasts a welcome and finishes the login. Repeated failures with error code 150202 for the same
 * username open a dialog offering password retrieval. The forgot-password link and that dialog
 * both push EmailResetPasswordPage with the settings and any typed username, and the phone link
 * swaps this page for PhoneLoginForm.
 */
package com.elmetia.account.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户名登录页面
 */
@TargetApi(5)
public class UsernameLoginPage extends BasePage {
    /**
     * Set when a 150202 failure comes from a username different from the one stored here, and
     * cleared in onDestroy.
     */
    public String lastUsername;
    public ViewEnabler inputBinder;
    /**
     * Counts every 150202 failure whatever the username, and is reset to 0 only when the dialog
     * opens.
     */
    public int failedAttempts = 0;
    public LoginSettings settings;

    public boolean isUserEmailLogin;
    public EditText usernameView;

    public UsernameLoginPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        // Read under the key settings, while the pages this one opens receive it under
        // login_settings.
        settings = (LoginSettings)data.get("settings");
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_login_with_username;
        options.name = "login_username";
        options.clickableIds = new int[] { R.id.lanvotec_usernamelogin_login,
                R.id.lanvotec_usernamelogin_forgetpassword,R.id.lanvotec_usernamelogin_to_phonelogin };
    }

    @Override
    public String[] getEventNames() {
        return new String[]{"kt.snslogin.request"};
    }

    @Override
    public View createTitleBar(Context context) {
        // No title bar is built when login sync is needed and displayType is anything but 1; in
        // that case the method returns null.
        boolean silentLogin = LoginManager.isNeedsLoginSync()
                && settings.displayType != 1;
        if(!silentLogin) {
            PageBuilder.PageParams pageParams = new PageBuilder.PageParams();
            pageParams.hideButtons = false;
            pageParams.showBack = true;
            pageParams.title = context.getString(R.string.kt_login);
            return PageBuilder.createTitleBar(context, this, pageParams);
        }

        return null;
    }

    public static boolean isNumeric(String str){
        // Matches the whole string against zero or more digits, so 12345 and the empty string
        // return true and 12a returns false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        // True when the device account type is 0. Otherwise the phone-login link is hidden, the
        // hint changes, and the last login email is prefilled instead of the username.
        this.isUserEmailLogin = DeviceInfo.getAccountType() == 0;
        // Both validators are attached to the login button's enabler: the username gets a
        // not-empty rule and the password gets the default filter from PageUtils.
        inputBinder = new ViewEnabler(contentView.findViewById(R.id.lanvotec_usernamelogin_login));
        TextFieldValidator usernameValidator = new TextFieldValidator((TextView) contentView.findViewById(R.id.lanvotec_usernamelogin_username));
        usernameValidator.addRule(RuleFactory.notEmpty());
        TextFieldValidator passwordValidator = new TextFieldValidator((TextView) contentView.findViewById(R.id.lanvotec_usernamelogin_password));
        PageUtils.applyDefaultFilter(passwordValidator);
        inputBinder.addValidator(usernameValidator);
        inputBinder.addValidator(passwordValidator);
        TextView toPhoneLoginTextView = (TextView)contentView.findViewById(R.id.lanvotec_usernamelogin_to_phonelogin);
        usernameView = (EditText)contentView.findViewById(R.id.lanvotec_usernamelogin_username);
        if (!isUserEmailLogin) {
            toPhoneLoginTextView.setVisibility(View.GONE);
            usernameView.setHint(R.string.kt_reset_enter_username_with_email);
        }
        if( usernameView != null ){
            String username = null;
            if( isUserEmailLogin ){
                username = LoginManager.getLastLoginUsername();
            }else{
                username = LoginManager.getLastLoginEmail();
            }
            if (!TextUtils.isEmpty(username) ) {
                // A stored value such as ID12345, or plain ID, is not prefilled and the field is
                // left empty, while IDabc or any value not starting with ID is shown as is.
                if (username.startsWith("ID")) {
                    String brr = username.substring(2);
                    if (isNumeric(brr)) {
                        usernameView.setText("");
                    }else{
                        usernameView.setText(username);
                    }
                }else{
                    usernameView.setText(username);
                }
            }
        }
        EditText passwordView = (EditText)contentView.findViewById(R.id.lanvotec_usernamelogin_password);
        passwordView.setTypeface(Typeface.DEFAULT);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());
        // Runs after the prefill so the validators see any username already placed in the field.
        inputBinder.refresh();
        showContent();
    }

    @Override
    public void onDestroy(Context context) {
        this.lastUsername = null;
        super.onDestroy(context);
    }

    public boolean checkPassword(Context context, String username, String password) {
        // The context must be an Activity for this cast; onViewClicked passes getAppContext().
        Activity activity = (Activity)context;
        boolean isValidated = true;
        // Length comes from DateUtils.getLength and must lie from 6 to 18 inclusive. A length of 5
        // or 19 fails with a toast of the rule text filled with 6 and 18, while 6 or 18 passes.
        if ((DateUtils.getLength(password)) > 18 || (DateUtils.getLength(password)) < 6) {
            isValidated = false;
            String errorMessage = activity.getString(R.string.kt_rule_password);
            ToastUtil.showToast(ToastUtil.format(errorMessage, 6, 18));
        }

        return isValidated;
    }

    @Override
    public void onViewClicked(View view) {
        final Context context = getAppContext();
        final int id = view.getId();

        if (id == R.id.lanvotec_usernamelogin_login) {
            releaseViews();
            View contentView = this.getRootView();
            // Both values are read from the root view at click time, and only the password is
            // checked before the request is sent.
            String username = ((EditText)contentView.findViewById(R.id.lanvotec_usernamelogin_username))
                    .getEditableText().toString();
            String password = ((EditText)contentView.findViewById(R.id.lanvotec_usernamelogin_password))
                    .getEditableText().toString();
            if (checkPassword(context, username, password)) {

                showLoading();
                addRequestTag(LoginManager.loginWithUsername(username, password, new KTAccountManager.KTLoginListener() {
                    @Override
                    public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
                        hideLoading();
                        if (isSuccess) {
                            // The welcome toast uses the returned user's nickname and appears only
                            // when isShowing returns true; finishLogin runs either way.
                            if (ElmeTia.isShowing()) {
                                ToastUtil.showToast(ToastUtil.format(
                                        AppContext.getContext().getString(R.string.kt_login_welcome), user.getNickname()));
                            }
                            LoginManager.finishLogin(getAppContext(), settings, UsernameLoginPage.this);

                        } else if (error.code == 150202) {
                            failedAttempts = failedAttempts + 1;
                            // Tracing failures: bob then bob counts 1 then 2, so the second
                            // failure opens the dialog without a toast. With bob, amy, amy the
                            // count goes 1, 2, 3 and the third opens it, because the counter keeps
                            // running across a username change.
                            if (username.equals(lastUsername)) {
                                if (failedAttempts >= 2) {
                                    showRetrievePasswordDialog();
                                    // Reset after the dialog, so two more matching failures are
                                    // needed to show it again; the early return skips the toast.
                                    failedAttempts = 0;
                                    return;
                                }
                                ToastUtil.showToast(error.description);
                            }else{
                                lastUsername = username;
                                ToastUtil.showToast(error.description);
                            }
                        }else{
                            ToastUtil.showToast(error.description);
                        }
                    }
                }));
            }
        } else if (id == R.id.lanvotec_usernamelogin_forgetpassword) {
            String username = this.usernameView.getText().toString();
            Intent intent = null;
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("login_settings", settings);
            // The typed username is passed under data only when it is not empty; intent stays
            // null.
            if(!TextUtils.isEmpty(username)) {
                data.put("data", username);
            }

            EmailResetPasswordPage emailPage = new EmailResetPasswordPage(getAppContext(), intent, data);
            pushPage(getAppContext(), emailPage);
        } else if (id==R.id.lanvotec_usernamelogin_to_phonelogin) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("login_settings", settings);
            PhoneLoginForm phonePage = new PhoneLoginForm(getAppContext(), null, map);
            // The phone page is pushed before this page exits.
            pushPage(getAppContext(), phonePage);
            this.onExit(getAppContext());
        }

    }

    public void showRetrievePasswordDialog(){
        final Context context = getAppContext();
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, R.layout.lanvotec_dialog);
        alertDialogBuilder.setMessage(context.getString(R.string.kt_warning_retrieve_password_after_login_failure));
        // The cancel listener has an empty body.
        alertDialogBuilder.setNegativeButton(context.getString(R.string.kt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setPositiveButton(context.getString(R.string.kt_retrieve_password), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Repeats the forgot-password path, reading the username when the button is
                // pressed rather than when the dialog opened.
                String username = usernameView.getText().toString();
                Intent intent = null;
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("login_settings", settings);
                if(!TextUtils.isEmpty(username)) {
                    data.put("data", username);
                }

                EmailResetPasswordPage emailPage = new EmailResetPasswordPage(getAppContext(), intent, data);
                pushPage(getAppContext(), emailPage);

            }
        });
        alertDialogBuilder.show();
    }


}
