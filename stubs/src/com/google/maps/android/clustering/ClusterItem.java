/* Stand-in for the Maps utility library's com.google.maps.android.clustering.ClusterItem (not served as a jar). */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();
}
