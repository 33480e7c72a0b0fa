/*
 * Lets the logged-in user bind an email address by choosing a password for it. The email comes
 * from the model parameters and is shown as the page title. A validator on the password field
 * controls whether the confirm button is enabled. A click checks the password locally before
 * calling AccountApi.bindAccount. When the server answers with result 1, the cached user is
 * updated and saved, and a success page is presented with the same parameters.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;

import java.util.HashMap;

import org.json.JSONObject;

//绑定邮箱时设置密码的页面
public class BindEmailPasswordPage extends BasePage {

    /**
     * The email being bound, read from the "email" entry of the model parameters; it is also
     * written to the cached user after a successful bind.
     */
    public String   email;
    public EditText   passwordEdit;
    public TextView   titleView;
    public TextView   confirmButton;

    /**
     * The model parameters are kept so they can be handed unchanged to BindEmailSuccessController.
     */
    public HashMap<String, Object> params;
    /**
     * modelParams must not be null because the email is read from it at once; a missing "email"
     * entry leaves email null.
     */
    public BindEmailPasswordPage(Context context, Intent params, HashMap<String, Object> modelParams) {
        super(context, params, modelParams);
        email = (String) modelParams.get("email");
        this.params = modelParams;
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.kt_user_set_email_pwd_layout;
        options.name = "bind_email_reset_password";
    }

    @Override
    public void onViewCreated(Context context, View view) {
        // bindViews must run first, because fillEmail, setupConfirmButton and initTextWatcher all
        // dereference the view fields it assigns.
        super.onViewCreated(context, view);
        bindViews(view);
        fillEmail();
        setupConfirmButton();
        initTextWatcher();
        showContent();
    }

    public void setupConfirmButton() {
        confirmButton.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View view) {
                final String password = passwordEdit.getText().toString();
                // Nothing is sent unless validatePassword passes; on rejection it shows its own
                // toast explaining the rule.
                if (validatePassword(password)) {
                    // Only the email and password are passed; the other two arguments are null.
                    int requestToken = AccountApi.bindAccount(email, null, password, null, new KTNetRequestAdapter() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                            if(success){
                                JSONObject json = (JSONObject)successObj;
                                // Only result 1 counts as bound. The cached user gets the new
                                // email and its password field set to 1, and is saved before the
                                // success page is presented.
                                if ( json.optInt("result")== 1) {
                                    final User u = LoginManager.getLoginUser();
                                    u.email = email;
                                    u.password = 1;
                                    LoginManager.saveCurrentUser(getAppContext());
                                    BindEmailSuccessController emailController = new BindEmailSuccessController(getAppContext(), null, params);
                                    presentPage(emailController);
                                }else{
                                    PageUtils.showErrorToast(failureObj);
                                }
                            }else {
                                // On a failed request, a toast appears only when failureObj is a
                                // KTError; other failures show nothing.
                                if (failureObj instanceof KTError) {
                                    PageUtils.showErrorToast(failureObj);
                                }
                            }
                        }
                    });
                    addRequestTag(requestToken);
                }
            }
        });
    }

    /**
     * Returns true only for a password of letters and digits whose length is from 6 to 18
     * inclusive. For example, "abc12" (length 5) gets the length toast, "abc_1234" gets the
     * character toast, and "abc1234" passes.
     */
    public boolean validatePassword(final String password) {
        boolean ret = false;
        Context c = getAppContext();
        // An empty password, when the field is absent or hidden, gets the same 6 to 18 message as
        // a password of the wrong length.
        if ((passwordEdit == null || passwordEdit.getVisibility() == View.GONE) && TextUtils.isEmpty(password)) {
            ToastUtil.showToast(ToastUtil.format(c.getString(R.string.kt_rule_password), new Object[]{6, 18}));
        } else if(DateUtils.getLength(password) > 18 || DateUtils.getLength(password) < 6) {
            ToastUtil.showToast(ToastUtil.format(c.getString(R.string.kt_rule_password), new Object[]{6, 18}));
        } else if (!password.matches("^[a-zA-Z0-9]+$")) {
            ToastUtil.showToast(R.string.kt_rule_password_character);
        } else {
            ret = true;
        }
        return ret;
    }

    public void fillEmail() {
        titleView.setText(email);
    }

    public void bindViews(View contentView) {
        passwordEdit = (EditText) contentView.findViewById(R.id.lanvotec_user_change_edit_two);
        confirmButton = (TextView) contentView.findViewById(R.id.lanvotec_confrim);
        titleView = (TextView) contentView.findViewById(R.id.lanvotec_title_describe);
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = true;
        params.title = context.getString(R.string.kt_bind_email);
        return PageBuilder.createTitleBar(context, this, params);
    }

    public void initTextWatcher() {
        // The confirm button's enabled state follows the validator on the password field; refresh
        // applies that state once for the text already in the field.
        ViewEnabler viewEnabler = new ViewEnabler(confirmButton);
        TextFieldValidator validator2 = new TextFieldValidator(passwordEdit);
        PageUtils.applyDefaultFilter(validator2);
        viewEnabler.addValidator(validator2);
        viewEnabler.refresh();
    }
}
