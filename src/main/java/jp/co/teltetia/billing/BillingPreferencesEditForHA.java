/*
 * Reads and writes per-product purchased flags in the purchased_prefs_name file of the Context it
 * is given, where unknown ids read as false. CheckSubscriptionsStatus passes it the home app's
 * package context when that context can be created.
 */
package jp.co.teltetia.billing;

import android.content.Context;
import android.content.SharedPreferences;

public class BillingPreferencesEditForHA {
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	
	public BillingPreferencesEditForHA(Context context){
		prefs = context.getSharedPreferences(ConstsCustom.PURCHASED_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public void saveProductIdStatus(String productId,boolean status){

		prefsEditor = prefs.edit();
		//購入済みフラグ
		prefsEditor.putBoolean(productId, status);

		//コミット
		prefsEditor.commit();

	}
	

	public boolean readProductIdStatus(String productId){
		return prefs.getBoolean(productId, false);
	}
	
}
