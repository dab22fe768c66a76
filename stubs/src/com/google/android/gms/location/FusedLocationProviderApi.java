/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (not
 * served as a jar). It hands on to the framework's LocationManager: the newest last-known fix of
 * its providers, and updates from the enabled ones (GPS for high accuracy, else the network).
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> registered =
			new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager manager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		return newestLastKnown(client.getContext());
	}

	/** The newest last-known fix of all providers; the map stand-in's my-location button uses it too. */
	public static Location newestLastKnown(Context context) {
		Location newest = null;
		LocationManager lm = manager(context);
		for (String provider : lm.getAllProviders()) {
			Location fix = lm.getLastKnownLocation(provider);
			if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
				newest = fix;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		// Nothing checks that the client is connected; the library throws IllegalStateException
		// when it is not.
		removeLocationUpdates(client, listener);
		LocationManager lm = manager(client.getContext());
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				|| !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		registered.put(listener, forward);
		// Paces updates by fastestInterval on the main looper; the library aims at the request's
		// interval and delivers on the calling thread's looper.
		lm.requestLocationUpdates(provider, request.fastestInterval, 0, forward, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward = registered.remove(listener);
		if (forward != null) {
			manager(client.getContext()).removeUpdates(forward);
		}
	}
}
