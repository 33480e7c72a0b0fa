/*
 * Lets the logged-in user have an activation email sent, with the address field prefilled from the
 * stored user's email. The send button is enabled only while the field passes an email rule. On a
 * click, a five-minute limit is checked against the static AppConfig2.lastEmailSendTime. An
 * unchanged address gets the email directly. A changed address is first checked with
 * checkBindAccount, then bound, and only then gets the email. Every request tag goes to
 * addRequestTag, and a successful send stamps the time, refreshes the profile and leaves the page
 * through performTransition.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.page.BasePage;
import com.elmetia.userprofile.AvatarHelper;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;

import java.util.HashMap;

import org.json.JSONObject;

public class EmailVerifyPage extends BasePage {

    /**
     * Wraps the send view and enables or disables it from the validators added in onViewCreated.
     */
    public ViewEnabler sendButton;

    @Override
    public void configurePage(PageOptions options) {
        options.layoutId = R.layout.kt_email_verify;
        options.clickableIds = new int[]{
                R.id.kt_send
        };
        options.name = "verify_email";
        super.configurePage(options);
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams pp = new PageBuilder.PageParams();
        pp.showBack = true;
        return PageBuilder.createTitleBar(context, this, pp);
    }

    @Override
    public void onViewCreated(Context context, View root) {
        super.onViewCreated(context, root);
        // Built only after super.onViewCreated, because the view comes from the root handed to
        // this method.
        sendButton = new ViewEnabler(root.findViewById(R.id.kt_send));

        User user = LoginManager.getLoginUser();
        EditText kt_edit=(EditText)root.findViewById(R.id.kt_edit);
        // The field is filled before the validator is attached, so the refresh below judges the
        // prefilled address.
        kt_edit.setText(user.email);
        TextFieldValidator emailValidator = new TextFieldValidator(kt_edit);
        emailValidator.addRule(RuleFactory.email());
        sendButton.addValidator(emailValidator);
        // Sets the button's state now, so a stored invalid or empty email leaves it disabled
        // before any typing.
        sendButton.refresh();

        super.showContent();
    }

    @Override
    public void onViewClicked(View view) {
        final int id = view.getId();
        if (id == R.id.kt_send) {
            // a verification email may be sent once every five minutes
            long currentTime = System.currentTimeMillis();
            // Time since the last successful send; a failed send never sets lastEmailSendTime, so
            // it does not start the wait.
            long sub = currentTime - AppConfig2.lastEmailSendTime;
            long space = 5 * 60 * 1000;
            if (sub < space) {
                // Remaining wait rounded up to whole minutes; for example sub = 90,000 leaves
                // 210,000 ms, which is 210 s after integer division, then 3.5 minutes, and ceil
                // gives 4.
                int min = (int) Math.ceil((space - sub) / 1000 / 60.0f);
                ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_send_email_limit),
                        new Object[]{min}));
                return;
            }
            View pageView = getRootView();
            EditText editTextView = (EditText) pageView.findViewById(R.id.kt_edit);
            String email = editTextView.getText().toString();
            User user = LoginManager.getLoginUser();
            // A changed address must be checked and bound to the account before an activation
            // email can be sent to it.
            boolean changed = !email.equals(user.email);

            final String finalEmail = email;

            // Last step of both paths; the timestamp is written only here on success, so the
            // five-minute limit counts from a confirmed send.
            KTNetRequestAdapter routine2 = new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object userData) {
                    if (success) {
                        AppConfig2.lastEmailSendTime = System.currentTimeMillis();
                        Context context = AppContext.getContext();
                        ToastUtil.showToast(context.getString(R.string.kt_verification_email));
                        AvatarHelper.refreshProfile(true);

                        performTransition(context, null, null);
                    } else {
                        PageUtils.showErrorToast(userData);
                    }
                }
            };
            // Runs after bindAccount succeeds and sends the activation email to the newly bound
            // address.
            KTNetRequestAdapter routine = new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object userData) {
                    if (success) {
                        int tag = AccountApi.sendActivationEmail(finalEmail, routine2);
                        addRequestTag(tag);
                    } else {
                        PageUtils.showErrorToast(userData);
                    }
                }
            };
            if (changed) {
                int tag = AccountApi.checkBindAccount(email, null, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
                                                     Object userData) {
                        if (success) {
                            // Code 1 means the address can be bound; a negative code means it is
                            // already registered; any other value, including 0, is shown as a
                            // failed update.
                            int code = ((JSONObject) result).optInt("result");
                            if (code == 1) {
                                int tag = AccountApi.bindAccount(finalEmail, null, null, null, routine);
                                addRequestTag(tag);
                            } else if (code < 0) {
                                ToastUtil.showToast(R.string.kt_email_already_registered);
                            } else {
                                ToastUtil.showToast(R.string.kt_update_failed);
                            }
                        } else {
                            PageUtils.showErrorToast(userData);
                        }
                    }
                });
                addRequestTag(tag);
            } else {
                int tag = AccountApi.sendActivationEmail(email, routine2);
                addRequestTag(tag);
            }
        }
    }

    public EmailVerifyPage(Context context, Intent intent, HashMap<String, Object> arguments) {
        super(context, intent, arguments);
    }
}
