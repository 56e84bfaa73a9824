/*
 * Stand-in for the store app's billing service, which a device's store provides and this machine
 * lacks. It answers unpaid: billing is supported for both item types, a purchase request is
 * answered as cancelled by the user, and a restore is answered OK with no purchases.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class StoreBillingService extends Binder {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	/** The requests received, in order. */
	public final List<Bundle> requests = new ArrayList<>();

	/** Hands this service to the app's bindService for the store's intent, as the system would. */
	public StoreBillingService bindTo(Application app) {
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "BillingService"), this);
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		Bundle request = data.readBundle(getClass().getClassLoader());
		String method = request.getString("BILLING_REQUEST");
		requests.add(request);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", method.equals("REQUEST_PURCHASE") ? purchase(request, answer) : RESULT_OK);
		reply.writeBundle(answer);
		return true;
	}

	/** The answer to a purchase request, with any purchase states put into answer. */
	protected int purchase(Bundle request, Bundle answer) {
		return RESULT_USER_CANCELED;
	}
}
