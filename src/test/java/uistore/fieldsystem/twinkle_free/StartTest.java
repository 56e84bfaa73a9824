/*
 * Tests the launcher activity Start: when it is created, it shows a toast naming the wallpaper to
 * choose and starts the live wallpaper chooser for a result. It finishes only once that result
 * comes back.
 */
package uistore.fieldsystem.twinkle_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void toastThenWallpaperChooserThenFinish() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Start start = Robolectric.buildActivity(Start.class, launcher).setup().get();
		assertEquals("Choose \"Twinkle\" in the list of live wallpapers.", ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(start).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
		// Start stays open while the chooser is up; a cancelled result is enough to finish it.
		assertFalse(start.isFinishing());
		shadowOf(start).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertTrue(start.isFinishing());
	}
}
