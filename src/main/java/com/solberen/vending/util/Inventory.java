package com.solberen.vending.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that an inventory query found, each with a verified signature, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		// Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
		mPurchaseMap.put(p.getSku(), p);
	}
}
