/*
 * Runs one in-app purchase or subscription request as a short-lived activity. onCreate reads
 * package_name, call_type and item_key from the intent. An edit_subs call opens the store page,
 * and an item already marked true in the package_name preferences only shows a toast. Otherwise it
 * creates BillingService and PurchaseDatabase and registers an observer with ResponseHandler.
 * onResume then sends the purchase request once and clears billingKey, so the next onResume
 * unbinds the service and finishes. The observer callbacks log results, mark a cancel and record a
 * successful restore.
 */
package jp.co.teltetia.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

/**
 * Lifecycle order carries the flow: onCreate prepares the service only for unbought items,
 * onResume first sends the request and later closes the activity, and onDestroy unregisters the
 * observer and closes the database.
 */
public class Billing extends Activity {
	private static final String TAG = "Billing";

	/**
	 * Non-null only until the first onResume sends the request, which makes that resume the
	 * purchasing one and any later resume the finishing one.
	 */
	private String billingKey = null;
	/**
	 * Also names the SharedPreferences file that holds the purchase flags and
	 * CHECK_IN_APP_BILLING.
	 */
	private String package_name = null;
	/**
	 * Expected to be inapp, subs or edit_subs, and it chooses the request type in onResume.
	 */
	private String call_type = null;
	
	/**
	 * Opened in onCreate on the file named by package_name, and the editor is reused in onResume
	 * to clear CHECK_IN_APP_BILLING after a cancel.
	 */
	SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;
	
	protected int setFileUpFlg;
	/**
	 * Set to 1 when the user cancels the purchase dialog, and onResume then writes
	 * CHECK_IN_APP_BILLING false before finishing.
	 */
	protected int cancelFlg;
	
