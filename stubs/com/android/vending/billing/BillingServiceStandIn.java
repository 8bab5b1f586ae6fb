/*
 * Stand-in for Google Play's billing service on a device, which can't be had here. It answers as
 * for a player who has paid for nothing: billing is supported, nothing is owned, and a purchase
 * opens Play's purchase screen, which never answers by itself: only a test's own call gives the
 * purchase flow its result. Tests register it with Robolectric's package manager and bind-service
 * shadows.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	private final Context context;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN).setPackage("com.android.vending").putExtra("sku", sku);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		// Any sku gets code 0 here, where Play answers 4 for an item it does not sell.
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}
}
