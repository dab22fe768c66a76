/*
 * Stand-in for the Maps utility library's com.google.maps.android.clustering.ClusterManager (not
 * served as a jar). Plain: no grouping. Each added item gets its own marker in the marker
 * collection, with the options the renderer fills; a tap on that marker calls the item-click
 * listener with the item.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	private final MarkerManager markerManager;
	private final MarkerManager.Collection markers;
	private final Map<Marker, T> items = new HashMap<Marker, T>();
	/**
	 * This stays null until setRenderer is called, so addItems needs it first; the real manager
	 * builds a default renderer itself.
	 */
	private DefaultClusterRenderer<T> renderer;
	private OnClusterItemClickListener<T> itemClickListener;

	public ClusterManager(Context context, GoogleMap map) {
		markerManager = new MarkerManager(map);
		markers = markerManager.newCollection();
		markers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return itemClickListener != null && itemClickListener.onClusterItemClick(items.get(marker));
			}
		});
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
	}

	/**
	 * Markers appear at once, one per item; the real manager only adds items to its algorithm and
	 * draws after cluster() or a camera change, grouping nearby items.
	 */
	public void addItems(Collection<T> newItems) {
		for (T item : newItems) {
			items.put(markers.addMarker(renderer.markerOptionsFor(item)), item);
		}
	}

	public MarkerManager getMarkerManager() {
		return markerManager;
	}

	public MarkerManager.Collection getMarkerCollection() {
		return markers;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		itemClickListener = listener;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// every item already has its own marker: nothing to regroup
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return markerManager.onMarkerClick(marker);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		markerManager.onInfoWindowClick(marker);
	}
}
