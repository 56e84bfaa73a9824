/*
 * Application object holding one WebView shared across activities, null at start.
 */
package uistore.fieldsystem.twinkle_free;

import android.app.Application;
import android.webkit.WebView;

public class MyFreeVerWebView extends Application {

	public WebView wv;

	  @Override
	  public void onCreate() {
	    wv = null;
	  }
}
