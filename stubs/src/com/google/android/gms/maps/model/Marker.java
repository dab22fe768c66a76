/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (not served as a jar).
 * A marker keeps its position, title and icon; its info window is shown and hidden through the
 * map that holds it.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private final InfoWindowHost host;

	/** What the map does for a marker's info window. */
	public interface InfoWindowHost {
		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);
	}

	public Marker(MarkerOptions options, InfoWindowHost host) {
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
		this.host = host;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}
}
