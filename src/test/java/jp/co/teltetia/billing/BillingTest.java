package jp.co.teltetia.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import host.StoreBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();

	/** A store of the tests alone, where every purchase goes through. */
	static class PaidStore extends StoreBillingService {
		/**
		 * Each purchase answers RESULT_OK with one PURCHASED item, which ResponseHandler turns
		 * into a true flag under the item's id.
		 */
		@Override
		protected int purchase(Bundle request, Bundle answer) {
			Bundle bought = new Bundle();
			bought.putString("ITEM_ID", request.getString("ITEM_ID"));
			bought.putInt("PURCHASE_STATE", Consts.PurchaseState.PURCHASED.ordinal());
			answer.putParcelableArrayList("PURCHASES", new ArrayList<>(Arrays.asList(bought)));
			return RESULT_OK;
		}
	}

	/**
	 * The extras name item01 as the product and the app's own package; callType is the request
	 * type that each test varies.
	 */
	private ActivityController<Billing> billing(String callType) {
		Intent intent = new Intent().setClassName(app, Billing.class.getName())
				.putExtra("item_key", "item01").putExtra("package_name", pkg).putExtra("call_type", callType);
		ActivityController<Billing> controller = Robolectric.buildActivity(Billing.class, intent).create();
		// as on a device, an activity that finishes in onCreate is not started
		if (!controller.get().isFinishing()) {
			controller.start().resume().visible();
		}
		// Runs the posted callbacks so the store's answers reach Billing before the test reads
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static List<String> methods(StoreBillingService store) {
		List<String> methods = new ArrayList<>();
		for (Bundle request : store.requests) methods.add(request.getString("BILLING_REQUEST"));
		return methods;
	}

	@Test
	public void purchaseCancelledAtTheStoreClearsTheFlagAndCloses() {
		StoreBillingService store = new StoreBillingService().bindTo(app);
		ActivityController<Billing> controller = billing("inapp");
		// The expected order is two support checks, then the purchase, then a restore of
		// transactions.
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "CHECK_BILLING_SUPPORTED", "REQUEST_PURCHASE", "RESTORE_TRANSACTIONS"),
				methods(store));
		assertEquals("item01", store.requests.get(2).getString("ITEM_ID"));
		assertEquals("inapp", store.requests.get(2).getString("ITEM_TYPE"));
		// While the purchase is open, the in-app flag is expected to be set and the activity to be
		// still running.
		assertTrue(app.getSharedPreferences(pkg, Context.MODE_PRIVATE).getBoolean(ConstsCustom.CHECK_IN_APP_BILLING, false));
		assertFalse(controller.get().isFinishing());

		// back from the store's dialog
		controller.pause().resume();
		// The default of true makes this check fail unless the flag was written as false.
		assertFalse(app.getSharedPreferences(pkg, Context.MODE_PRIVATE).getBoolean(ConstsCustom.CHECK_IN_APP_BILLING, true));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void anItemBoughtBeforeIsNotSentAgain() {
		new PaidStore().bindTo(app);
		// PaidStore's answer passes through BillingService.answer and
		// ResponseHandler.purchaseResponse, which write the item01 flag.
		billing("inapp").pause().resume().destroy();
		assertTrue(app.getSharedPreferences(pkg, Context.MODE_PRIVATE).getBoolean("item01", false));

		StoreBillingService store = new StoreBillingService().bindTo(app);
		ActivityController<Billing> again = billing("inapp");
		// With the flag already set, Billing is expected to show the bought message, send nothing
		// to the new store and close.
		assertEquals(ConstsCustom.PURCHASED_MSG_EN, ShadowToast.getTextOfLatestToast());
		assertTrue(store.requests.isEmpty());
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void withoutAStoreTheCannotConnectDialogShows() {
		// bindService now fails, so send returns false, and Billing is expected to show the
		// cannot-connect dialog.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		billing("inapp");
		List<String> messages = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
		}
		assertTrue(messages.toString(), messages.contains(ConstsCustom.CANNOT_CONNECT_MSG));
	}

	@Test
	public void editSubscriptionsOpensTheStorePage() {
		// No store is bound here; the edit_subs call is expected to open the app's store page and
		// close.
		ActivityController<Billing> controller = billing("edit_subs");
		assertEquals("market://details?id=" + pkg, shadowOf(controller.get()).getNextStartedActivity().getDataString());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void checkPuchaseRestoresOnTheFirstRunOnly() {
		StoreBillingService store = new StoreBillingService().bindTo(app);
		// The only product is marked bought first, so the check runs with every product already
		// bought.
		app.getSharedPreferences(pkg, Context.MODE_PRIVATE).edit().putBoolean("item01", true).commit();
		CheckPuchase check = new CheckPuchase();
		check.checkPuchase(app, Arrays.asList("item01"), pkg);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(methods(store).contains("RESTORE_TRANSACTIONS"));
		// The first run is expected to send a restore and then record that it has happened.
		assertFalse(app.getSharedPreferences(pkg, Context.MODE_PRIVATE).getBoolean(ConstsCustom.IS_FIRST_OR_PURCHASED, true));
		// every product bought: the store is let go
		assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());

		// Clearing the list lets the second check show that it sends nothing at all.
		store.requests.clear();
		new CheckPuchase().checkPuchase(app, Arrays.asList("item01"), pkg);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.requests.isEmpty());
	}
}
