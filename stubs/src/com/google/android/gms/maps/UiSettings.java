/* Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (not served as a jar): it keeps the settings. */
package com.google.android.gms.maps;

/**
 * Every flag here starts false; in the real class the compass, the my-location button and rotate
 * gestures start enabled.
 */
public final class UiSettings {
	private boolean zoomControls;
	private boolean compass;
	private boolean myLocationButton;
	private boolean rotateGestures;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}

	public boolean isCompassEnabled() {
		return compass;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGestures;
	}
}
