/*
 * Copies subscription purchase flags from a home app's preferences into this app's local flags.
 * checkHAStatus looks for a running process that belongs to HOME_APP_PACKAGE_NAME. If it finds
 * one, it reads each listed id from that app's purchased_prefs_name file and writes the same value
 * into the local file. If it finds none, or anything throws, it writes false for every id. The
 * list holds one subscription id, added in the constructor.
 */
package jp.co.teltetia.billing;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class CheckSubscriptionsStatus {

	private Context mContext = null;
	private List<String> productIdList = new ArrayList<String>(); 

	public CheckSubscriptionsStatus(Context context){
		// Keeps the application context rather than the caller's context.
		this.mContext = context.getApplicationContext();

		//idをセットする
		productIdList.add(ConstsCustom.SUBSCRIPTION_01);
	}

	/**
	 * ホームアプリからの購入ステータスを取得する
	 * <br>ホームアプリに購入されている場合、購入ステータスが読み取れる　
	 */
	public void checkHAStatus(){

		try{
			//ホームアプリが動いているかどうか確認
			if(checkRunningHomeApp(mContext)){

				//ホームアプリの情報を取得する
				BillingPreferencesEditForHA ha_prefedit = getHABillingPreferencesEdit(mContext);
				BillingPreferencesEdit my_prefedit = getMyBillingPreferencesEdit(mContext);

				//購入ステータス情報をセットする
				for(String productId:productIdList){
					// A missing or false home app flag becomes false locally, so the listed ids
					// mirror the home app's values exactly.
					if(ha_prefedit.readProductIdStatus(productId)){
						my_prefedit.saveProductIdStatus(productId, true);
					}else{
						my_prefedit.saveProductIdStatus(productId, false);
					}
				}

			}else{

				//ホームアプリが動いていない場合は購入ステータスはオフにする
				offStatusFlag();
			}

		}catch(Exception e){
			//例外発生時も購入ステータスはオフにする
			offStatusFlag();
		}

	}

	/**
	 * ホームアプリから情報の取得準備をする
	 */
	private BillingPreferencesEditForHA getHABillingPreferencesEdit(Context hContext){
		//全体で使用するアプリケーションコンテキストを取得する
		Context tmpContext = hContext.getApplicationContext();


		// Asks for a Context of the home app package so that BillingPreferencesEditForHA opens the
		// file under that package. On NameNotFoundException it keeps the own application context.
		try {
			//Context型のcreatePackageContextメソッドを使うことで、リモートプロセスのContextを取得
			tmpContext = tmpContext.createPackageContext(ConstsCustom.HOME_APP_PACKAGE_NAME, 0);

		} catch (PackageManager.NameNotFoundException e) {
			//取得できない場合は自アプリのContextを使う
		}

		return new BillingPreferencesEditForHA(tmpContext);
	}

	/**
	 * 自分のアプリからの情報の取得準備をする
	 */
	private BillingPreferencesEdit getMyBillingPreferencesEdit(Context mContext){
		Context tmpContext = mContext.getApplicationContext();

		return new BillingPreferencesEdit(tmpContext);
	}

	/**
	 * 購入ステータスをオフにする
	 */
	private void offStatusFlag(){
		// Writes false for every listed id, and is used when the home app is not found or an
		// exception occurs.
		BillingPreferencesEdit my_prefedit = getMyBillingPreferencesEdit(mContext);

		for(String productId:productIdList){
			my_prefedit.saveProductIdStatus(productId, false);
		}

	}

	private boolean checkRunningHomeApp(Context context){

		//ホームアプリかどうか確認する
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// This list may be null, a case handled below.
		final List<ActivityManager.RunningAppProcessInfo> runningApp = activityManager.getRunningAppProcesses();

		//パッケージマネンジャを取得
		final PackageManager packageManager = context.getPackageManager();

		//実行中プロセスの一覧がnullでなければ確認する
		if(runningApp != null){

			//対象パッケージ名かどうか確認していく
			for(ActivityManager.RunningAppProcessInfo app: runningApp){

				try {
					// Each process name is looked up as a package name. A process whose name is
					// not an installed package, such as one with a :remote suffix, throws
					// NameNotFoundException and is skipped.
					if(ConstsCustom.HOME_APP_PACKAGE_NAME.equals(packageManager.getApplicationInfo(app.processName,0).packageName)){
						//ホームアプリの場合trueを返す
						return true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}

			}
		}

		// No match, or a null process list, means the home app is not running.
		return false;
	}

}
