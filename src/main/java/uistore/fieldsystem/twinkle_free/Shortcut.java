/*
 * Asks the launcher to add a home-screen shortcut to Setting and closes at once, so it never shows
 * a window.
 */
package uistore.fieldsystem.twinkle_free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Shortcut extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        // Tapping the shortcut sends ACTION_VIEW to Setting by explicit class name.
        shortcutIntent.setClassName(this, Setting.class.getName());
        
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);//shortcutIntentはショートカットが起動する時のインテント。
        
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut));//表示される名前
        
        //アイコン情報を追加。
        Intent.ShortcutIconResource iconResource =
              Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
      
        //インテント、設定。
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");  //ショートカットであることをLauncherに伝える
        // The broadcast expects no reply; finish() runs whether or not any launcher handles
        // INSTALL_SHORTCUT.
        sendBroadcast(intent);
        finish();
    }
}
