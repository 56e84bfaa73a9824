/*
 * Stores a purchased flag per product id in this app's local preferences file, one boolean key per
 * id, and unknown ids read as false. Each save commits synchronously, so a read right after it
 * sees the new value.
 */
package jp.co.teltetia.billing;

import android.content.Context;
import android.content.SharedPreferences;

public class BillingPreferencesEdit {
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	
	public BillingPreferencesEdit(Context context){
		prefs = context.getSharedPreferences(ConstsCustom.PURCHASED_PREFS_NAME_LOCAL, Context.MODE_PRIVATE);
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
