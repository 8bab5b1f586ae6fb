/*
 * startSetup binds the billing service and sets mSetupDone when in-app billing v3 is supported;
 * only after that do queryInventoryAsync and launchPurchaseFlow run. mAsyncInProgress allows one
 * of these operations at a time. Inventory queries clear it on their worker thread, while purchase
 * flows clear it in handleActivityResult (which the Activity must forward its results to) or on an
 * early failure. Purchases from Play pass verifyPurchase before a Purchase reaches a listener, and
 * dispose unbinds and clears the state.
 */
package com.solberen.vending.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The game's helper around Google Play's in-app billing service, version 3: it binds the
 * service, queries the purchases owned, starts the purchase screen and checks the signature of
 * what comes back against the application's public key.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * These are Play's response codes as the helper compares them; only 0 counts as success in
	 * IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own failures
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_NOT_READY = -1009;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Both flags are volatile because the inventory worker thread clears mAsyncInProgress while
	 * the main thread checks them.
	 */
	private volatile boolean mSetupDone = false;
	private volatile boolean mAsyncInProgress = false;
	/**
	 * Set on connection and cleared on disconnect or dispose; the methods that use it run only
	 * once mSetupDone is set, which needs a connection.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Remembered by launchPurchaseFlow so handleActivityResult can tell its own result from
	 * others; mPurchaseListener is non-null only while a purchase is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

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

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds Play's billing service; the listener hears whether in-app billing v3 is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If no service resolves, the listener hears BILLING_UNAVAILABLE (3) at once, on the
		// caller's thread, and mSetupDone stays false.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				// The listener hears the outcome from this callback, so setup finishes
				// asynchronously after bindService returns.
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						// Only a response of 0 marks setup done; any other code is passed on, and
						// later operations report IABHELPER_NOT_READY.
						mSetupDone = true;
						result = new IabResult(response, "Setup successful.");
					} else {
						result = new IabResult(response, "Error checking for billing v3 support.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds the billing service.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// A purchase still pending then has nobody to report to, and handleActivityResult returns
		// false for it.
		mPurchaseListener = null;
	}

	/**
	 * Reads the purchases owned on a worker thread; the listener runs on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Checked before the flag is set: a call before setup, or a second call while one runs,
		// gets IABHELPER_NOT_READY (-1009) and no inventory.
		if (!mSetupDone || mAsyncInProgress) {
			listener.onQueryInventoryFinished(notReady("refresh inventory"), null);
			return;
		}
		mAsyncInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (Exception e) {
					// Any failure in the query, including purchase JSON that does not parse, is
					// reported as IABHELPER_REMOTE_EXCEPTION (-1001).
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				// The flag is cleared before posting, so the listener may itself start a purchase
				// flow.
				flagEndAsync();
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalResult.isFailure() ? null : inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) throws Exception {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = getResponseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory.");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are paired by index; a missing list or unequal lengths reject the whole
		// response as IABHELPER_BAD_RESPONSE (-1002).
		if (data == null || signatures == null || data.size() != signatures.size()) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response to getPurchases.");
		}
		for (int i = 0; i < data.size(); i++) {
			// A purchase whose signature fails is logged and left out while the result stays OK;
			// for example, three entries with one bad signature give an Inventory of two.
			if (verifyPurchase(data.get(i), signatures.get(i))) {
				inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification failed, not added: " + data.get(i));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
	}

	/**
	 * Starts Play's purchase screen for sku; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!mSetupDone || mAsyncInProgress) {
			listener.onIabPurchaseFinished(notReady("launch purchase flow"), null);
			return;
		}
		// From here the flag stays set until handleActivityResult, or one of the failure branches
		// below, clears it.
		mAsyncInProgress = true;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			// A non-zero code from Play ends the operation at once and is passed to the listener
			// unchanged.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are stored before the screen starts, because its answer reaches
			// onActivityResult only after this method has returned.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the purchase screen's answer to the purchase listener; false where requestCode is not
	 * the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A requestCode from another flow, or a result when no purchase is pending, is left to the
		// caller; the default mRequestCode of 0 cannot match on its own, because mPurchaseListener
		// is still null.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is taken and cleared first, so a repeated result for the same code returns
		// false and the listener hears at most once.
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// The checks run in this order, and the first that applies decides: cancellation, any
		// other non-OK result, Play's response code, missing data, then the signature. For
		// example, RESULT_OK with RESPONSE_CODE 0 and a signature that does not match the key
		// gives IABHELPER_VERIFICATION_FAILED (-1003).
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response."), null);
		} else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (purchaseData == null || dataSignature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
		} else if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			// Only here does a listener receive a Purchase; signed JSON that does not parse still
			// counts as a bad response.
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
						new Purchase(purchaseData, dataSignature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Ends the operation in progress, so that another may start.
	 */
	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/**
	 * The message tells the two cases apart, for example "Can't launch purchase flow: billing is
	 * not set up."
	 */
	private IabResult notReady(String operation) {
		return new IabResult(IABHELPER_NOT_READY, "Can't " + operation + ": "
				+ (mSetupDone ? "another operation is in progress." : "billing is not set up."));
	}

	// Play sends RESPONSE_CODE as an Integer or a Long; a missing one means OK.
	private static int getResponseCode(Bundle b) {
		// For example, a Long 7 gives 7, a String gives IABHELPER_BAD_RESPONSE, and a null Bundle
		// gives 0.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	// The signature is Play's SHA1withRSA over the purchase JSON, checked against the public key.
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded anew for each check; a malformed key, Base64 string or signature
			// throws and is reported as a failed check, never as a pass.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
