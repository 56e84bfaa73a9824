/*
 * Tests the free version's banner. MyHTTPCheckIntentService broadcasts STATUS_CODE only when the
 * banner server answers for this package. The wallpaper engine's receiver then loads the banner
 * page into a WebView held on the application, and the page's JsObject buttons act on the
 * FreeVerBanner activity. wallpaper() must run before bannerLoaded(), so that an engine and its
 * receiver exist when the broadcast is sent.
 */
package uistore.fieldsystem.twinkle_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.BannerServer;
import host.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * The action that the intent service broadcasts and the engine's receiver answers.
	 */
	private static final String STATUS_CODE = "uistore.fieldsystem.twinkle_free.STATUS_CODE";
	private final Application app = RuntimeEnvironment.getApplication();

	private boolean checkBroadcasts() {
		shadowOf(app).clearBroadcastIntents();
		// onHandleIntent runs directly on the test thread, so the HTTP check has finished before
		// the broadcasts are read. Clearing them first keeps an earlier check from counting.
		Robolectric.buildIntentService(MyHTTPCheckIntentService.class).get().onHandleIntent(new Intent());
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> STATUS_CODE.equals(i.getAction()));
	}

	@Test
	public void checkBroadcastsOnlyWhenTheServerHoldsABanner() throws Exception {
		assertFalse("no server", checkBroadcasts());
		// This server holds a banner only for another package, so the request for this package
		// gets 404 and no broadcast is sent.
		try (BannerServer server = new BannerServer("other.app")) {
			assertFalse("no banner for the app", checkBroadcasts());
		}
		try (BannerServer server = new BannerServer(app.getPackageName())) {
			assertTrue(checkBroadcasts());
		}
	}

	/** The wallpaper running, its first start an hour ago. */
	private void wallpaper() throws Exception {
		app.getSharedPreferences("pref1", Context.MODE_PRIVATE).edit().putLong("key", System.currentTimeMillis() - 3600000L).commit();
		new WallpaperHost(Action.class, false, 1080, 1920);
	}

	/** The engine's receiver given STATUS_CODE: the banner's WebView. */
	private WebView bannerLoaded() {
		app.sendBroadcast(new Intent(STATUS_CODE));
		// Idling the main looper delivers the broadcast to the receiver; without it, wv would
		// still hold its earlier value.
		shadowOf(Looper.getMainLooper()).idle();
		// The application object is cast to MyFreeVerWebView, so the test application must be of
		// that class.
		return ((MyFreeVerWebView) app).wv;
	}

	@Test
	public void theBannerPageShowsOnceLoaded() throws Exception {
		wallpaper();
		WebView wv = bannerLoaded();
		String url = shadowOf(wv).getLastLoadedUrl();
		assertEquals("https://banner.wallpaper-app.example/index.php?packagename=uistore.fieldsystem.twinkle_free&lang=en", url);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// When an error comes before the page finishes, no activity is started and wv is cleared,
		// so the next bannerLoaded gets a new WebView.
		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
		client.onPageFinished(wv, url);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(((MyFreeVerWebView) app).wv);

		wv = bannerLoaded();
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		// A load that finishes without an error starts FreeVerBanner.
		assertEquals(FreeVerBanner.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The banner shown, and the page's JsObject. */
	private Action.ActionEngine.JsObj page() {
		// JsObject is the name under which the page reaches the engine's JsObj.
		return (Action.ActionEngine.JsObj) shadowOf(bannerLoaded()).getJavascriptInterface("JsObject");
	}

	@Test
	public void theBannersButtonsOpenBillingAndSettingAndClose() throws Exception {
		wallpaper();
		Action.ActionEngine.JsObj page = page();
		// Each button's effect is read from this activity: what it starts and whether it is
		// finishing.
		ActivityController<FreeVerBanner> banner = Robolectric.buildActivity(FreeVerBanner.class).setup();
		page.BillingOpen("item01");
		// The looper is idled so that anything the call queued on the main thread has run before
		// the results are checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent billing = shadowOf(banner.get()).getNextStartedActivity();
		assertEquals("jp.co.teltetia.billing.Billing", billing.getComponent().getClassName());
		// BillingOpen passes the item key, this package's name and the call type inapp to the
		// Billing activity.
		assertEquals("item01", billing.getStringExtra("item_key"));
		assertEquals(app.getPackageName(), billing.getStringExtra("package_name"));
		assertEquals("inapp", billing.getStringExtra("call_type"));
		assertTrue(banner.get().isFinishing());
		banner.destroy();

		page = page();
		banner = Robolectric.buildActivity(FreeVerBanner.class).setup();
		page.SettingOpen();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Setting.class.getName(), shadowOf(banner.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("uistore.fieldsystem.twinkle_free.Setting", banner.get().searchXML("settingsActivity"));
		banner.destroy();

		page = page();
		banner = Robolectric.buildActivity(FreeVerBanner.class).setup();
		page.ActivityClose();
		shadowOf(Looper.getMainLooper()).idle();
		// ActivityClose only finishes the banner that is showing.
		assertTrue(banner.get().isFinishing());
	}
}
