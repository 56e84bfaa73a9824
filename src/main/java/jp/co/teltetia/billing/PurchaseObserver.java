/*
 * Base class for whatever receives the store's answers. ResponseHandler calls post with a lambda
 * for each answer, so every callback runs on the given Handler's thread, in posting order.
 */
package jp.co.teltetia.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers for an activity; each callback runs on the observer's Handler.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	/**
	 * The callback is queued, not run here, so the caller returns before the observer sees the
	 * answer.
	 */
	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
