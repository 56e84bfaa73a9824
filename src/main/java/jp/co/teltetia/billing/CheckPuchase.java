/*
 * Decides when to ask the store to restore past transactions, and unbinds once every listed
 * product is marked bought. checkPuchase sets IS_FIRST_OR_PURCHASED in the package_name
 * preferences after a version upgrade or on the first run. While that flag is true, it creates a
 * BillingService, runs the support checks and restoreTransactions, then clears the flag.
 * Exceptions are only logged, and the result is always true. endCheckPuchase unbinds any service
 * that checkPuchase created.
 */
package jp.co.teltetia.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class CheckPuchase implements PuchaseRelation {
	/**
	 * Created only on the restore path, so it stays null otherwise, which endCheckPuchase
	 * tolerates.
	 */
	public BillingService mBillingService;
	private Context context;

	/**
	 * A separate preferences file holding the last seen versionCode, the same file whatever
	 * package_name is passed.
	 */
	private final String VERSION_FOR_CHECK_FILE = "version_for_check";
	private final String VERSION_CODE_KEY = "VersionCode";

	//default is null
	private List<String> productIdList;

	//constructor
	public CheckPuchase(){
	
	}
	
	@Override
	public boolean checkPuchase(Context con,List<String> productId_list,String package_name) {
		// 購入しているかどうかをチェックする
		try{
			this.context = con;
			this.productIdList = productId_list;

			// Stays true only if every listed product is stored as true, and an empty list also
			// leaves it true and leads to unbinding.
			boolean endFlg = true;

			SharedPreferences prefs = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();

			//バージョンアップをキャッチする　
			//バージョンアップしている場合はストアへのチェックを行う
			if(checkVerionUp()){
				//バージョンアップしている場合は強制的にストアへチェックに行く
				prefsEditor.putBoolean(ConstsCustom.IS_FIRST_OR_PURCHASED,true);
				// Setting the flag here only forces the restore below and leaves FirstEvent
				// untouched.
				prefsEditor.commit();		

			}

			//初回起動のチェックを行う
			//初回起動の場合はストアへのチェックを行う
			if(prefs.getBoolean("FirstEvent",false) == false){
				// FirstEvent is written once and never cleared here, so this branch runs only on
				// the first call for a given package_name file.
				Log.d("value","FirstEvent!!!!!!");
				prefsEditor.putBoolean(ConstsCustom.IS_FIRST_OR_PURCHASED,true);
				//初回起動のチェックを行わないようにするフラグ
				prefsEditor.putBoolean("FirstEvent",true);
				prefsEditor.commit();
			}

			//購入済み確認モードの場合実行
			if(prefs.getBoolean(ConstsCustom.IS_FIRST_OR_PURCHASED,true) == true){
				// A missing IS_FIRST_OR_PURCHASED key defaults to true, so the restore runs.
				mBillingService = new BillingService();
				mBillingService.setContext(context);

				/*
				 * パッケージ名をセットする
				 */
				UpdateResult.packageName = package_name;

				/*
				 * アイテムキーをダミーで入れておく
				 */
				UpdateResult.itemKey = "dummy";

				// Check if billing is supported.
				if (!mBillingService.checkBillingSupported()) {
					// The support checks only log failures, and restoreTransactions is tried
					// anyway.
					Log.d("value","scp--UN SUPPORTED");
				}
				if (!mBillingService.checkBillingSupported(ConstsCustom.CALL_TYPE_SUBSCRIPTION)) {
					Log.d("value","scp--UN SUBSCRIPTION SUPPORTED");
				}

				if(!mBillingService.restoreTransactions()){
					Log.d("value","scp--CANNOT CONNECT");
				}

				//購入済み確認済みフラグ
				prefsEditor.putBoolean(ConstsCustom.IS_FIRST_OR_PURCHASED,false);
				// The flag is cleared whether or not the restore succeeded, so no new restore
				// happens until the next version increase.
				prefsEditor.commit();

			}

			//購入状態を取得
			BillingPreferencesEdit prefs_edit = new BillingPreferencesEdit(context);

			//購入している項目があるかどうか確認する
			for(String productId:productIdList){
				// Flags are read from the package_name file, and the first false or missing
				// product stops the scan and keeps the service bound.
				if(prefs.getBoolean(productId, false) == false){
					endFlg = false;
					break;
				}
			}

			//購入がすべて完了している場合、アンバインドする
			if(endFlg){
				//BillingServiceをアンバインド
				endCheckPuchase();
					
			}

		}catch(Exception e){
			Log.d("value","scp--Exception::" + e.toString());
		}
		// Returns true even after an exception, so the result carries no status.
		return true;
	}

	@Override
	public boolean endCheckPuchase() {
		try{
			if(mBillingService != null){
				mBillingService.unbind();			
			}
		}catch(Exception e){
			Log.d("value","ecp--Exception::" + e.toString());
		}
		return true;
	}


	/**
	 * バージョンアップしたかどうか判別する
	 * 
	 * @return
	 * バージョンアップしている場合、true
	 * バージョンアップしていない場合、false
	 */
	private boolean checkVerionUp(){
		// Starts true, so any exception, such as a failed package lookup, reports an upgrade and
		// forces a restore.
		boolean dicisionFlg = true;

		try{
			SharedPreferences prefs = context.getSharedPreferences(VERSION_FOR_CHECK_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();

			//現在のバージョンコードを取得する
			int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;

			//保存しているバージョンコードを取得する
			int oldVersion = prefs.getInt(VERSION_CODE_KEY, 0);

			//保存しているバージョンコードよりも現在のバージョンコードが大きければ、
			//バージョンがUPしている
			if(currentVersion > oldVersion){
				// Saves the new code for the next comparison: a stored 0 with versionCode 5 gives
				// true and saves 5, and a later call with 5 gives false.
				prefsEditor.putInt(VERSION_CODE_KEY, currentVersion);
				prefsEditor.commit();
			}else{
				// An equal or lower current code counts as no upgrade and leaves the stored value
				// unchanged.
				dicisionFlg = false;
			}

		}catch(Exception e){
		}
		
		return dicisionFlg;

	}

}
