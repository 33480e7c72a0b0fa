/*
 * Builds CountryModel entries from the phone numbering data of PhoneNumberUtil. loadAll lists
 * every supported region sorted by its localized name, and the two finders turn one region code or
 * one calling code into a single entry. All three go through create(), which fills the region, the
 * calling code as a string and the name in the device's current locale. Names therefore follow the
 * device's language at the time of the call.
 */
package com.elmetia.core;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.model.CountryModel;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries of the phone number picker, from the phone numbering plan (libphonenumber): each
 * region's code, its name in the device's language and its calling code.
 */
public class CountryCodes {

	/**
	 * Every region that has phone numbers, sorted by name.
	 */
	public static ArrayList<CountryModel> loadAll(Context context) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		// The configuration locale both names the regions and orders them, so the sort order
		// matches the language shown.
		final Locale locale = context.getResources().getConfiguration().locale;
		ArrayList<CountryModel> countries = new ArrayList<CountryModel>();
		for (String region : util.getSupportedRegions()) {
			countries.add(create(region, util.getCountryCodeForRegion(region), locale));
		}
		// A Collator compares names by the locale's rules rather than by raw character codes, so
		// the order follows that language's alphabet.
		final Collator collator = Collator.getInstance(locale);
		Collections.sort(countries, new Comparator<CountryModel>() {
			@Override
			public int compare(CountryModel a, CountryModel b) {
				return collator.compare(a.name, b.name);
			}
		});
		return countries;
	}

	/**
	 * The country of an ISO region code (e.g. "CN", any case); null for a region without phone
	 * numbers.
	 */
	public static CountryModel findByRegion(Context context, String regionCode) {
		if (TextUtils.isEmpty(regionCode)) {
			return null;
		}
		// Upper-cased with Locale.US so that the device locale cannot change how letters map; e.g.
		// "cn" becomes "CN".
		String region = regionCode.toUpperCase(Locale.US);
		// getCountryCodeForRegion gives 0 for a region it does not know, which the next line turns
		// into null.
		int callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
		return callingCode == 0 ? null : create(region, callingCode, context.getResources().getConfiguration().locale);
	}

	/**
	 * The main country of a calling code ("86" or "+86"); null for an unknown code.
	 */
	public static CountryModel findByCallingCode(Context context, String callingCode) {
		int code;
		try {
			// A leading plus is dropped, so "+86" and "86" both parse to 86; a null argument is
			// not checked here, and any other text that is not a whole number returns null.
			code = Integer.parseInt(callingCode.startsWith("+") ? callingCode.substring(1) : callingCode);
		} catch (NumberFormatException e) {
			return null;
		}
		// For a calling code shared by several regions, the library gives its main region, so only
		// that one is returned.
		String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code);
		// Codes for non-geographic services and unknown codes ("ZZ") name no country, so both give
		// null.
		return PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) || "ZZ".equals(region) ? null
				: create(region, code, context.getResources().getConfiguration().locale);
	}

	private static CountryModel create(String region, int callingCode, Locale locale) {
		CountryModel country = new CountryModel();
		country.regionCode = region;
		country.callingCode = String.valueOf(callingCode);
		// A Locale with only a country part lets getDisplayCountry name the region in the language
		// of the given locale.
		country.name = new Locale("", region).getDisplayCountry(locale);
		return country;
	}
}
