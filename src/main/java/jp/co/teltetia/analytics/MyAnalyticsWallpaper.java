/*
 * Sends a daily user count event to Google Analytics from a live wallpaper engine, and skips all
 * tracking when the engine runs as a preview. The constructor decides once, through isExecution,
 * whether tracking runs, and only then fetches the shared tracker. startAnalytics opens a session,
 * checkEvent sends one event named after the app's label and package name, and stopAnalytics
 * closes the session. Each method catches its own exceptions and logs them only when DEBUG is
 * true.
 */
package jp.co.teltetia.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * isExecution is set once in the constructor and guards every call on the tracker.
 */
public class MyAnalyticsWallpaper implements MyAnalytics {

	//デバッグモード
	private boolean DEBUG = false;

	//UAサービスを提供するアカウントのID
	private final String UA_ACCOUNT_ID = "UA-00000000-0";

	//GAサービスがユーザーのアクティビティを待ち受ける間隔
	private final int DISPATCH_SECOND = 60;

	//集計カテゴリ
	private final String EVENT_CATEGORY = "day_user_count";

	//集計アクション
	private String EVENT_ACTION = null;

	//集計ラベル
	private String EVENT_LABEL = null;

	//カウント
	private final int EVENT_VALUE = 1;

	//アナリティクス実行フラグ
	private boolean isExecution = true;

	/**
	 * Stored only when both constructor arguments are non-null, and otherwise left null.
	 */
	private Context context;

	/**
	 * Assigned only in the non-preview branch, so it stays null whenever isExecution is false.
	 */
	public GoogleAnalyticsTracker tracker;

	public MyAnalyticsWallpaper(Context context,WallpaperService.Engine engine) {

		try{
			if(DEBUG)Log.d("value","コンストラクタ");

			// A null context or engine turns tracking off without throwing.
			if(context == null){
				isExecution = false;
				if(DEBUG)Log.d("value","context is null...");
			}else if(engine == null){
				isExecution = false;
				if(DEBUG)Log.d("value","engine is null...");
			}else{
				this.context = context;
				// isPreview is true when the engine runs as a preview rather than as the set
				// wallpaper, and previews are not counted.
				if(engine.isPreview()){
					isExecution = false;
					if(DEBUG)Log.d("value","is Preview...");
				}else{
					isExecution = true;
					if(DEBUG)Log.d("value","is Not Preview!!!");
					tracker = GoogleAnalyticsTracker.getInstance();
				}
			}
		}catch(Exception e){
			if(DEBUG)Log.d("value",e.toString());
		}
	}

	@Override
	public void startAnalytics() {
		try{
			if(DEBUG)Log.d("value","startAnalytics");
			//isPreviewフラグを確認し、プレビューでない場合のみ実行
			if(isExecution){
				// Opens a session under the fixed account id and dispatches queued hits every
				// DISPATCH_SECOND (60) seconds.
				tracker.startNewSession(UA_ACCOUNT_ID, DISPATCH_SECOND, context);
			}

		}catch(Exception e){
			if(DEBUG)Log.d("value",e.toString());
		}
	}
	@Override
	public void checkEvent() {

		try{
			if(DEBUG)Log.d("value","checkEvent");
			PackageManager packageManager = null;
			ApplicationInfo applicationInfo = null;

			//AppName取得準備
			applicationInfo = context.getApplicationInfo();
			// Both lookups run before the isExecution check, so with a null context they throw and
			// the catch below ends the call without sending anything.
			packageManager = context.getPackageManager();

			//isPreviewフラグを確認し、プレビューでない場合のみ実行
			if(isExecution){
				//Applicationのラベル取得
				EVENT_ACTION = (String) applicationInfo.loadLabel(packageManager);
				// The event carries category day_user_count, the app label as action, the package
				// name as label, and value 1.
				EVENT_LABEL =  context.getPackageName();

				//カウント送信
				tracker.trackEvent(EVENT_CATEGORY, EVENT_ACTION, EVENT_LABEL, EVENT_VALUE);
			}
		}catch(Exception e){
			if(DEBUG)Log.d("value",e.toString());
		}
	}

	@Override
	public void stopAnalytics() {

		try{
			if(DEBUG)Log.d("value","stopAnalytics");
			//isPreviewフラグを確認し、プレビューでない場合のみ実行
			if(isExecution){
				// Closes the session that startAnalytics opened, and is skipped for previews
				// because no tracker was fetched.
				tracker.stopSession();
			}

		}catch(Exception e){
			if(DEBUG)Log.d("value",e.toString());
		}

	}
}
