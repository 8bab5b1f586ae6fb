/*
 * Runs one in-app purchase and then closes. onCreate shows a loading layout and takes the billing
 * helper held by the application; if none exists yet, it creates one, starts its setup and stores
 * it there. One second later it turns the integer id from the "buyItem" extra into a store product
 * id and launches the purchase flow. The result comes back through onActivityResult into the
 * helper, which calls the purchase listener. That listener either shows an error alert or maps the
 * product id back to its integer id and reports it, with the order id, to native code.
 */
package com.solberen.vending;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.solberen.tribedefense.BaseApplication;
import com.solberen.tribedefense.JniFactory;
import com.solberen.tribedefense.R;
import com.solberen.vending.util.IabHelper;
import com.solberen.vending.util.IabResult;
import com.solberen.vending.util.Inventory;
import com.solberen.vending.util.Purchase;

public class VendingActivity extends Activity
{
	// Debug tag, for logging
	private static final String TAG = "VendingActivity";


	// The helper object
	private IabHelper mHelper;

	/**
	 * handleActivityResult recognises the purchase result by this same code.
	 */
	private static final int RC_REQUEST = 10001; // arbitrary code, for
	// onActivityResult
	
	protected void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		// Keeping the helper on the application lets later instances of this activity reuse it.
		// The setup listener is attached only when the helper is first created.
		mHelper = ((BaseApplication) getApplication()).getIabHelper();
		
		if( mHelper  == null )
		{
			 mHelper = new IabHelper(this, SystemConst.BASE64_ENCODED_PUBLICKEY);
			 mHelper.enableDebugLogging(true);
			 mHelper.startSetup(mSetupFinishedListener);
			 
			 ((BaseApplication) getApplication()).setIabHelper(mHelper);
			 
		}
		

		// A missing extra falls back to 1, which is PID_1500.
		buyItem = getIntent().getIntExtra("buyItem", 1);
		
		// Start the purchase flow after a short delay
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Handler() binds to the looper of the thread running onCreate, so this call runs
				// on that thread after 1000 ms.
				buyProductByItem( buyItem);
			}
		}, 1000);
		
	}



	/**
	 * The case order does not matter, since each case ends in a break. Ids outside 0 to 5 reach
	 * default and launch no purchase.
	 */
	public void buyProductByItem( int item_id )
	{
		switch( item_id )
		{
		case SystemConst.PID_500:
		{
			mHelper.launchPurchaseFlow(this, SystemConst.SKU_GAMECOIN_500, RC_REQUEST,
					mPurchaseFinishedListener);
		}
		break;
		
		case SystemConst.PID_1500:
		{
			mHelper.launchPurchaseFlow(this, SystemConst.SKU_GAMECOIN_1500, RC_REQUEST,
					mPurchaseFinishedListener);
		}
		break;
		
		case SystemConst.PID_3500:
		{
			mHelper.launchPurchaseFlow(this, SystemConst.SKU_GAMECOIN_3500, RC_REQUEST,
					mPurchaseFinishedListener);
		}
		break;
		case SystemConst.PID_5000:
		{
			mHelper.launchPurchaseFlow(this, SystemConst.SKU_GAMECOIN_5000, RC_REQUEST,
					mPurchaseFinishedListener);
		}
		break;
		
		case SystemConst.PID_30000:
		{
			mHelper.launchPurchaseFlow(this, SystemConst.SKU_GAMEPROP_30000, RC_REQUEST,
					mPurchaseFinishedListener);
		}
		break;
		case SystemConst.PID_10000:
		{
			mHelper.launchPurchaseFlow(this, SystemConst.SKU_GAMEPROP_10000, RC_REQUEST,
					mPurchaseFinishedListener);
		}
		break;
		
		default:
			break;
		}
		
	}

	// Listener that's called when IAB setup finishes; it then queries the inventory
	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
	{
		public void onIabSetupFinished(final IabResult result)
		{
			// The inventory query is started whatever the setup result was.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
		{

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(final Purchase purchase, final IabResult result)
		{
			

		}
	};

	/**
	 * Holds the extra so the delayed Runnable can read it after onCreate returns.
	 */
	private int buyItem;

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{

		@Override
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Clears the helper's in-progress async flag so that a later launch or query on this
			// shared helper is not refused.
			mHelper.flagEndAsync();

			if (result.isFailure())
			{
				alert("Error purchasing: " + result);
			} else
			{
				//交易成功.
				if( purchase.getSku().equals(SystemConst.SKU_GAMECOIN_500))
				{
					//PID_500
					com.solberen.tribedefense.JniFactory.nativeOnIapActionSuccess(SystemConst.PID_500, purchase.getOrderId());
				}
				else if(  purchase.getSku().equals(SystemConst.SKU_GAMECOIN_1500  ))
				{
					com.solberen.tribedefense.JniFactory.nativeOnIapActionSuccess(SystemConst.PID_1500, purchase.getOrderId());
				}
				else if( purchase.getSku().equals( SystemConst.SKU_GAMECOIN_3500 ) )
				{
					com.solberen.tribedefense.JniFactory.nativeOnIapActionSuccess(SystemConst.PID_3500, purchase.getOrderId());
				}
				else if( purchase.getSku().equals( SystemConst.SKU_GAMECOIN_5000 ))
				{
					com.solberen.tribedefense.JniFactory.nativeOnIapActionSuccess(SystemConst.PID_5000, purchase.getOrderId());
				}
				else if( purchase.getSku().equals(  SystemConst.SKU_GAMEPROP_10000 ) )
				{
					com.solberen.tribedefense.JniFactory.nativeOnIapActionSuccess(SystemConst.PID_10000, purchase.getOrderId());
				}
				else if( purchase.getSku().equals(SystemConst.SKU_GAMEPROP_30000 ))
				{
					com.solberen.tribedefense.JniFactory.nativeOnIapActionSuccess(SystemConst.PID_30000, purchase.getOrderId());
				}
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		
		// This runs whether or not the helper handled the result, so the activity closes as soon
		// as any result comes back.
		finish();
	}

	void alert(final String message)
	{
		// The dialog's only button also finishes the activity.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				finish();
			}

		});
		
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

}
