/*
 * Tests that CheckSubscriptionsStatus.checkHAStatus copies the home app's SUBSCRIPTION_01 flag
 * into this app's billing preferences while the home app runs, and writes false once it is no
 * longer running. homeAppRunning sets up that home app: an installed package, a running process of
 * the same name, and the flag in that package's preferences. ActionTest reuses it.
 */
package jp.co.teltetia.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckSubscriptionsStatusTest {

	/** The home app installed and running, with its subscriptions001 flag. */
	public static void homeAppRunning(Application app, boolean subscribed) throws Exception {
		PackageInfo home = new PackageInfo();
		home.packageName = ConstsCustom.HOME_APP_PACKAGE_NAME;
		home.applicationInfo = new ApplicationInfo();
		home.applicationInfo.packageName = home.packageName;
		// Gives the installed package a data directory inside this app's own storage, where the
		// home package context keeps its preferences file.
		home.applicationInfo.dataDir = app.getDir("home", 0).getPath();
		shadowOf(app.getPackageManager()).installPackage(home);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = home.packageName;
		// The process list holds only the home package, so a check of running processes finds it
		// by its process name.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		// commit writes at once, so the flag can be read as soon as checkHAStatus runs.
		app.createPackageContext(home.packageName, 0).getSharedPreferences(ConstsCustom.PURCHASED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(ConstsCustom.SUBSCRIPTION_01, subscribed).commit();
	}

	@Test
	public void copiesTheRunningHomeAppsFlagOrWritesFalse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BillingPreferencesEdit local = new BillingPreferencesEdit(app);
		homeAppRunning(app, true);
		new CheckSubscriptionsStatus(app).checkHAStatus();
		assertTrue(local.readProductIdStatus(ConstsCustom.SUBSCRIPTION_01));

		// The home app stays installed with its flag still true, and only its process is gone; a
		// false result shows the flag is copied only from a running home app.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
		new CheckSubscriptionsStatus(app).checkHAStatus();
		assertFalse(local.readProductIdStatus(ConstsCustom.SUBSCRIPTION_01));
	}
}
