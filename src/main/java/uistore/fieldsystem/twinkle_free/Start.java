/*
 * Shows a toast built from three strings, opens the system's live-wallpaper picker and closes
 * itself when the picker returns.
 */
package uistore.fieldsystem.twinkle_free;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class Start extends Activity{
	
	/**
	 * Only pairs the request with the check in onActivityResult; any value works as long as both
	 * places use it.
	 */
	private int REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Toast
		Toast.makeText(
				this,
				getString(R.string.toast1) + getString(R.string.app_name) + getString(R.string.toast2),
				Toast.LENGTH_LONG).show();
		
		// Build.VERSION.SDK is the API level as a string, so "10" parses to 10 and takes the
		// chooser action.
		int Ve = Integer.parseInt(Build.VERSION.SDK);// 端末のバージョンを得る
        Intent intent = new Intent();
        if (Ve < 11) {// 3.0未満で動かしたとき
        	intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        else if(11 <= Ve && Ve < 14)      // 3.x で動かしたとき
        {
            intent.setAction(Intent.ACTION_SET_WALLPAPER);
            intent.setClassName("com.android.wallpaper.livepicker",
                    "com.android.wallpaper.livepicker.LiveWallpaperActivity");
        }
        else if(14 <= Ve) // 4.0以降で動かしたとき
        {
        	intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivityForResult(intent, REQUEST_CODE);
        }
   @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE) {
        	// The result code is ignored, so the activity closes whether a wallpaper was set or
        	// the picker was cancelled.
        	finish(); // 壁紙選択画面から戻ったらfinish()
		}
	}
}
