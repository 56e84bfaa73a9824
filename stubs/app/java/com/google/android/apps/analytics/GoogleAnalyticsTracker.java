/*
 * Stand-in for the analytics service's tracker, which no registry serves. It keeps the session
 * and the events it is given, and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	/** The account of the open session, or null when none is open. */
	public String accountId;
	public int dispatchPeriod;
	/** The events of the open session: category, action, label and value. */
	public final List<String> events = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		this.dispatchPeriod = dispatchPeriod;
		events.clear();
	}

	public void trackEvent(String category, String action, String label, int value) {
		if (accountId != null) {
			events.add(category + "/" + action + "/" + label + "/" + value);
		}
	}

	public void stopSession() {
		accountId = null;
	}
}
