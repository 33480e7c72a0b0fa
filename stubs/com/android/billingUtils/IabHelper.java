/*
 * Stand-in for the in-app billing helper (com.android.billingUtils) and the Play store behind it.
 * Billing is not rebuilt here: the store answers unpaid. It owns no purchase and a purchase flow
 * ends cancelled, unless a test's own call (IabHelper.addOwnedPurchase) sets a purchase.
 */
package com.android.billingUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** What the store holds as bought and not yet consumed. */
	private static final List<Purchase> sOwned = Collections.synchronizedList(new ArrayList<Purchase>());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores the context and key, while the real helper keeps them to bind to the store and to
	 * check purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** A test's own call: the store holds this purchase as bought. */
	public static void addOwnedPurchase(Purchase purchase) {
		sOwned.add(purchase);
	}

	public static List<Purchase> getOwnedPurchases() {
		return new ArrayList<Purchase>(sOwned);
	}

	/**
	 * Does nothing, while the real helper switches its debug log on or off.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(new ArrayList<String>(moreSkus), getOwnedPurchases());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		for (Purchase p : getOwnedPurchases()) {
			if (p.getSku().equals(sku)) {
				response = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
			}
		}
		// Answers at once and never with a purchase, while the real helper launches the store's
		// purchase screen and answers through handleActivityResult.
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku + " not made"), null);
	}

	/** The flow answers at once here, so no activity result belongs to it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void directConsume(Purchase purchase) {
		synchronized (sOwned) {
			for (Purchase p : sOwned) {
				if (p.getToken().equals(purchase.getToken())) {
					sOwned.remove(p);
					return;
				}
			}
		}
	}
}
