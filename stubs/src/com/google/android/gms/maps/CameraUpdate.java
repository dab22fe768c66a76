/* Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (not served as a jar). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
