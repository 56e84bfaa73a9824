/*
 * Holds one static observer and forwards each of the store's answers to it through
 * PurchaseObserver.post. Every method is synchronized on the class, so registering and dispatching
 * never interleave. Purchase states are stored before the observer is told, so they are kept even
 * when no observer is registered.
 */
package jp.co.teltetia.billing;

import android.content.Context;

/**
 * Hands the store's answers to the registered observer, and keeps each reported purchase state:
 * in PurchaseDatabase, and for a purchase as the product's flag in the preferences file named by
 * UpdateResult.packageName.
 */
public class ResponseHandler {
	/**
	 * Only one observer is held at a time; register replaces any earlier one.
	 */
	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// The identity check stops an old observer's late unregister from removing a newer
		// registration.
		if (sObserver == observer) {
			sObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
		// The observer is read into a local, so the posted callback reaches the one registered now
		// even if it is replaced before the callback runs.
		PurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.post(() -> observer.onBillingSupported(supported, type));
		}
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		PurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.post(() -> observer.onRequestPurchaseResponse(request, responseCode));
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		PurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.post(() -> observer.onRestoreTransactionsResponse(request, responseCode));
		}
	}

	static synchronized void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.insert(productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		// Only PURCHASED sets the flag; CANCELED or REFUNDED adds a history row but leaves a flag
		// set earlier as it is.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			context.getSharedPreferences(UpdateResult.packageName, Context.MODE_PRIVATE).edit()
					.putBoolean(productId, true).commit();
		}
		PurchaseObserver observer = sObserver;
		if (observer != null) {
			// The quantity passed on is always 1.
			observer.post(() -> observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
		}
	}
}
