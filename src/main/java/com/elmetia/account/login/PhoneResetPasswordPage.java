/*
 * Resets a password with an SMS code for a phone number handed in as "code-number". The
 * constructor points AccountBasePage at this layout's fields and sets verifyCodeType to 2. Each
 * click first splits the stored number into the base page's local number and country, then lets
 * the base handle the click. The next button sends the new password and code to
 * AccountApi.resetPasswordBySms, and on success the existing UsernameLoginPage is shown again. The
 * number field displays a masked form of the number.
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
import com.elmetia.core.page.PageBuilder.PageParams;
import com.elmetia.core.page.PageUtils;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;

import java.util.HashMap;

public class PhoneResetPasswordPage extends AccountBasePage {
	/**
	 * Full number from the "phoneNumber" extra, kept apart from the base page's phoneNumber, which
	 * gets only the local part.
	 */
	public String phoneNumber;

	public PhoneResetPasswordPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		verifyCodeButtonId = R.id.lanvotec_phone_retrievepwd_get_verifycode;
		verifyCodeFieldId = R.id.lanvotec_phone_retrievepwd_verifycode;
		submitButtonId = R.id.lanvotec_phone_retrievepwd_next;
		phoneNumberFieldId = R.id.lanvotec_phone_retrievepwd_phonenumber;
		passwordFieldId = R.id.lanvotec_phone_retrievepwd_password;
		verifyCodeType = 2;
		if (extras != null) {
			phoneNumber = (String) extras.get("phoneNumber");
		}
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.lanvotec_domestic_retrievepwd_with_phone;
		pageOptions.name = "reset_password_phone";
		pageOptions.clickableIds = new int[] {R.id.lanvotec_phone_retrievepwd_next, R.id.lanvotec_phone_retrievepwd_countrycode, R.id.lanvotec_phone_retrievepwd_get_verifycode};
	}

	@Override
	public void onViewClicked(View v) {
		int id = v.getId();
		// Drop the "code-" prefix, keeping only the local number
		if (!TextUtils.isEmpty(phoneNumber)) {
			int index = phoneNumber.indexOf("-");
			// The dash must have at least one character before it. For example, "1-5551234567"
			// gives the local number "5551234567" and a country lookup by "1". Without such a dash
			// the whole string is used and the base page's country stays as it was.
			if (index > 0) {
				super.phoneNumber = phoneNumber.substring(index + 1);
				// the code goes to the account's number with its own country code
				selectedCountry = CountryCodes.findByCallingCode(getAppContext(), phoneNumber.substring(0, index));
			} else {
				super.phoneNumber = phoneNumber;
			}
		}
		// The split happens before the base page handles the click, so the base's handling of this
		// same click already sees the local number and country.
		super.onViewClicked(v);
		if (id == R.id.lanvotec_phone_retrievepwd_next) {
			String password = ((TextView) getRootView().findViewById(passwordFieldId)).getText().toString();
			String code = ((TextView) getRootView().findViewById(verifyCodeFieldId)).getText().toString();
			// Nothing is sent unless DateUtils.checkPassword accepts the password; the code is
			// sent as typed.
			if (DateUtils.checkPassword(getAppContext(), password)) {
				int req = AccountApi.resetPasswordBySms(this.selectedCountry.callingCode, super.phoneNumber, password, code, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object successObj, Object failObj) {
						if (isSuccess) {
							// Returns to the username login page already held by the container
							// rather than creating a new one.
							getContainer().showExistingPage(getAppContext(), UsernameLoginPage.class, null, null);
							ToastUtil.showToast(getAppContext().getResources().getString(R.string.kt_update_success));
						} else {
							PageUtils.showErrorToast(failObj);
						}
					}
				});
				addRequestTag(req);
			}
		}
	}

	// Formats "code-number" as "code number", optionally masking four middle digits
	public String maskPhoneNumber(String phoneNumber, boolean isHidden) {
		// Worked example: "1-5551234567" splits into "1" and "5551234567"; index is (10 - 4) / 2 =
		// 3, so characters 3 to 6 become "****" and the result is "1 555****567". Without a dash
		// the number is returned alone.
		String mPhoneSeparate = null, mPhoneNumber = phoneNumber;
		int index = mPhoneNumber.indexOf("-");
		if (index > 0) {
			mPhoneSeparate = phoneNumber.substring(0, index);
			mPhoneNumber = phoneNumber.substring(index + 1);
		}
		index = (mPhoneNumber.length() - 4) / 2;
		if (isHidden) {
			StringBuilder str = new StringBuilder(mPhoneNumber);
			str.replace(index, index + 4, "****");
			if (TextUtils.isEmpty(mPhoneSeparate)) {
				mPhoneNumber = str.toString();
			} else {
				mPhoneNumber = mPhoneSeparate + " " + str.toString();
			}
		} else {
			if (!TextUtils.isEmpty(mPhoneSeparate)) {
				mPhoneNumber = mPhoneSeparate + " " + mPhoneNumber;
			}
		}
		return mPhoneNumber;
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		TextView textView = (TextView) view.findViewById(R.id.lanvotec_phone_retrievepwd_phonenumber);
		// The field is filled only when the layout has it and a number was passed in.
		if (textView != null && !TextUtils.isEmpty(this.phoneNumber)) {
			String mPhoneNumber = maskPhoneNumber(phoneNumber, true);
			textView.setText(mPhoneNumber);
		}
		showContent();
	}

	@Override
	public View createTitleBar(Context context) {
		PageParams params = new PageParams();
		params.showBack = true;
		params.title = context.getString(R.string.kt_reset_password);
		return PageBuilder.createTitleBar(context, this, params);
	}
}
