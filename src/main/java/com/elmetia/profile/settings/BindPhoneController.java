/*
 * First step of binding a phone number to the logged-in account: the user picks a country and
 * types a number, and a tap on done asks AccountApi.checkBindAccount whether that number can be
 * bound. A negative result keeps the user here with the number shown masked. A result of 2 or 1
 * moves on to BindPhoneVerifyController or PhoneBindingPage, handing over the same params map with
 * phoneNumber and phoneRegionCode added. bindingType, read from the extras, picks only the heading
 * text and icon. If the page closes without moving on, "kt.phone.bind.failure" is posted.
 */
package com.elmetia.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.AccountBasePage;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.page.BasePage.PageOptions;
import com.elmetia.sdk.R;

import java.util.HashMap;

import org.json.JSONObject;

public class BindPhoneController extends AccountBasePage {

    /**
     * When extras are given this is that same map, not a copy, so the entries put here are also
     * seen by whoever holds it, and the whole map travels to the next page.
     */
    public HashMap<String, Object> params;
    public TextView titleDescribeView;
    public TextView maskedPhoneView;
    /**
     * Chooses the heading in onViewCreated: 2 and 3 have their own text and icon, and any other
     * value, including the default 1, gets the generic binding heading. An extras value under
     * "bindingType" must be an Integer or the cast throws.
     */
    public int bindingType = 1;
    /**
     * Set only when handing off to a next page, so onDestroy reports failure just when the user
     * leaves without getting past this step.
     */
    public boolean bindSuccess;

    public BindPhoneController(Context ctx, Intent intent, HashMap<String, Object> extras) {
        super(ctx, intent, extras);
        // These ids tell the inherited AccountBasePage code which views hold the country code, the
        // submit button and the number.
        countryCodeViewId = R.id.lanvotec_phonebinding_countrycode;
        submitButtonId = R.id.lanvotec_phonebinding_done;
        phoneNumberFieldId = R.id.lanvotec_phonebinding_number;
        if (extras == null) {
            params = new HashMap<String, Object>();
        } else {
            params = extras;
        }
        if (extras != null && extras.containsKey("bindingType")) {
            bindingType = (Integer) extras.get("bindingType");
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_bind_phone_input_phonenumber;
        options.name = "bind_phone";
        options.clickableIds = new int[] { R.id.lanvotec_phonebinding_done,
                R.id.lanvotec_phonebinding_countrycode };
    }

    @Override
    public void onViewClicked(View v) {
        super.onViewClicked(v);
        if (v.getId() == R.id.lanvotec_phonebinding_done) {
            // With no country picked there is no calling code to send, so the tap is silently
            // ignored.
            if (selectedCountry == null)
                return;
            final EditText numberView = (EditText) getRootView().findViewById(phoneNumberFieldId);
            phoneNumber = numberView.getText().toString();
            params.put("phoneNumber", phoneNumber);
            // The region is the calling code of the country chosen in the country-code field.
            params.put("phoneRegionCode", selectedCountry.callingCode);
            AccountApi.checkBindAccount(phoneNumber,
                    selectedCountry.callingCode, new KTNetRequestAdapter() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean isSucc, Object obj, Object error) {
                            if (isSucc) {
                                JSONObject object = (JSONObject) obj;
                                int result = object.optInt("result");
                                // negative: number already registered; 2 or 1: continue on the next page
                                if (result < 0) {
                                    maskedPhoneView.setVisibility(View.VISIBLE);
                                    int len = phoneNumber.length();
                                    StringBuilder builder = new StringBuilder();
                                    // Masks the four characters around the middle. For 11 digits
                                    // half is 5, so characters 0..2 stay, 3..6 become ****, and
                                    // 7..10 stay: 3+4+4 = 11 characters. At exactly 4 digits half
                                    // is 2 and the result is just ****. Shorter numbers are shown
                                    // unmasked.
                                    if (len >= 4) {
                                        int half = len >> 1;
                                        builder.append(phoneNumber.substring(0, half - 2));
                                        builder.append("****");
                                        builder.append(phoneNumber.substring(half + 2, len));
                                        maskedPhoneView.setText(builder.toString());
                                    } else {
                                        maskedPhoneView.setText(phoneNumber);
                                    }
                                    titleDescribeView.setText(R.string.kt_mobile_already_registered);
                                    // Clears the field so the rejected number has to be replaced
                                    // before another check.
                                    numberView.setText(null);
                                } else if (result == 2) {
                                    // Marked before presentPage so this page's onDestroy does not
                                    // report a failure, since the next page posts its own outcome.
                                    bindSuccess = true;
                                    presentPage(new BindPhoneVerifyController(getAppContext(), null, params));
                                } else if (result == 1) {
                                    bindSuccess = true;
                                    presentPage(new PhoneBindingPage(getAppContext(), null, params));
                                }
                            } else {
                                // On a network or server failure only a toast is shown; the field
                                // and params keep their values, so done can simply be tapped
                                // again.
                                PageUtils.showErrorToast(error);
                            }
                        }
                    });
        }
    }

    @Override
    public void onViewCreated(Context activity, View rootView) {
        super.onViewCreated(activity, rootView);
        titleDescribeView = (TextView) rootView.findViewById(R.id.kt_tv_title_describe);
        ImageView titleIconView = (ImageView) rootView.findViewById(R.id.kt_iv_title_describe);
        maskedPhoneView = (TextView) rootView.findViewById(R.id.kt_title_describe_phone);
        switch (bindingType) {
            case 2:
                titleDescribeView.setText(R.string.kt_verify_mobile);
                titleIconView.setBackgroundResource(R.drawable.kt_icon_reward);
                break;
            case 3:
                titleDescribeView.setText(R.string.kt_to_verify_number);
                titleIconView.setBackgroundResource(R.drawable.kt_icon_functionality);
                break;
            default:
                titleDescribeView.setText(R.string.kt_binding_number_to);
                titleIconView.setBackgroundResource(R.drawable.kt_icon_binding_phone_default);
                break;
        }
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
        // The failure notice goes out whenever the page closes without bindSuccess set, including
        // a back press right after a rejected number.
        if (!bindSuccess) {
            NotificationCenter.postNotification("kt.phone.bind.failure");
        }
    }
}
