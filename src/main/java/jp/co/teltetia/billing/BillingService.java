/*
 * Sends billing requests to the store app's billing service over a raw Binder transaction and
 * passes the answers to ResponseHandler. A request made before the service is connected starts one
 * bind and waits in a queue. onServiceConnected then sends the queue in order, and later requests
 * go out at once on the caller's thread. setContext must be called before the first request,
 * because binding, the package name and purchase handling all use that context.
 */
package jp.co.teltetia.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Talks to the store app's billing service: binds to it when a request comes, keeps the requests
 * until it is bound, sends each as a Bundle and hands the answers to ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";

	private Context mContext;
	private IBinder mStore;
	private boolean mBound;
	/**
	 * Requests wait here, oldest first, from the first send that finds no connection until
	 * onServiceConnected drains them; unbind leaves them in place.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<>();

	/** One request to the store and what is done with its answer. */
	abstract class BillingRequest {
		final Bundle mRequest = new Bundle();

		BillingRequest(String method) {
			mRequest.putString("BILLING_REQUEST", method);
		}

		abstract void responseCodeReceived(Consts.ResponseCode responseCode);

		/**
		 * A reply without RESPONSE_CODE counts as RESULT_ERROR, and so does a code outside the
		 * enum's range, through ResponseCode.valueOf. The response code is handed on before any
		 * purchase in the reply, and each purchase bundle then goes to
		 * ResponseHandler.purchaseResponse in list order.
		 */
		void answer(Bundle reply) {
			responseCodeReceived(Consts.ResponseCode.valueOf(reply.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal())));
			ArrayList<Bundle> purchases = reply.getParcelableArrayList("PURCHASES");
			if (purchases == null) return;
			for (Bundle p : purchases) {
				ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.valueOf(p.getInt("PURCHASE_STATE")),
						p.getString("ITEM_ID"), p.getLong("PURCHASE_TIME"), p.getString("DEVELOPER_PAYLOAD"));
			}
		}
	}

	class CheckBillingSupported extends BillingRequest {
		private final String mType;

		CheckBillingSupported(String type) {
			super("CHECK_BILLING_SUPPORTED");
			mType = type;
			mRequest.putString("ITEM_TYPE", type);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK, mType);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		RequestPurchase(String productId, String type, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mRequest.putString("ITEM_ID", productId);
			mRequest.putString("ITEM_TYPE", type);
			mRequest.putString("DEVELOPER_PAYLOAD", developerPayload);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return checkBillingSupported(ConstsCustom.CALL_TYPE_INAPP);
	}

	public boolean checkBillingSupported(String type) {
		return send(new CheckBillingSupported(type));
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		return send(new RequestPurchase(productId, type, developerPayload));
	}

	public boolean restoreTransactions() {
		return send(new RestoreTransactions());
	}

	/**
	 * Clears the connection state so the next send binds again; unbindService is only called when
	 * a bind succeeded, as mBound records.
	 */
	public void unbind() {
		if (mBound) {
			mContext.unbindService(this);
		}
		mBound = false;
		mStore = null;
	}

	/** False when the store's service can't be bound. */
	private boolean send(BillingRequest request) {
		// With a live connection the request is sent synchronously, and its answer is handled
		// before send returns.
		if (mStore != null) {
			run(request);
			return true;
		}
		// A bind already under way is not started again, so the request only joins the queue.
		// Example: three requests made before the connection comes give one bindService call and a
		// queue of three.
		if (!mBound) {
			Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!mBound) {
				Log.w(TAG, "could not bind to the store's billing service");
				return false;
			}
		}
		mPendingRequests.add(request);
		return true;
	}

	private void run(BillingRequest request) {
		// The package name is added at send time, so a queued request carries the context's
		// package whenever it finally goes out.
		request.mRequest.putString("PACKAGE_NAME", mContext.getPackageName());
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeBundle(request.mRequest);
			mStore.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			request.answer(reply.readBundle(getClass().getClassLoader()));
		} catch (RemoteException e) {
			Log.w(TAG, "the store's billing service is gone", e);
			// mBound stays true here, so later sends queue without binding again until
			// onServiceConnected delivers a new binder.
			mStore = null;
		} finally {
			// Both parcels are recycled whether the call worked or threw.
			data.recycle();
			reply.recycle();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mStore = service;
		// The loop stops if a send fails and clears mStore, and the remaining requests stay queued
		// for the next connection.
		while (mStore != null && !mPendingRequests.isEmpty()) {
			run(mPendingRequests.removeFirst());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// After a disconnect mBound stays true, so new requests queue and wait for a reconnect
		// instead of binding again.
		mStore = null;
	}
}
