/*
 * Connects Google Play in-app billing to Lua through an IabHelper and two Lua callback handles.
 * setup() stores the public key, product IDs and callbacks, then init() creates the helper and
 * starts its asynchronous setup, which on success queries the inventory for those IDs. The
 * inventory listener sends each owned purchase to the paid callback, then the product JSON to the
 * load callback, and caches the inventory for the purchase listener's already-owned case.
 * purchase() and finishTransaction() use the helper, so setup() must come first.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.android.billingUtils.IabHelper;
import com.android.billingUtils.IabResult;
import com.android.billingUtils.Inventory;
import com.android.billingUtils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GPBilling {
	private static final String TAG = "GPBilling";
	/**
	 * All state is static and shared by every caller; init() replaces mHelper each time it runs.
	 */
	static String base64EncodedPublicKey;
	static String[] mProductIds;
	static IabHelper mHelper;
	/**
	 * Handles of Lua functions, passed back through
	 * Cocos2dxLuaJavaBridge.callLuaFunctionWithString.
	 */
	static int mLuaLoadCallback;
	static int mLuaPaidCallback;
	static Inventory mInventory = null;


	static boolean mIsSetup = false;

	public static void setup(String key, String productIds, int luaLoadCallback, int luaPaidCallback) {
		base64EncodedPublicKey = key;
		// Splits on ';', so "coins_100;coins_500" gives two IDs; Java's split drops trailing empty
		// entries.
		mProductIds = productIds.split(";");
		DebugUtil.LogDebug(TAG, "productIds: " + productIds);
		mLuaLoadCallback = luaLoadCallback;
		mLuaPaidCallback = luaPaidCallback;
		init();
	}

	/**
	 * Always returns true; the Play Services check runs only for its side effect.
	 */
	public static boolean canMakePurchase() {
		AppActivity.gameActivity.ensureEnablePlayServices();
		return true;
	}

	public static void purchase(String productId, float orderNo) {
		Log.d(TAG, "Launching purchase flow for " + productId);
		String payload = "";

		// orderNo is truncated to an int and passed as the purchase flow's request code, so 42.0
		// becomes 42.
		mHelper.launchPurchaseFlow(AppActivity.gameActivity, productId, (int)orderNo,
				mPurchaseFinishedListener, payload);
	}
	
	public static void finishTransaction(String purchaseData, String signature) {
        final String data = purchaseData;
        final String sig = signature;

        // Consumes on a background thread. The Purchase is rebuilt from the raw JSON and
        // signature, and if parsing fails the error is logged and directConsume is not called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Log.e(TAG, "finishTransaction");
                    Purchase purchase = new Purchase("inapp", data, sig);
                    mHelper.directConsume(purchase);
                } catch (org.json.JSONException e) {
                    DebugUtil.LogErr(TAG, "Failed to parse purchase data.");
                }
            }
        }).start();
    }

	/**
	 * Sends Lua one JSON object with purchaseData and signature; putOpt skips a null value, so
	 * that key is then absent.
	 */
	private static void notifyPurchase(String purchaseData, String signature) {
		try {
			JSONObject json = new JSONObject();
			json.putOpt("purchaseData", purchaseData);
			json.putOpt("signature", signature);
			Log.d(TAG, "notifyPurchase: " + json.toString());
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaPaidCallback, json.toString());
		} catch (JSONException e) {
			DebugUtil.LogErr(TAG, "construct json failed");
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) return;

			// On a failed query, neither Lua callback runs and mInventory keeps its previous
			// value.
			if(!result.isFailure()) {
				Log.d(TAG, "Query inventory was successful.");
				mInventory = inventory;

				// Report every owned purchase to Lua
				List<Purchase> purchaseList = inventory.getAllPurchases();
				// Owned purchases reach the paid callback before the load callback fires, so Lua
				// sees them first.
				for(int i = 0; i < purchaseList.size(); i++) {
					Purchase p = purchaseList.get(i);
					Log.d(TAG, "purchase sku: " + p.getSku());
					notifyPurchase(p.getOriginalJson(), p.getSignature());
				}

				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
				Log.d(TAG, "will call mLuaLoadCallback: " + mLuaLoadCallback + " productsJson: " + inventory.productsJsonString() );
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaLoadCallback, inventory.productsJsonString());
			}
			else {
				DebugUtil.LogDebug(TAG, "Failed to query inventory: " + result);
			}
		}
	};

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null) return;

			if (result.isFailure()) {
				DebugUtil.LogDebug(TAG, "purchase finished with error response: " + result.getResponse());
				// For ITEM_ALREADY_OWNED with a cached inventory, every purchase from the last
				// successful query is sent to Lua again; other errors are only logged.
				if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
						&& mInventory != null) {
					//process the owned purchase
					List<Purchase> purchaseList = mInventory.getAllPurchases();
					for(int i = 0; i < purchaseList.size(); i++) {
						Purchase p = purchaseList.get(i);
						Log.d(TAG, "purchase sku: " + p.getSku());
						notifyPurchase(p.getOriginalJson(), p.getSignature());
					}
				}
				DebugUtil.LogDebug(TAG, "Error purchasing: " + result);
				return;
			}

			Log.d(TAG, "Purchase successful.");
			// On success only this purchase goes to the paid callback; consuming it is left to
			// finishTransaction.
			notifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
		}
	};

	/**
	 * Only logs the consumption outcome and makes no Lua call.
	 */
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (mHelper == null) return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			else {
				DebugUtil.LogDebug(TAG, "Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	public static void init() {
		Log.d(TAG, "Creating IAB helper.");
		// Builds a new helper from the stored key, so setup() must have stored it first.
		mHelper = new IabHelper(AppActivity.gameActivity, base64EncodedPublicKey);

		// enable debug logging
		mHelper.enableDebugLogging(true);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// A failed setup stops here, with no inventory query and no Lua callback.
				if (!result.isSuccess()) {
					DebugUtil.LogDebug(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;


				Log.d(TAG, "Setup successful. Querying inventory.");
				// Copies the IDs into a mutable list; true also requests product details for them.
				ArrayList<String> moreSkus = new ArrayList<String>(
						Arrays.asList(mProductIds));
				mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
			}
		});
	}

}
