/*
 * Decides the device's region from the SIM country, falling back to the default locale, and
 * derives the account type from that region. The region is worked out again on every call; nothing
 * is cached.
 */
package com.elmetia.core;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Where the device is, and so which accounts the SDK offers: in mainland China (region 0)
 * accounts are bound to phone numbers and the "China" plugins are used, elsewhere (region 1)
 * accounts are bound to emails.
 */
public class DeviceInfo {

	/**
	 * 0 when the SIM card, or without one the device's locale, is of mainland China; 1 otherwise.
	 */
	public static int getRegion() {
		String country = null;
		Context context = AppContext.getContext();
		if (context != null) {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {
				country = telephony.getSimCountryIso();
			}
		}
		// The country is empty when there is no context, no telephony service or no SIM country,
		// so the default locale's country decides instead.
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		return "CN".equalsIgnoreCase(country) ? 0 : 1;
	}

	/**
	 * The account kind of the region: 0 phone accounts, 1 email accounts.
	 */
	public static int getAccountType() {
		// The region number doubles as the account type: 0 for phone accounts, 1 for email
		// accounts.
		return getRegion();
	}

	public static boolean isEmailAccount() {
		return getAccountType() != 0;
	}
}
