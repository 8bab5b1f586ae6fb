package com.solberen.vending.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: the purchase JSON, whose signature IabHelper has checked.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSku;
	private final String mOrderId;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		// Kept unparsed for toString.
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString does not throw on a missing field, so only JSON that fails to parse throws
		// here.
		mSku = o.optString("productId");
		mOrderId = o.optString("orderId");
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
