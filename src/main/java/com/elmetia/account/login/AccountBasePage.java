/*
 * Shared base for the phone-number account pages. A subclass sets the view ids and verifyCodeType
 * in its constructor, and onViewCreated wraps each non-zero id in TextFieldValidator or
 * ViewEnabler objects, so the submit and verification-code buttons enable only while their fields
 * pass their rules. The page also picks a default country from the device locale, and
 * onViewClicked handles the country picker and the SMS-code request. It listens to the
 * CountdownTimer from ToastUtil.getRequestLimiter(), so the code button stays disabled and shows
 * the seconds left while the countdown runs. onDestroy detaches that listener and disposes the
 * button enablers.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.CountryModel;
import com.elmetia.account.api.AccountApi;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NumericRule;
import com.elmetia.validation.RuleFactory;
import com.elmetia.validation.TextFieldValidator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.validation.Validator;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopupWindow;

import java.util.HashMap;
import java.util.Locale;

public abstract class AccountBasePage extends BasePage implements CountdownTimer.CountdownListener {
    public TextFieldValidator passwordField;
    public TextFieldValidator phoneNumberField;
    public TextFieldValidator verifyCodeField;

    public ViewEnabler submitButton;
    public ViewEnabler verifyCodeButton;

    /**
     * Ids of views in the page layout; 0 means the page has no such view, and onViewCreated skips
     * the matching setup. Subclasses must set them before onViewCreated runs, which is why they do
     * so in their constructors.
     */
    public int passwordFieldId;
    public int phoneNumberFieldId;
    public int verifyCodeFieldId;
    public int submitButtonId;
    public int verifyCodeButtonId;
    public int countryCodeViewId;

    /**
     * Passed unchanged to AccountApi.sendSmsVerifyCode; each subclass sets its own value.
     */
    public int verifyCodeType;

    public CountryModel selectedCountry;
    /**
     * Phone number sent with the SMS request. The base class never reads it from the view, so a
     * subclass has to copy the field's text here before calling super.onViewClicked for the code
     * button.
     */
    public String phoneNumber;

    public Validator verifyCodeButtonEnabler;

    /**
     * Created on the first switch to region CN, then added or removed as the selected country
     * changes, so removeRule looks for this same rule instance.
     */
    public Validator.Rule phoneLengthFilter;

    public AccountBasePage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }


    @Override
    public void onViewCreated(final Context context, final View contentView) {
        super.onViewCreated(context, contentView);

        // submitButtonId has to be non-zero whenever any field id is set, because the field blocks
        // below and the final refresh use submitButton without a null check.
        if (this.submitButtonId != 0) {
            this.submitButton = new ViewEnabler(contentView.findViewById(this.submitButtonId));

        }

        if (this.verifyCodeButtonId != 0) {
            this.verifyCodeButton = new ViewEnabler(contentView.findViewById(this.verifyCodeButtonId));
            // The timer comes from a static accessor rather than from this page. This page
            // registers as its listener, so onStart, onTick and onFinish below drive the button
            // state and label.
            final CountdownTimer timer = ToastUtil.getRequestLimiter();
            timer.setListener(this);
            // the verification code button stays disabled while the countdown runs
            this.verifyCodeButtonEnabler = new Validator() {
                @Override
                public boolean isValid() {
                    return !timer.isRunning();
                }
            };

            this.verifyCodeButton.addValidator(this.verifyCodeButtonEnabler);
        }

        // The phone validator requires non-empty text plus NumericRule(2) and gates both buttons,
        // so a code cannot be requested for an empty number.
        if (this.phoneNumberFieldId != 0) {
            View phoneField = contentView.findViewById(this.phoneNumberFieldId);
            // Only an EditText gets a validator; otherwise phoneNumberField stays null.
            if (phoneField instanceof EditText) {
                this.phoneNumberField = new TextFieldValidator((TextView) contentView.findViewById(this.phoneNumberFieldId));
                this.phoneNumberField.addRule(RuleFactory.notEmpty());
                this.phoneNumberField.addRule(new NumericRule(2));

                this.submitButton.addValidator(this.phoneNumberField);
                if (this.verifyCodeButton != null)
                    this.verifyCodeButton.addValidator(this.phoneNumberField);
            }
        }


        if (this.passwordFieldId != 0) {
            TextView pwdFieldView = (TextView) contentView.findViewById(this.passwordFieldId);
            // The password field is made visible here whatever its state in the layout, and
            // PageUtils.applyDefaultFilter supplies its rules.
            pwdFieldView.setVisibility(View.VISIBLE);
            this.passwordField = new TextFieldValidator(pwdFieldView);

            PageUtils.applyDefaultFilter(this.passwordField);

            this.submitButton.addValidator(this.passwordField);
            if (this.verifyCodeButton != null)
                this.verifyCodeButton.addValidator(this.passwordField);
        }

        // The verification-code field gates only the submit button; the code button depends on the
        // phone and password fields and the countdown alone.
        if (this.verifyCodeFieldId != 0) {
            this.verifyCodeField = new TextFieldValidator((TextView) contentView.findViewById(this.verifyCodeFieldId));
            this.verifyCodeField.addRule(RuleFactory.notEmpty());
            this.verifyCodeField.addRule(new NumericRule(2));
            this.submitButton.addValidator(this.verifyCodeField);
        }

        // The default country comes from the device locale's region code, looked up with
        // CountryCodes.findByRegion. A subclass may replace it after super.onViewCreated returns.
        String regionCode = Locale.getDefault().getCountry();
        if (regionCode != null) {
            this.selectedCountry = CountryCodes.findByRegion(context, regionCode);
        }

        if (this.countryCodeViewId != 0) {
            this.updateCountryCode();
        }

        // Refreshing last makes each enabler evaluate its validators once against the initial
        // field contents, so the buttons start in the matching state before any text changes.
        if (this.verifyCodeButton != null)
            this.verifyCodeButton.refresh();
        this.submitButton.refresh();
    }

    /**
     * Shows the country as region code, "+" and calling code (region "CN" with calling code "86"
     * gives "CN+86"). It switches the phone length rule on only for CN, then empties the phone,
     * password and code fields. Because of that clearing, a caller that pre-fills a field must
     * call this first and set the text afterwards. Does nothing while selectedCountry is null, and
     * needs phoneNumberField to exist.
     */
    public void updateCountryCode() {
        if (this.selectedCountry != null) {
            TextView ccView = (TextView) this.getRootView().findViewById(this.countryCodeViewId);
            ccView.setText(this.selectedCountry.regionCode + "+" + this.selectedCountry.callingCode);

            if ("CN".equalsIgnoreCase(this.selectedCountry.regionCode)) {
                if (this.phoneLengthFilter == null) {
                    this.phoneLengthFilter = new LengthRule(11);
                }
                this.phoneNumberField.addRule(this.phoneLengthFilter);
                // update() re-runs the rules at once, so the buttons reflect the added or removed
                // length rule.
                this.phoneNumberField.update();
            } else {
                this.phoneNumberField.removeRule(this.phoneLengthFilter);
                this.phoneNumberField.update();
            }
            if (this.phoneNumberFieldId != 0) {
                EditText phoneField = (EditText) this.getRootView().findViewById(this.phoneNumberFieldId);
                phoneField.setText("");
            }
            if (this.passwordFieldId != 0) {
                EditText pwdField = (EditText) this.getRootView().findViewById(this.passwordFieldId);
                pwdField.setText("");
            }
            if (this.verifyCodeFieldId != 0) {
                EditText verifyCodeField = (EditText) this.getRootView().findViewById(this.verifyCodeFieldId);
                verifyCodeField.setText("");
            }
        }
    }

    @Override
    public void onViewClicked(View v) {
        final View view = v;
        int vId = v.getId();
        // Does nothing while selectedCountry is null, and needs phoneNumber to have been set by
        // the subclass before it calls super.onViewClicked.
        if (vId == this.verifyCodeButtonId) {
            if (this.selectedCountry == null)
                return;
            String phoneCountryCode = this.selectedCountry.callingCode;

            CountdownTimer timer = ToastUtil.getRequestLimiter();
            // While the countdown runs the click is ignored. The button is disabled at once, so a
            // second tap cannot send another request before the reply arrives.
            if (!timer.isRunning()) {
                view.setEnabled(false);
                int request = AccountApi.sendSmsVerifyCode(phoneCountryCode, this.phoneNumber, this.verifyCodeType, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object data, Object errorInfo) {
                        // On success the countdown starts unless it is already running, and
                        // through onStart the button stays disabled. On failure the button is
                        // re-enabled directly so the user can retry.
                        if (succeeded) {
                            CountdownTimer timer = ToastUtil.getRequestLimiter();
                            if (!timer.isRunning())
                                timer.start();
                            ToastUtil.showToast(R.string.kt_verification_code_sent);
                        } else {
                            view.setEnabled(true);
                            PageUtils.showErrorToast(errorInfo);
                        }
                    }
                });
                // addRequestTag records the request id with the page.
                addRequestTag(request);
            }
        } else if (vId == this.countryCodeViewId) {
            Context context = this.getAppContext();
            DisplayUtil.hideKeyboard(this.getRootView());

            // The current country is looked up again by its region code and passed to the picker
            // as the current selection.
            CountryModel current = null;
            if (this.selectedCountry != null) {
                current = CountryCodes.findByRegion(this.getAppContext(), this.selectedCountry.regionCode);
            }

            PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
            params.anchor = v;
            params.callback = new MenuPopupWindow.MenuItemListener() {

                @Override
                public void onItemClick(MenuPopupWindow menu, MenuItem item) {
                    MenuItemImpl menuItem = (MenuItemImpl) item;
                    CountryModel selectedCountry = (CountryModel) menuItem.getTag();
                    // A choice is applied only when no country was set or its name differs, so
                    // picking the same country again does not clear the fields through
                    // updateCountryCode.
                    if (AccountBasePage.this.selectedCountry == null
                            || !AccountBasePage.this.selectedCountry.name.equals(selectedCountry.name)) {
                        AccountBasePage.this.selectedCountry = selectedCountry;
                        AccountBasePage.this.updateCountryCode();
                    }
                }

                @Override
                public void onCancel(MenuPopupWindow menu) {

                }
            };
            preparePopupParams(params);
            PageUtils.showCountryPicker(context, current, params);
        }
    }

    @Override
    public void onDestroy(Context context) {

        // Detaching the listener stops countdown callbacks from reaching this page's views; the
        // timer itself is not stopped here.
        ToastUtil.getRequestLimiter().setListener(null);
        // submitButton is disposed without a null check, so it must have been created in
        // onViewCreated.
        this.submitButton.dispose();

        if (this.verifyCodeButton != null)
            this.verifyCodeButton.dispose();
        super.onDestroy(context);
    }

    public ViewEnabler getSubmitButton() {
        return this.submitButton;

    }

    @Override
    public void onStart(CountdownTimer timer) {
        // Re-evaluates the enabler, which now sees isRunning() as true and so disables the
        // verification-code button.
        this.verifyCodeButtonEnabler.update();
    }

    @Override
    public void onTick(CountdownTimer timer, int timeLeft) {
        // The label is rebuilt on each tick from the kt_seconds_countdown format string and the
        // seconds left; for example, timeLeft 42 fills the format's placeholder with 42.
        TextView button = (TextView) this.getRootView().findViewById(this.verifyCodeButtonId);
        Context context = this.getAppContext();
        button.setText(ToastUtil.format(context.getString(R.string.kt_seconds_countdown), timeLeft));
    }

    @Override
    public void onFinish(CountdownTimer timer) {
        // With the timer stopped, update() lets the button enable again if the phone and password
        // rules also pass, and the label returns to the normal request-code text.
        this.verifyCodeButtonEnabler.update();
        TextView button = (TextView) this.getRootView().findViewById(this.verifyCodeButtonId);
        Context context = this.getAppContext();
        button.setText(context.getString(R.string.kt_get_verification_code));
    }
}
