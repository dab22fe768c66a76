/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapView (not served as a jar).
 * It draws no map: it holds one GoogleMap stand-in and hands it to getMapAsync's callback on the
 * main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap map;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(getMap());
			}
		});
	}

	/** The map this view holds, as the renderer would show it. */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(getContext());
		}
		return map;
	}

	/**
	 * This is empty here, as are the other lifecycle calls; the real MapView shows no map until
	 * they are forwarded to it.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
