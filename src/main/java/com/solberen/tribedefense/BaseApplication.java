package com.solberen.tribedefense;

import android.app.Application;

import com.solberen.vending.util.IabHelper;

public class BaseApplication extends Application {

	// One purchase helper for the whole application: VendingActivity creates it on first use and
	// MainActivity disposes it.
	private IabHelper mIabHelper;

	public IabHelper getIabHelper() {
		// This is null until a helper has been stored.
		return mIabHelper;
	}

	public void setIabHelper(IabHelper helper) {
		mIabHelper = helper;
	}
}
