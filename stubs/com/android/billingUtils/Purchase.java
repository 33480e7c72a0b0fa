/*
 * Stand-in for the in-app billing helper (com.android.billingUtils) and the Play store behind it.
 * Billing is not rebuilt here: the store answers unpaid. It owns no purchase and a purchase flow
 * ends cancelled, unless a test's own call (IabHelper.addOwnedPurchase) sets a purchase.
 */
package com.android.billingUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.sku = o.getString("productId");
		// Prefers "purchaseToken" over "token", the reverse of the helper's own Purchase, and
		// parses no other field such as orderId.
		this.token = o.optString("purchaseToken", o.optString("token"));
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
