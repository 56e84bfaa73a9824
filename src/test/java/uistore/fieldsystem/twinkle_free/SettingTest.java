/*
 * Tests the Setting activity. Each button or radio stores an int under its own key in
 * Action.SHARED_PREFS_NAME and updates the preview images. open() writes the first-start time
 * before building the activity, because the trial's state is read when the screen opens. If more
 * than the trial time has passed and no subscription is stored, the screen resets and locks its
 * choices. A stored subscriptions001 unlocks it. Other tests cover the shortcut row and the store
 * and web links.
 */
package uistore.fieldsystem.twinkle_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import jp.co.teltetia.billing.BillingPreferencesEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * ActionTest writes to these same preferences for the engine to read, so the values checked
	 * here are the ones the wallpaper uses.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(Action.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	/** Setting as the wallpaper chooser's settings button opens it, with the first start hours ago. */
	private Setting open(long hoursAgo) {
		// The first-start time in milliseconds. For example, hoursAgo 49 moves it back 176,400,000
		// ms.
		app.getSharedPreferences("pref1", Context.MODE_PRIVATE).edit()
				.putLong("key", System.currentTimeMillis() - hoursAgo * 3600000L).commit();
		// An explicit intent to Setting, then window focus given, as when the activity is shown on
		// screen.
		return Robolectric.buildActivity(Setting.class, new Intent().setClassName(app, Setting.class.getName()))
				.setup().windowFocusChanged(true).get();
	}

	private static int imageOf(Setting s, int id) {
		// getCreatedFromResId returns the drawable resource the ImageView was set from, so it can
		// be compared with R.drawable ids.
		return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void buttonsAndRadiosAreStoredAndShown() {
		Setting s = open(1);
		// With no rvalue stored, the preview shows r0.
		assertEquals(R.drawable.r0, imageOf(s, R.id.prevr));
		s.findViewById(R.id.ributton3).performClick();
		s.findViewById(R.id.bgbutton2).performClick();
		s.findViewById(R.id.heartbutton_b_4).performClick();
		s.findViewById(R.id.kradio3).performClick();
		s.findViewById(R.id.ch1a).performClick();
		// The keys and values set: ributton3 stores rvalue 3, bgbutton2 stores bgvalue 2,
		// heartbutton_b_4 stores hvalue 4, kradio3 stores rbkvalue 3, and ch1a stores rb0value 1.
		assertEquals(3, prefs.getInt("rvalue", -1));
		assertEquals(2, prefs.getInt("bgvalue", -1));
		assertEquals(4, prefs.getInt("hvalue", -1));
		assertEquals(3, prefs.getInt("rbkvalue", -1));
		assertEquals(1, prefs.getInt("rb0value", -1));
		assertEquals(R.drawable.r3, imageOf(s, R.id.prevr));
		assertEquals(R.drawable.bg2, imageOf(s, R.id.prevbg));
		assertEquals(R.drawable.h4, imageOf(s, R.id.prevh));
	}

	@Test
	public void defaultsRestoreAllEightValues() {
		prefs.edit().putInt("bgvalue", 1).putInt("rvalue", 2).putInt("jvalue", 3).putInt("hvalue", 4)
				.putInt("rb0value", 1).putInt("rb1value", 1).putInt("rbkvalue", 3).putInt("rbbgkvalue", 0).commit();
		Setting s = open(1);
		assertEquals(R.drawable.j3, imageOf(s, R.id.prevj));
		s.findViewById(R.id.defob).performClick();
		// The defaults are 0 for the first six keys and 1 for rbkvalue and rbbgkvalue. Every value
		// stored above differs from its default, so each key is shown to be reset.
		int[] expected = {0, 0, 0, 0, 0, 0, 1, 1};
		String[] keys = {"bgvalue", "rvalue", "jvalue", "hvalue", "rb0value", "rb1value", "rbkvalue", "rbbgkvalue"};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], expected[i], prefs.getInt(keys[i], -1));
		}
		assertEquals(R.drawable.j0, imageOf(s, R.id.prevj));
	}

	@Test
	public void trialOverAndUnpaidLocksTheScreen() {
		prefs.edit().putInt("rvalue", 2).commit();
		Setting s = open(49);
		// Opening at 49 hours without a subscription has already reset the stored rvalue from 2 to
		// 0.
		assertEquals(0, prefs.getInt("rvalue", -1));
		assertEquals(R.drawable.kagi, imageOf(s, R.id.ributton3));
		s.findViewById(R.id.ributton3).performClick();
		s.findViewById(R.id.bgbutton2).performClick();
		s.findViewById(R.id.kradio3).performClick();
		// While locked, none of the three clicks stores anything, and the defaults button takes no
		// clicks.
		assertFalse(s.findViewById(R.id.defob).isClickable());
		assertEquals(0, prefs.getInt("rvalue", -1));
		assertEquals(0, prefs.getInt("bgvalue", -1));
		// rbkvalue reads 1, its default, not the 3 that kradio3 would store.
		assertEquals(1, prefs.getInt("rbkvalue", -1));

		// A stored subscriptions001 is enough, even after the trial: the next open shows the
		// normal rb3 image and stores the choice.
		new BillingPreferencesEdit(app).saveProductIdStatus("subscriptions001", true);
		Setting paid = open(49);
		assertEquals(R.drawable.rb3, imageOf(paid, R.id.ributton3));
		paid.findViewById(R.id.ributton3).performClick();
		assertEquals(3, prefs.getInt("rvalue", -1));
	}

	@Test
	public void shortcutButtonStartsShortcutWhichAsksTheLauncher() {
		Setting s = open(1);
		// the shortcut's row is the last: scrolled to, as a user does
		s.getListView().setSelection(s.getListView().getCount() - 1);
		// Idling lets the list lay out its last row, so scbutton can be found.
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.scbutton).performClick();
		Intent started = shadowOf(s).getNextStartedActivity();
		assertEquals(Shortcut.class.getName(), started.getComponent().getClassName());

		Shortcut shortcut = Robolectric.buildActivity(Shortcut.class, started).setup().get();
		// Setting up Shortcut sends the launcher's INSTALL_SHORTCUT broadcast with the name, icon
		// and an intent for Setting, and the activity then finishes.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
		assertEquals(app.getString(R.string.shortcut), broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.icon), icon.resourceName);
		Intent target = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Setting.class.getName(), target.getComponent().getClassName());
		assertTrue(shortcut.isFinishing());
	}

	@Test
	public void linksOpenTheStoreAndTheWebsites() {
		Setting s = open(1);
		s.findViewById(R.id.purchase_am).performClick();
		// purchase_am opens the store page of the paid package; the other two links open addresses
		// taken from string resources.
		assertEquals("market://details?id=uistore.fieldsystem.twinkle", shadowOf(s).getNextStartedActivity().getDataString());
		s.findViewById(R.id.purchase_ui).performClick();
		assertEquals(app.getString(R.string.uistore_trial), shadowOf(s).getNextStartedActivity().getDataString());
		s.findViewById(R.id.uistore_layout).performClick();
		assertEquals(app.getString(R.string.uistore), shadowOf(s).getNextStartedActivity().getDataString());
	}
}
