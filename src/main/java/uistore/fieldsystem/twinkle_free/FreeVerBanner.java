/*
 * Shows a WebView held by the Application object as a centred banner and ends itself when one of
 * three broadcast actions, each prefixed with the package name, arrives. The close action finishes
 * it, the settings action starts a settings activity, and the billing action starts a billing
 * activity with an item key. A link outside the banner host opens in an outside viewer and also
 * ends it. onCreate registers the receivers and attaches the WebView, and onDestroy clears the
 * WebView's cache, drops the shared reference and unregisters the receivers.
 */
package uistore.fieldsystem.twinkle_free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FreeVerBanner extends Activity {

	/**
	 * Both the settings receiver and the billing receiver overwrite this with the class they
	 * resolved before starting it.
	 */
	public  Class<?> OpenClass = null;
	private Display display;
	private WindowManager wm;
	private int width;
	private int height;
	/*
	 * バナーを閉じるブロードキャスト
	 */
	public  Activity acti = this;
	public  BroadcastReceiver ReceiverC = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// acti is this same activity, so any BANNER_CLOSE broadcast simply closes the banner.
			acti.finish();

		}
	};

	/*
	 * セッティングオープンのブロードキャスト
	 */

	public  BroadcastReceiver ReceiverO = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			boolean err =false;
			try {
				// This first tries a class named Setting in the application's package; only if
				// that lookup fails is the class name read from the settingsActivity attribute of
				// the wallpaper XML.
				OpenClass = Class.forName(getPackageName() +".Setting");
			} catch (ClassNotFoundException e1) {
				try {
					OpenClass = Class.forName(searchXML("settingsActivity"));
				} catch (ClassNotFoundException e) {
					err = true;
				}
			}
			// err stays false when either lookup succeeds; if both fail, nothing is started and
			// the banner stays open.
			if(!err){
				  //SettingsActivityを起動
				startActivity(new Intent(
						getApplicationContext(),OpenClass));
				//やっぱ自殺しろ。
				acti.finish();
			}

		}
	};

	/*
		 * チャージオープンのブロードキャスト
		 */

		public  BroadcastReceiver ReceiverB = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					OpenClass = Class.forName("jp.co.teltetia.billing.Billing");
					Intent CR = new Intent(getApplicationContext(),OpenClass);
					// The item key is copied from the incoming broadcast and sent on as item_key,
					// with the package name and an inapp call type. If the billing class is not
					// found, the exception is swallowed and the banner stays open.
					String itemkey = intent.getStringExtra("itemkey");
					CR.setAction(Intent.ACTION_MAIN);
					CR.putExtra("item_key", itemkey);
					CR.putExtra("package_name", getPackageName());
					CR.putExtra("call_type", "inapp");
					startActivity(CR);
					//やっぱ自殺しろ。
					acti.finish();
				} catch (ClassNotFoundException e) {
				}
			}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//ブロードキャストを登録する
		IntentFilter intentFilter_finish =
		  new IntentFilter(getPackageName()+".BANNER_CLOSE");

		  // Each action string carries the package-name prefix, so these receivers react only to
		  // actions built with that prefix.
		  registerReceiver(ReceiverC, intentFilter_finish);
		IntentFilter intentFilter_open =
		  new IntentFilter(getPackageName()+".SETTING_OPEN");

		  registerReceiver(ReceiverO, intentFilter_open);
		  IntentFilter intentFilter_charge =
				  new IntentFilter(getPackageName()+".BILLING_OPEN");

		  registerReceiver(ReceiverB, intentFilter_charge);

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		// The banner is 80% of each display dimension, truncated to int; a 720x1280 display gives
		// 576x1024.
		this.width=(int) (display.getWidth()*0.8);
		this.height=(int) (display.getHeight()*0.8);
		// The Application is cast to MyFreeVerWebView, and its wv must already hold a WebView;
		// this activity attaches it but does not create it.
		MyFreeVerWebView WV = (MyFreeVerWebView) getApplication();

		LinearLayout linearLayout;
		linearLayout = new LinearLayout(this);
		setContentView(linearLayout);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		// An alpha byte of 00 makes the WebView background fully transparent, so only the page
		// content shows.
		WV.wv.setBackgroundColor(0x00ffffff);
		WV.wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL outside the banner host is stopped, handed to ACTION_VIEW, and closes
				// the banner; returning true keeps the WebView from loading it itself.
				if(!url.startsWith("http://banner.shop.example/")){
					view.stopLoading();
	 				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	 				startActivity(intent);
	 				//やっぱ自殺しろ。
					acti.finish();
	 				return true;
				}
	            return false;//trueにすると遷移を行わない
			}
		});
		// When the width exceeds the height and the device reports landscape, the two are swapped;
		// a 1280x720 display gives 1024x576, then 576x1024.
		if(this.width>this.height){
			if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				int buf;
				buf = this.width;
				this.width = this.height;
				this.height = buf;
			}
		}
		linearLayout.addView(WV.wv,this.width,this.height);
	}
	@Override
    protected void onDestroy() {
		MyFreeVerWebView WV = (MyFreeVerWebView) getApplication();
		WV.wv.clearCache(true);
		// After this the shared field is null, so a later banner needs a new WebView put there
		// first.
		WV.wv=null;
		super.onDestroy();
		unregisterReceiver(ReceiverC);
		unregisterReceiver(ReceiverO);
		unregisterReceiver(ReceiverB);
    }
	/**
	 * Walks every start tag of the wallpaper XML and returns the value of the last attribute named
	 * key, logging each element and attribute. It returns an empty string if nothing matches or if
	 * reading the resource fails.
	 */
	public String searchXML(String key) {
		String retrn = "";
		try {
			// wallpaper.xmlをXMLPullParserを用いて解析
			XmlPullParser xpp = getResources().getXml(R.xml.wallpaper);
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				String buffer; // 現在のタグ名の保存用

				// eventTypeはEND_DOCUMENTで終了する（switch文のbreak;のようにつかっている）
				switch (eventType) {
				case XmlPullParser.START_TAG:
					buffer = xpp.getName(); // タグ名を取得
					Log.d("XML:ELEM_NAME", buffer);

					for (int i = 0; i < xpp.getAttributeCount(); ++i) {
						buffer = xpp.getAttributeName(i);
						Log.d("XML:ELEM_ATTR",
								(buffer + " = " + xpp.getAttributeValue(i)));
						if(buffer.equals(key)) {
							retrn = xpp.getAttributeValue(i);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				}
			}
		} catch (Resources.NotFoundException e) {
			Log.d("XML", e.getClass().getName() + ": " + e.getMessage());
		} catch (XmlPullParserException e) {
			Log.d("XML", e.getClass().getName() + ": " + e.getMessage());
			StackTraceElement[] trace = e.getStackTrace();
			for (StackTraceElement buffer : trace) {
				Log.d("TRACE", buffer.toString());
			}
		} catch (IOException e) {
			Log.d("XML", e.getClass().getName() + ": " + e.getMessage());
		}

		return retrn;
	}
}
