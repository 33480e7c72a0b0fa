/*
 * Stand-in for the in-app billing helper (com.android.billingUtils) and the Play store behind it.
 * Billing is not rebuilt here: the store answers unpaid. It owns no purchase and a purchase flow
 * ends cancelled, unless a test's own call (IabHelper.addOwnedPurchase) sets a purchase.
 */
package com.android.billingUtils;

public class IabResult {
	private final int response;
	private final String message;

	/**
	 * Keeps the message as given, without the description of the response code that the helper's
	 * own result appends.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
