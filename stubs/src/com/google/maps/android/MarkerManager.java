/*
 * Stand-in for the Maps utility library's com.google.maps.android.MarkerManager (not served as a
 * jar). As the map's marker-click, info-window-click and info-window-adapter listener, it hands each
 * event to the collection that holds the marker.
 */
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class MarkerManager implements GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener {

	private final GoogleMap map;
	private final Map<Marker, Collection> owners = new HashMap<Marker, Collection>();

	public class Collection {
		private GoogleMap.InfoWindowAdapter infoWindowAdapter;
		private GoogleMap.OnMarkerClickListener markerClickListener;
		private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

		public Marker addMarker(MarkerOptions options) {
			Marker marker = map.addMarker(options);
			owners.put(marker, this);
			return marker;
		}

		public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
			infoWindowAdapter = adapter;
		}

		public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
			markerClickListener = listener;
		}

		public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
			infoWindowClickListener = listener;
		}
	}

	public MarkerManager(GoogleMap map) {
		this.map = map;
	}

	public Collection newCollection() {
		return new Collection();
	}

	@Override
	public View getInfoWindow(Marker marker) {
		Collection c = owners.get(marker);
		return c != null && c.infoWindowAdapter != null ? c.infoWindowAdapter.getInfoWindow(marker) : null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		Collection c = owners.get(marker);
		return c != null && c.infoWindowAdapter != null ? c.infoWindowAdapter.getInfoContents(marker) : null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Collection c = owners.get(marker);
		return c != null && c.markerClickListener != null && c.markerClickListener.onMarkerClick(marker);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Collection c = owners.get(marker);
		if (c != null && c.infoWindowClickListener != null) {
			c.infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
