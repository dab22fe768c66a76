/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (not served as a jar).
 * A plain stand-in for the map renderer: it draws nothing and keeps what the app gives it (camera,
 * markers, listeners, UI settings). The methods under "the user's side" are what a touch on the
 * rendered map would do: they reach the listeners the app set.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.InfoWindowHost {

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private boolean myLocationEnabled;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindowView;
	private final Context context;

	GoogleMap(Context context) {
		this.context = context;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * The camera jumps at once and the listener runs before this returns; the real map moves over
	 * time and reports the change later.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.position;
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The flag is only stored here; the real map throws SecurityException when location permission
	 * is missing.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this);
		markers.add(marker);
		return marker;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	@Override
	public void showInfoWindow(Marker marker) {
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		infoWindowMarker = marker;
		infoWindowView = view;
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindowView = null;
		}
	}

	@Override
	public boolean isInfoWindowShown(Marker marker) {
		return infoWindowMarker == marker;
	}

	// --- the user's side: what a touch on the rendered map does ---

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** The view the info window adapter gave for the marker whose window is open, if any. */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	/** A tap on a marker: the listener first; unless it consumes the tap, the info window opens. */
	public void clickMarker(Marker marker) {
		// When the tap is not consumed, only the info window opens; the real map also centres the
		// camera on the marker.
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	/** A tap on the open info window. */
	public void clickInfoWindow() {
		if (infoWindowMarker != null && infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
	}

	/** A tap on the map away from any marker: it closes the info window. */
	public void clickMap(LatLng point) {
		infoWindowMarker = null;
		infoWindowView = null;
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/**
	 * A tap on the my-location button, shown while the location layer and the button are on. Unless
	 * the listener consumes it, the camera moves to the device's newest fix and keeps its zoom.
	 */
	public void clickMyLocationButton() {
		if (myLocationEnabled && uiSettings.isMyLocationButtonEnabled()
				&& (myLocationButtonClickListener == null
						|| !myLocationButtonClickListener.onMyLocationButtonClick())) {
			Location fix = FusedLocationProviderApi.newestLastKnown(context);
			if (fix != null) {
				animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(fix.getLatitude(), fix.getLongitude()), camera.zoom));
			}
		}
	}
}
