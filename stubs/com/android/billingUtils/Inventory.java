/*
 * Stand-in for the in-app billing helper (com.android.billingUtils) and the Play store behind it.
 * Billing is not rebuilt here: the store answers unpaid. It owns no purchase and a purchase flow
 * ends cancelled, unless a test's own call (IabHelper.addOwnedPurchase) sets a purchase.
 */
package com.android.billingUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<String> skus;
	private final List<Purchase> purchases;

	Inventory(List<String> skus, List<Purchase> purchases) {
		this.skus = skus;
		this.purchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	/** The details of the products asked for, as a JSON array of {"productId", "type"}. */
	public String productsJsonString() {
		JSONArray products = new JSONArray();
		try {
			for (String sku : skus) {
				products.put(new JSONObject().put("productId", sku).put("type", "inapp"));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return products.toString();
	}
}
