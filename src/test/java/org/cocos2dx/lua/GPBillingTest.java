/*
 * Runs GPBilling.setup against this build's IabHelper, whose store owns nothing unless a test adds
 * a purchase, and checks what reaches Lua. Setup gets Lua function ids 1 and 2: the product list
 * arrives as "1:" and an owned purchase as "2:". The helper posts its answers to the main looper,
 * so the tests idle it after each step.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingUtils.IabHelper;
import com.android.billingUtils.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPBillingTest {
	private LuaCalls lua;

	@Before
	public void setUp() {
		Robolectric.buildActivity(AppActivity.class).setup();
		lua = new LuaCalls();
	}

	@After
	public void tearDown() {
		lua.stop();
		DeviceInfo.purge();
	}

	@Test
	public void productsLoadAndAPurchaseEndsUnpaid() throws Exception {
		// The product ids are split on ';', so "a;b" gives products a and b, listed in that order
		// under Lua function 1.
		GPBilling.setup("key", "a;b", 1, 2);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, lua.calls.size());
		assertEquals("1:[{\"productId\":\"a\",\"type\":\"inapp\"},{\"productId\":\"b\",\"type\":\"inapp\"}]", lua.calls.get(0));
		assertTrue(GPBilling.canMakePurchase());

		// For a product that is not owned, IabHelper here ends the purchase flow at once as
		// cancelled, so no second Lua call is expected.
		GPBilling.purchase("a", 7f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lua.calls.size());
	}

	@Test
	public void anOwnedPurchaseIsReportedAndConsumed() throws Exception {
		String data = "{\"productId\":\"a\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}";
		// Added before setup so that the inventory query returns it; the first Lua call is then
		// this purchase, sent to function 2.
		IabHelper.addOwnedPurchase(new Purchase("inapp", data, "sig"));

		GPBilling.setup("key", "a;b", 1, 2);
		shadowOf(Looper.getMainLooper()).idle();

		// substring(2) strips the prefix "2:", which works only because the function id has one
		// digit.
		JSONObject paid = new JSONObject(lua.calls.get(0).substring(2));
		assertTrue(lua.calls.get(0).startsWith("2:"));
		assertEquals(data, paid.getString("purchaseData"));
		assertEquals("sig", paid.getString("signature"));

		GPBilling.finishTransaction(paid.getString("purchaseData"), paid.getString("signature"));
		// The purchase is not yet consumed when finishTransaction returns, so the test polls up to
		// 100 × 20 ms until directConsume has removed the purchase with token t1.
		for (int i = 0; i < 100 && !IabHelper.getOwnedPurchases().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(IabHelper.getOwnedPurchases().isEmpty());
	}
}
