/*
 * Robolectric tests of the purchase path from the game through VendingActivity and IabHelper. They
 * cover the purchase screen for an item, crediting a success to the native side, error alerts for
 * cancellation, a failed signature and no billing service, and unbinding when the game is
 * destroyed. Tests that need billing first register a resolvable service for Play's bind intent.
 */
package com.solberen.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.vending.billing.BillingServiceStandIn;
import com.solberen.tribedefense.MainActivity;
import com.solberen.tribedefense.ShadowJniFactory;
import com.solberen.vending.util.IabHelper;
import com.solberen.vending.util.IabResult;
import com.solberen.vending.util.Inventory;
import com.solberen.vending.util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class VendingTest {
	/**
	 * Purchase reads productId and orderId from this JSON; the order id is what the success test
	 * expects the game to receive.
	 */
	private static final String PURCHASE_JSON = "{\"productId\":\"tribedefense.diamond.1500\",\"orderId\":\"GPA.1234\"}";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so the unbinding test can destroy the same game that started the purchase.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void clearNativeCalls() {
		ShadowJniFactory.calls.clear();
	}

	/**
	 * Without this, queryIntentServices finds nothing and startSetup reports billing unavailable;
	 * the second call makes bindService connect to the given service object under that component
	 * name.
	 */
	private void registerBillingStandIn() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.android.vending";
		service.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn(app));
	}

	/** Opens VendingActivity from the game for item, as far as the purchase flow's start. */
	private VendingActivity buyFromGame(int item) throws InterruptedException {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The game's static hook starts VendingActivity, whose intent is then taken from the game
		// to build that Activity.
		MainActivity.openVendingActivity(item);
		ActivityController<VendingActivity> controller = Robolectric.buildActivity(VendingActivity.class,
				shadowOf(main.get()).getNextStartedActivity());
		VendingActivity vending = controller.get();
		// The service connects at start, then the inventory query answers from a worker thread.
		final IabHelper.QueryInventoryFinishedListener inventoryListener = vending.mGotInventoryListener;
		final CountDownLatch queried = new CountDownLatch(1);
		// The listener field is swapped before setup runs, so the latch counts down after
		// VendingActivity's own listener has handled the inventory.
		vending.mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				inventoryListener.onQueryInventoryFinished(result, inventory);
				queried.countDown();
			}
		};
		controller.setup();
		// The result is posted to the main looper from a worker thread, so the loop idles the
		// looper and sleeps, up to 500 rounds of 10 ms, until the latch opens.
		for (int i = 0; i < 500 && queried.getCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A further second of looper time lets work that follows the inventory answer run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return vending;
	}

	private static void assertErrorAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Every error path here must show this alert and leave the native side uncalled.
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("Error purchasing: "));
		assertTrue(ShadowJniFactory.calls.isEmpty());
	}

	@Test
	public void buyingOpensPlaysPurchaseScreenForTheItem() throws Exception {
		registerBillingStandIn();
		buyFromGame(SystemConst.PID_500);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(BillingServiceStandIn.ACTION_PURCHASE_SCREEN, screen.getAction());
		assertEquals("tribedefense.diamond.500", screen.getStringExtra("sku"));
	}

	@Test
	public void successfulPurchaseCreditsTheItemToTheGame() throws Exception {
		VendingActivity vending = Robolectric.buildActivity(VendingActivity.class).setup().get();
		// The listener is called directly, with no billing service, to check only how a success is
		// credited: item 1 and the order id from the JSON.
		vending.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"),
				new Purchase(PURCHASE_JSON, "signature"));
		assertEquals(Arrays.asList("nativeOnIapActionSuccess 1 GPA.1234"), ShadowJniFactory.calls);
	}

	@Test
	public void purchaseCanceledOnPlaysScreenShowsTheError() throws Exception {
		registerBillingStandIn();
		VendingActivity vending = buyFromGame(SystemConst.PID_1500);
		// The request code comes from the intent sender Robolectric recorded, so the result
		// matches what IabHelper stored.
		int requestCode = shadowOf(vending).getLastIntentSenderRequest().requestCode;
		shadowOf(vending).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent());
		assertErrorAlert();
	}

	@Test
	public void purchaseWhoseSignatureFailsShowsTheError() throws Exception {
		registerBillingStandIn();
		VendingActivity vending = buyFromGame(SystemConst.PID_1500);
		int requestCode = shadowOf(vending).getLastIntentSenderRequest().requestCode;
		// Response 0 and purchase data are present, but the signature does not verify against the
		// app's key, so handleActivityResult reports a verification failure.
		shadowOf(vending).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", PURCHASE_JSON).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl"));
		assertErrorAlert();
	}

	@Test
	public void noBillingServiceShowsTheErrorWhoseOkClosesTheActivity() throws Exception {
		// No billing service is registered, so setup fails at once, and the alert's neutral button
		// finishes VendingActivity.
		VendingActivity vending = buyFromGame(SystemConst.PID_500);
		assertErrorAlert();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(vending.isFinishing());
	}

	@Test
	public void destroyingTheGameUnbindsTheBillingService() throws Exception {
		registerBillingStandIn();
		buyFromGame(SystemConst.PID_500);
		main.destroy();
		// Exactly one connection, the helper's, was unbound when the game was destroyed.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}

