/*
 * The app's start here, where Robolectric is its host: does the Android system's part and prints
 * what each screen shows. It launches Start as the launcher does; the wallpaper chooser then shows
 * the wallpaper's preview, and its settings button opens Setting (saved as target/setting.png);
 * then the wallpaper is set, runs for a while and is touched. Two days later the trial is over:
 * the banner check runs against the banner stand-in, the banner shows, and its buy button opens
 * Billing against the store stand-in, which answers unpaid. Run: see README.md.
 */
package uistore.fieldsystem.twinkle_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import host.BannerServer;
import host.StoreBillingService;
import host.WallpaperHost;

import java.io.FileOutputStream;

import jp.co.teltetia.billing.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void run() throws Exception {
		// 1. The launcher starts Start
		Start start = Robolectric.buildActivity(Start.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		System.out.println("Start shows the toast: " + ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(start).getNextStartedActivity();
		System.out.println("Start opens: " + chooser.getAction());
		shadowOf(start).receiveResult(chooser, Activity.RESULT_OK, null);
		System.out.println("Start finishes when the chooser returns: " + start.isFinishing());

		// 2. The chooser shows the wallpaper's preview, and its settings button opens Setting
		WallpaperHost preview = new WallpaperHost(Action.class, true, 1080, 1920);
		preview.setVisibility(true);
		preview.frames(10, 16);
		System.out.println("The chooser shows the preview: " + preview.engine.isPreview());
		Setting setting = Robolectric.buildActivity(Setting.class,
				new Intent().setClassName(start, Setting.class.getName())).setup().windowFocusChanged(true).get();
		System.out.println("Setting shows:");
		ListAdapter rows = setting.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Preference row = (Preference) rows.getItem(i);
			System.out.println("  " + (row.getTitle() != null ? row.getTitle() : "(row " + setting.getResources()
					.getResourceEntryName(row.getLayoutResource()) + ")"));
		}
		for (int id : new int[] {R.id.radiog0, R.id.radiog1, R.id.radioGroup1, R.id.radioGroup2}) {
			RadioGroup group = setting.findViewById(id);
			System.out.println("  " + setting.getResources().getResourceEntryName(id) + ": "
					+ ((RadioButton) setting.findViewById(group.getCheckedRadioButtonId())).getText());
		}
		View screen = setting.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/setting.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (saved as target/setting.png)");

		// 3. The wallpaper is set: the system attaches it on the 1080x1920 screen and shows it
		preview.destroy();
		WallpaperHost wallpaper = new WallpaperHost(Action.class, false, 1080, 1920);
		wallpaper.setVisibility(true);
		Action.ActionEngine engine = (Action.ActionEngine) wallpaper.engine;
		wallpaper.frames(180, 16);
		System.out.println("The wallpaper after 3 s: " + count(engine, "fixkira", 40) + " background twinkles showing");
		wallpaper.touch(MotionEvent.ACTION_DOWN, 425, 594);
		System.out.println("A touch on the ribbon: " + count(engine, "kira", 200) + " sparkles, ribbon wobbling: "
				+ engine.get("rr").animStartFlag);
		wallpaper.frames(10, 16);
		System.out.println("  160 ms later the ribbon is turned " + engine.get("rr").nowDegrees + " degrees");
		wallpaper.scroll(1);
		wallpaper.frames(60, 16);
		// the stage is scaled by 1920/1024; the ribbon's centre lies 164 stage pixels right of its place
		System.out.println("Scrolled to the last home screen: the ribbon's centre is at screen x "
				+ (int) ((engine.get("rr").nowX + 164) * 1920 / 1024 - (1920 - 1080)));

		// 4. The trial ends
		trialOver(wallpaper);
	}

	/** Two days later, with nothing bought. */
	private static void trialOver(WallpaperHost wallpaper) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the app reads the real clock: its first start, kept under "key" in "pref" + versionCode, moves back
		SharedPreferences first = app.getSharedPreferences("pref1", Context.MODE_PRIVATE);
		first.edit().putLong("key", first.getLong("key", 0) - 49 * 3600000L).commit();
		wallpaper.setVisibility(false);
		wallpaper.setVisibility(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("Two days later the status bar says: "
				+ shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());

		// the system runs the banner check that the engine started, against the banner stand-in
		Intent check = shadowOf(app).getNextStartedService();
		try (BannerServer server = new BannerServer(app.getPackageName())) {
			Robolectric.buildIntentService(MyHTTPCheckIntentService.class, check).get().onHandleIntent(check);
		}
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = ((MyFreeVerWebView) app).wv;
		System.out.println("The banner server holds a banner; the engine loads " + shadowOf(page).getLastLoadedUrl());
		// the WebView's part: the page finishes loading
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		Intent shown = shadowOf(app).getNextStartedActivity();
		FreeVerBanner banner = Robolectric.buildActivity(FreeVerBanner.class, shown).setup().get();
		System.out.println("The banner shows: " + shown.getComponent().getShortClassName());

		// the page's buy button, with the store stand-in bound where the store's service would be
		StoreBillingService store = new StoreBillingService().bindTo(app);
		((Action.ActionEngine.JsObj) shadowOf(page).getJavascriptInterface("JsObject")).BillingOpen("subscriptions001");
		shadowOf(Looper.getMainLooper()).idle();
		Intent buy = shadowOf(banner).getNextStartedActivity();
		ActivityController<Billing> billing = Robolectric.buildActivity(Billing.class, buy).setup();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.print("Billing asks the store:");
		for (Bundle request : store.requests) {
			System.out.print(" " + request.getString("BILLING_REQUEST"));
		}
		billing.pause().resume();
		System.out.println("; the store answers that the user cancelled, and Billing closes: " + billing.get().isFinishing());
	}

	private static int count(Action.ActionEngine engine, String name, int n) {
		int visible = 0;
		for (int i = 0; i < n; i++) {
			if (engine.get(name + i).visible) visible++;
		}
		return visible;
	}
}
