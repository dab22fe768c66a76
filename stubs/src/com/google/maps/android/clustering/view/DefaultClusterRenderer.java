/*
 * Stand-in for the Maps utility library's
 * com.google.maps.android.clustering.view.DefaultClusterRenderer (not served as a jar). Each item's
 * marker options start at the item's position and are then filled by onBeforeClusterItemRendered.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {

	/**
	 * The context, map and manager are ignored here; the real renderer keeps them to draw markers
	 * and clusters.
	 */
	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
	}

	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	/** The options of the marker that stands for one item. */
	public MarkerOptions markerOptionsFor(T item) {
		MarkerOptions options = new MarkerOptions().position(item.getPosition());
		onBeforeClusterItemRendered(item, options);
		return options;
	}
}
