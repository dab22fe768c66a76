/* Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker, not served as a jar): it sends nothing. */
package com.google.android.gms.analytics;

public final class Tracker {
	Tracker() {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}
}
