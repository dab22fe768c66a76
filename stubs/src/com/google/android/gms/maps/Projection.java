/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection (not served as a jar).
 * The visible region is the box around the camera's target that its zoom level spans.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		// The box comes from the zoom alone, with no screen size or tilt; the real region is
		// measured from the rendered view.
		double halfSpan = 180 / Math.pow(2, camera.zoom);
		LatLng t = camera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - halfSpan / 2, t.longitude - halfSpan),
				new LatLng(t.latitude + halfSpan / 2, t.longitude + halfSpan)));
	}
}
