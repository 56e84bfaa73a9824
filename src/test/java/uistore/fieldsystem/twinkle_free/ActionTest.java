package uistore.fieldsystem.twinkle_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import host.WallpaperHost;

import jp.co.teltetia.billing.BillingPreferencesEdit;
import jp.co.teltetia.billing.CheckSubscriptionsStatusTest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.teltetia.livewallpaper_lib.MyContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	private static final long HOUR = 3600000L;
	// On the 1080x1920 screen the stage is scaled by 1920/1024, and rr's centre (451, 317) shows at
	// (425.6, 594.4) while the scroll is in the middle, at (5.6, 594.4) on the last home screen;
	// jj's centre (628, 566) shows at (757.5, 1061.25), inside rr's image were it drawn larger than its pixels.

	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences settings() {
		return app.getSharedPreferences(Action.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void firstStart(long hoursAgo) {
		app.getSharedPreferences("pref1", Context.MODE_PRIVATE).edit()
				.putLong("key", System.currentTimeMillis() - hoursAgo * HOUR).commit();
	}

	private static Action.ActionEngine engine(WallpaperHost host) {
		return (Action.ActionEngine) host.engine;
	}

	private static long image(MyContent c) {
		List<Long> ids = ReflectionHelpers.getField(c, "imageIDs");
		return ids.get(0);
	}

	@Test
	public void sceneFollowsTheSettingsAndTwinklesComeAndGo() throws Exception {
		firstStart(1);
		settings().edit().putInt("bgvalue", 2).putInt("rvalue", 3).putInt("jvalue", 1).putInt("hvalue", 4)
				.putInt("rbbgkvalue", 0).commit();
		WallpaperHost host = new WallpaperHost(Action.class, false, 1080, 1920);
		host.setVisibility(true);
		Action.ActionEngine e = engine(host);
		assertEquals(R.drawable.bg2, image(e.get("bg")));
		assertEquals(R.drawable.r3, image(e.get("rr")));
		assertEquals(R.drawable.j1, image(e.get("jj")));
		assertEquals(R.drawable.h4, image(e.get("hh")));

		// rbbgkvalue 0: ten twinkles; they show, shrink and start again elsewhere
		Set<Integer> shown = new HashSet<>();
		boolean shrank = false;
		boolean startedAgain = false;
		for (int f = 0; f < 400; f++) {
			float before = e.get("fixkira0").nowScaleX;
			host.frames(1, 16);
			for (int i = 0; i < 40; i++) {
				if (e.get("fixkira" + i).visible) shown.add(i);
			}
			float after = e.get("fixkira0").nowScaleX;
			shrank |= after < before;
			startedAgain |= after > before;
		}
		assertFalse(shown.isEmpty());
		assertTrue(shown + " past ten", shown.stream().allMatch(i -> i < 10));
		assertTrue(shrank && startedAgain);

		// the GL surface made anew builds the scene again
		host.recreateSurface(1080, 1920);
		host.frames(2, 16);
		assertEquals(R.drawable.r3, image(e.get("rr")));
	}

	@Test
	public void touchScattersSparklesAndWobblesThePieceUnderIt() throws Exception {
		firstStart(1);
		WallpaperHost host = new WallpaperHost(Action.class, false, 1080, 1920);
		host.setVisibility(true);
		Action.ActionEngine e = engine(host);
		host.frames(1, 16);

		host.touch(MotionEvent.ACTION_DOWN, 425.6f, 594.4f);
		assertTrue(e.get("rr").animStartFlag);
		assertFalse(e.get("jj").animStartFlag);
		// rbkvalue 1: two sparkles, around the touch
		assertTrue(e.get("kira0").visible && e.get("kira1").visible);
		assertFalse(e.get("kira2").visible);
		// the touch reaches the engine as stage (450, 317), whole numbers cut down; x lands in 400..499
		assertEquals(450, e.get("kira0").get("kirakira").nowX, 50);
		assertEquals(317, e.get("kira0").get("kirakira").nowY, 60);

		// the wobble: 35 degrees after its first 100 ms, back to 0 after all twelve steps
		host.frames(1, 100);
		assertEquals(35, e.get("rr").nowDegrees, 3);
		host.frames(30, 100);
		assertFalse(e.get("rr").animStartFlag);
		assertEquals(0, e.get("rr").nowDegrees, 0.5);

		// on the piece's image as placed, not beside it
		assertTrue(e.isTouch("rr", 451, 317));
		assertFalse(e.isTouch("rr", 280, 317));
		host.touch(MotionEvent.ACTION_DOWN, 757.5f, 1061.25f);
		assertTrue(e.get("jj").animStartFlag);
		assertFalse(e.get("rr").animStartFlag);

		// on the last home screen the same piece shows at the screen's left edge
		host.scroll(1);
		host.frames(40, 16);
		host.touch(MotionEvent.ACTION_DOWN, 5.6f, 594.4f);
		assertTrue(e.get("rr").animStartFlag);

		// both switched off in the settings
		settings().edit().putInt("rb0value", 1).putInt("rb1value", 1).commit();
		host.frames(40, 100);
		host.touch(MotionEvent.ACTION_DOWN, 5.6f, 594.4f);
		assertFalse(e.get("rr").animStartFlag);
		assertFalse(e.get("kira6").visible);
	}

	@Test
	public void trialOverAndUnpaidForcesDefaultsAndPostsTheNotice() throws Exception {
		settings().edit().putInt("bgvalue", 2).putInt("rvalue", 3).commit();
		WallpaperHost fresh = new WallpaperHost(Action.class, false, 1080, 1920);
		long first = app.getSharedPreferences("pref1", Context.MODE_PRIVATE).getLong("key", 0);
		assertEquals(System.currentTimeMillis(), first, 60000);
		assertEquals(R.drawable.bg2, image(engine(fresh).get("bg")));

		firstStart(49);
		WallpaperHost host = new WallpaperHost(Action.class, false, 1080, 1920);
		host.setVisibility(true);
		assertEquals(R.drawable.bg0, image(engine(host).get("bg")));
		assertEquals(R.drawable.r0, image(engine(host).get("rr")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.trial_title),
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
		assertEquals(MyHTTPCheckIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		host.destroy();

		// paid through the home app, as copied on an earlier start: the settings stay and nothing is posted
		nm.cancelAll();
		shadowOf(app).clearStartedServices();
		CheckSubscriptionsStatusTest.homeAppRunning(app, true);
		new BillingPreferencesEdit(app).saveProductIdStatus("subscriptions001", true);
		WallpaperHost paid = new WallpaperHost(Action.class, false, 1080, 1920);
		paid.setVisibility(true);
		assertEquals(R.drawable.bg2, image(engine(paid).get("bg")));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void analyticsCountsTheDayOutsidePreviewOnly() throws Exception {
		firstStart(1);
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.stopSession();
		WallpaperHost preview = new WallpaperHost(Action.class, true, 1080, 1920);
		assertNull(tracker.accountId);

		WallpaperHost host = new WallpaperHost(Action.class, false, 1080, 1920);
		assertNotNull(tracker.accountId);
		assertEquals("day_user_count/Twinkle/uistore.fieldsystem.twinkle_free/1", tracker.events.get(0));
		host.destroy();
		assertNull(tracker.accountId);
	}
}
