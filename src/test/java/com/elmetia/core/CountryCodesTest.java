/*
 * Looks up countries through CountryCodes by region and by calling code, and checks that the full
 * list comes sorted by name for the current locale.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elmetia.model.CountryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.Collator;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

	@Test
	public void countriesAreFoundByRegionAndByCallingCode() {
		Context context = RuntimeEnvironment.getApplication();
		// The region matches regardless of case: "cn" finds the entry stored as CN.
		CountryModel china = CountryCodes.findByRegion(context, "cn");
		assertEquals("CN", china.regionCode);
		assertEquals("86", china.callingCode);
		assertEquals("China", china.name);
		// A calling code matches with or without a leading plus: "+1" gives US and "44" gives GB.
		assertEquals("US", CountryCodes.findByCallingCode(context, "+1").regionCode);
		assertEquals("GB", CountryCodes.findByCallingCode(context, "44").regionCode);
		// Unknown codes yield null rather than throwing.
		assertNull(CountryCodes.findByRegion(context, "XX"));
		assertNull(CountryCodes.findByCallingCode(context, "999"));

		ArrayList<CountryModel> all = CountryCodes.loadAll(context);
		assertTrue(all.size() > 200);
		Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
		// Each neighbouring pair must not decrease under a Collator for the configuration's
		// locale, which is the order loadAll is expected to return.
		for (int i = 1; i < all.size(); i++) {
			assertTrue(collator.compare(all.get(i - 1).name, all.get(i).name) <= 0);
		}
	}
}
