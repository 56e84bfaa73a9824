/*
 * Constants shared by the billing classes: preference file names and keys, the home app package,
 * the subscription id, user messages, and the call_type values read from Billing's intent.
 */
package jp.co.teltetia.billing;

/**
 * 課金処理で使用する定数
 */
public interface ConstsCustom {

    // ホームアプリの購入ステータスを知るための定数類

    //定数群
	public static final String HOME_APP_PACKAGE_NAME = "uistore.fieldsystem.final_launcher";
	
    //ライブ壁紙あるいはウィジェットのプロセス内に持つ、自分の購入ステータス情報の保存場所の設定
	public static final String PURCHASED_PREFS_NAME_LOCAL = "purchased_prefs_name_local";
	
    //ホームアプリのプロセス内に持つ、購入ステータス情報の保存場所の設定
    public static final String PURCHASED_PREFS_NAME = "purchased_prefs_name";
	/**
	 * The only id CheckSubscriptionsStatus checks, used as a key in both purchase preference
	 * files.
	 */
	public static final String SUBSCRIPTION_01 = "subscriptions001";
	
    //ストアへの購入状態確認を行うかどうかのフラグ
	public static final String IS_FIRST_OR_PURCHASED = "is_first_or_purchased";
	
    //課金画面を起動したかどうかのフラグ
	public static final String CHECK_IN_APP_BILLING = "check_in_app_billing";


	//定数群
	public static final String PURCHASED_MSG_JA = "\u96c9\uff7c\u8708\uff65\u8c82\u533b\u2229\u7e3a\uff67\u7e3a\u5436\ufffd";
	public static final String PURCHASED_MSG_KO = "\ufffd\uff6c\ufffd\ufffd\u64fd \ufffd\ufffd\uff63\u8aa4\u636e\ufffd\u6ea2\u6163\ufffd\u58f1\u5171.";
	
	/**
	 * Shown by Billing when the device language is neither ja nor ko.
	 */
	public static final String PURCHASED_MSG_EN = "PURCHASED.";
	
	/**
	 * Toast text shown while Billing.restoreDatabase requests a restore.
	 */
	public static final String READING_MSG = "Now Loading...";

	//課金画面のダイアログ
	public static final String CANNOT_CONNECT_MSG = "Cannot connect to the store.";
	public static final String BILLING_NOT_SUPPORTED_MSG = "The store can't take purchases on this device.";
	public static final String SUBSCRIPTIONS_NOT_SUPPORTED_MSG = "The store can't take subscriptions on this device.";

	/**
	 * inapp and subs serve both as call_type intent values and as the type passed to
	 * requestPurchase and checkBillingSupported.
	 */
	public final static String CALL_TYPE_INAPP = "inapp";
	public final static String CALL_TYPE_SUBSCRIPTION = "subs";
	
	/**
	 * Used only as an intent value, and it makes Billing open the store page instead of buying.
	 */
	public final static String CALL_TYPE_EDIT_SUBSCRIPTION = "edit_subs";
	
	public final static boolean DEBUG_FLAG = false;

}