	/**
	 * A key in this activity's own getPreferences file, not the package_name file, marking that a
	 * restore has succeeded.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	/**
	 * These ids are mapped to messages in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;

	private Handler mHandler;

	private BillingService mBillingService;
	private BillingPurchaseObserver mBillingPurchaseObserver;
	private PurchaseDatabase mPurchaseDatabase;

	/**
	 * Receives store responses once registered with ResponseHandler and reacts on behalf of this
	 * activity.
	 */
	private class BillingPurchaseObserver extends PurchaseObserver {
		public BillingPurchaseObserver(Handler handler) {
			super(Billing.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.i(TAG, "supported: " + supported);
			// A null type counts as inapp, and only inapp support starts restoreDatabase. A subs
			// report is ignored whether supported or not, and any other type shows the
			// subscriptions dialog.
			if (type == null || type.equals(ConstsCustom.CALL_TYPE_INAPP)) {
				if (supported) {
					restoreDatabase();
				} else {
					showDialog(Billing.DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			} else if (type.equals(ConstsCustom.CALL_TYPE_SUBSCRIPTION)) {
			} else {
				showDialog(Billing.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			// Logs the bare state, or the state followed by the payload on an indented line.
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}

			// A PURCHASED state is only written to the log here.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				Log.e("HOGEHOGE", "BUY=" + itemId);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				logProductActivity(request.mProductId, "dismissed purchase dialog");
				// onResume reads this to reset CHECK_IN_APP_BILLING to false.
				cancelFlg = 1;
				
			} else {
				Log.i(TAG, "purchase failed");
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			// Only success records DB_INITIALIZED, so after a failed restore the next
			// restoreDatabase call tries again.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = Billing.this.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	     
    	
        Intent intent = getIntent();
        if (intent != null) {
        	//パッケージ名を確認
	    	package_name = intent.getStringExtra("package_name");
	    	//購入の種類を確認
	    	call_type = intent.getStringExtra("call_type");
	    	//サブスク登録編集画面遷移かどうか確認
	    	if(call_type.equals(ConstsCustom.CALL_TYPE_EDIT_SUBSCRIPTION)){
	    		//サブスク登録編集画面動作
	    		Log.d("value", "edit subscription!");
	    		
	    		// edit_subs needs no item key, so billingKey stays null on this path.
	    		editSubscriptions();

	            finish();
	            
	    	}else{
	    		//アイテムIDを確認
	    		billingKey = intent.getStringExtra("item_key");
	    		
	    		//for check purchase...
				UpdateResult.itemKey = billingKey;
				// The item and package are published through UpdateResult's static fields for the
				// other billing classes.
				UpdateResult.packageName = package_name;
	    	}
	    }
        
        prefs = getSharedPreferences(package_name, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
        // Marks that the billing screen was started. Only a reported cancel sets it back to false
        // in onResume.
        prefsEditor.putBoolean(ConstsCustom.CHECK_IN_APP_BILLING, true);
        prefsEditor.commit();
        
        // Both flags restart at 0 on each creation, so a cancel seen by an earlier instance is not
        // carried over.
        setFileUpFlg = 0;
        cancelFlg = 0;
        
    	//すでに購入しているかどうか確認
    	if(prefs.getBoolean(billingKey, false) == true){
        	//すでに購入ずみの場合
        	//言語設定に合わせて、メッセージの内容を変える
        	if(Locale.getDefault().getLanguage().equals("ja")){
        		// The message follows the device language: ja, then ko, then English for any other
        		// language.
        		Toast.makeText(this, ConstsCustom.PURCHASED_MSG_JA, Toast.LENGTH_LONG).show();
        	}else if(Locale.getDefault().getLanguage().equals("ko")){
            	Toast.makeText(this, ConstsCustom.PURCHASED_MSG_KO, Toast.LENGTH_LONG).show();
        	}else{
        		Toast.makeText(this, ConstsCustom.PURCHASED_MSG_EN, Toast.LENGTH_LONG).show();
        	}
        	
            // An already bought item ends here without creating the service, the observer or the
            // database.
            finish();
        	
    	}else{
    		//未購入の場合は購入処理に進む
	        mHandler = new Handler();
	        // mHandler is handed to the observer's base class.
	        mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);
	        mBillingService = new BillingService();
	        mBillingService.setContext(this);
	
	        mPurchaseDatabase = new PurchaseDatabase(this);
	
	        // Registered before the checks below so that their replies can reach
	        // onBillingSupported.
	        ResponseHandler.register(mBillingPurchaseObserver);
	        // Both checks run even when the first one fails, and each false result shows its own
	        // dialog.
	        if (!mBillingService.checkBillingSupported()) {
	            showDialog(DIALOG_CANNOT_CONNECT_ID);
	        }
	        if (!mBillingService.checkBillingSupported(ConstsCustom.CALL_TYPE_SUBSCRIPTION)) {
	            showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
	        }
    	}
	}
    
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume, and onDestroy unregisters it.
        ResponseHandler.register(mBillingPurchaseObserver);
        // On the first resume with an item key, the request is sent once and billingKey is then
        // nulled, so the next resume takes the finishing branch.
        if(billingKey != null){
        	//購入リクエスト
        	if (call_type.equals(ConstsCustom.CALL_TYPE_INAPP)) {
    			// A false result from requestPurchase shows the matching not-supported dialog. A
    			// call_type other than inapp or subs sends nothing.
    			if (!mBillingService.requestPurchase(billingKey, ConstsCustom.CALL_TYPE_INAPP, null)) {
    				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
    			}
    		} else if (call_type.equals(ConstsCustom.CALL_TYPE_SUBSCRIPTION)) {
    			if (!mBillingService.requestPurchase(billingKey, ConstsCustom.CALL_TYPE_SUBSCRIPTION, null)) {
    				showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
    			}
    		}
        	billingKey = null;
        }else{
        	
        	//購入のキャンセルした場合
        	if(cancelFlg == 1){
        		// Only a reported cancel clears the flag that onCreate set.
        		prefsEditor.putBoolean(ConstsCustom.CHECK_IN_APP_BILLING, false);
        		prefsEditor.commit();
        	}
        	
            // The null check covers resumes where no service was created.
            if (mBillingService != null) {
            	mBillingService.unbind();
            }
            finish();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register calls in onCreate and onResume.
        ResponseHandler.unregister(mBillingPurchaseObserver);
        
        // mPurchaseDatabase is null when onCreate took the already-bought branch.
        if (mPurchaseDatabase != null) {
        	mPurchaseDatabase.close();
        }
    }
    
    /**
     * サブスク登録編集画面に遷移する
     */
    private void editSubscriptions(){
        //サブスクリプション画面の遷移
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
        // Opens the store details page for package_name through the market: scheme, and this page
        // serves as the subscription edit screen.
        startActivity(i);

    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        String message;
        // Each known id gets a fixed English message, and unknown ids return null.
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            message = ConstsCustom.CANNOT_CONNECT_MSG;
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            message = ConstsCustom.BILLING_NOT_SUPPORTED_MSG;
            break;
        case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
            message = ConstsCustom.SUBSCRIPTIONS_NOT_SUPPORTED_MSG;
            break;
        default:
            return null;
        }
        // A null button listener means OK only dismisses the dialog.
        return new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /*****************************************************************************
     * 
     * Restore database
     * 
     ****************************************************************************/
    private void restoreDatabase() {
        // getPreferences opens a file private to this activity class, separate from the
        // package_name file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
        	// A restore is requested only until one succeeds, and the toast shows while the
        	// request is pending.
        	mBillingService.restoreTransactions();
            Toast.makeText(this, ConstsCustom.READING_MSG, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Builds a log entry of the form "product: activity".
     *
     * @param product the product id
     * @param activity the description of what happened to that product
     */
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        // The product id is bolded through HTML, so product p1 with activity "sending purchase
        // request" gives "p1: sending purchase request".
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }
    
    /**
     * Builds a log line from the given text. The line is not shown anywhere.
     *
     * @param cs The text of the line.
     */
    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(cs);
        contents.append('\n');
    }
}
