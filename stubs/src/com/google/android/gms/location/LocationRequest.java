/* Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (not served as a jar). */
package com.google.android.gms.location;

/**
 * Setters keep any value given; the real LocationRequest throws IllegalArgumentException for an
 * unknown priority or a negative interval.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval = 60 * 60 * 1000;
	long fastestInterval = interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}
}
