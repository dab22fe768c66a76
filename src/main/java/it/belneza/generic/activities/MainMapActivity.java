/*
 * Shows fuel stations as clustered markers on a map and walks the user through reporting a missing
 * station by email. The map arrives asynchronously through onMapReady, so any centre asked for
 * earlier (saved state, launch extras, search results, the device fix) is parked in pendingCenter
 * and applied once the map exists. Location comes from a Play services client that is connected in
 * onResume and disconnected in onPause. The report is a chain of dialogs that pass one Stazione
 * along, each filling a field, until sendReportEmail builds the message. A screen wake lock
 * follows the charger state through a receiver registered in onResume and unregistered in onPause.
 */
package it.belneza.generic.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SearchRecentSuggestionsProvider;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import it.belneza.generic.adapter.StationListAdapter;
import it.belneza.generic.data.AppSettings;
import it.belneza.generic.data.FuelType;
import it.belneza.generic.data.Stazione;
import it.belneza.generic.data.StationItem;
import it.belneza.generic.data.StationRepository;
import it.belneza.generic.geocode.GeocoderHelper;
import it.belneza.generic.marker.StationMarkerRenderer;
import it.belneza.gpl.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainMapActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

	/**
	 * Created in onMapReady, so it is null until the map is ready; loadStations dereferences it
	 * and must not run earlier.
	 */
	private ClusterManager<Stazione> clusterManager;
	StationMarkerRenderer markers;

	private MapView mapView;
	private GoogleMap map;

	/**
	 * Last device fix seen by this screen. The report flow reads it for accuracy, age, nearby
	 * stations, coordinates and the accuracy text in the message.
	 */
	Location lastLocation = null;
	GoogleApiClient apiClient;
	AlertDialog dialog = null;
	AppSettings settings = new AppSettings();
    boolean stationsLoaded = false;

	/**
	 * Set by the cluster item click listener just before the map builds the info window; the info
	 * window methods read this instead of the marker they receive.
	 */
	private Stazione selectedStation;
	/**
	 * Centre requested while map was still null; onMapReady applies it and clears it.
	 */
	private LatLng pendingCenter = null;

    private BroadcastReceiver powerReceiver;
	PowerManager.WakeLock wakeLock;
	StationRepository stationDb;

	private void centerOn(double lat, double lon) {
		animateTo(new LatLng(lat, lon));
	}

	public static void start(Activity context) {
		context.startActivity(new Intent(context, MainMapActivity.class));
	}

	private void centerOnLocation(Location location) {
		animateTo(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	/**
	 * Does nothing for a null point. Before onMapReady has set the map, the point is kept and
	 * onMapReady moves the map there.
	 */
	private void animateTo(LatLng point) {
		if (point != null && map == null) {
			pendingCenter = point;
		} else if (point != null) {
			// Zooms below 13 are raised to 15 so a far-out view lands close enough to read; e.g.
			// zoom 10 becomes 15, while zoom 14 is kept.
			float z = map.getCameraPosition().zoom;
			if (z<13) z=15;
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, z));
		}
	}

	/**
	 * Third report dialog: stores the typed station name, then opens the address dialog with the
	 * same Stazione.
	 */
	private void showNameDialog(final Stazione station) {
		LayoutInflater inflater = LayoutInflater.from(this);
		@SuppressLint("InflateParams")
		final View view = inflater.inflate(R.layout.alert_dialog_text_entry, null);

		new AlertDialog.Builder(this).setTitle(R.string.segnalazione_name_dialog_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText etName = (EditText) view.findViewById(R.id.search_edit);
						station.name = etName.getText().toString();
						showAddressDialog(station);
					}
				}).show();
	}

    /**
     * Turning the layer on with both GPS and network providers off opens the system location
     * settings instead and leaves the layer as it is. Turning it off never opens settings, and
     * before the map exists nothing changes.
     */
    private void setLocationLayer(boolean show) {
        if (show && !isLocationEnabled()) {
            openLocationSettings();
        } else {
		    if (map != null) {
			    map.setMyLocationEnabled(show);
            }
        }
	}

	/**
	 * Fourth report dialog, pre-filled with whatever address the background reverse geocode in
	 * showFuelSelection has written by the time it opens; the user can edit it before the company
	 * dialog.
	 */
	private void showAddressDialog(final Stazione station) {
		LayoutInflater inflater = LayoutInflater.from(this);
		@SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.alert_dialog_text_entry, null);

		EditText etName = (EditText) view.findViewById(R.id.search_edit);
		etName.setText(station.address);

		AlertDialog.Builder addrDialog = new AlertDialog.Builder(this);
		addrDialog.setTitle(R.string.segnalazione_address_dialog_title)
				.setMessage(R.string.segnalazione_address_dialog_descr)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText etName = (EditText) view.findViewById(R.id.search_edit);
						station.address = etName.getText().toString();
						showCompanyDialog(station);
					}
				});
		addrDialog.create().show();
	}

	/**
	 * Both coordinate keys must be present, otherwise nothing changes and false is returned. On
	 * success, follow-position mode is switched off so the restored centre is not replaced by the
	 * device position.
	 */
	private boolean restoreCenter(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("CenterLongitude") && savedInstanceState.containsKey("CenterLatitude")) {
			settings.setUsePosition(this, false);
            setLocationLayer(false);
			centerOn(savedInstanceState.getDouble("CenterLatitude"), savedInstanceState.getDouble("CenterLongitude"));
			return true;
		}
		return false;
	}

	/**
	 * Only ACTION_SEARCH intents are handled; others are ignored.
	 */
	private void handleSearchIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// register recent query
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					getString(R.string.package_name) + ".RecentSuggestionProvider",
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(query, null);

			GeocoderHelper.geocodeAddress(this, new GeocoderHelper.LocationCallback() {
				@Override
				@SuppressLint("NewApi")
				public void onLocation(double lat, double lon) {
					// A found place wins over the device position: follow mode is cleared and the
					// menu rebuilt so it reflects the new setting.
					centerOn(lat, lon);
					if (settings.isUsePosition()) {
						settings.setUsePosition(MainMapActivity.this, false);
                        setLocationLayer(false);
						invalidateOptionsMenu();
					}
				}
			}, query);
		}
	}

	/**
	 * Last report dialog: the company text is not stored on the station but handed straight to
	 * sendReportEmail.
	 */
	private void showCompanyDialog(final Stazione station) {
		LayoutInflater inflater = LayoutInflater.from(this);
		@SuppressLint("InflateParams")
		final View view = inflater.inflate(R.layout.alert_dialog_text_entry, null);

		new AlertDialog.Builder(this).setTitle(R.string.segnalazione_company_dialog_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText etName = (EditText) view.findViewById(R.id.search_edit);
						String company = etName.getText().toString();
						sendReportEmail(station, company);
					}
				}).show();
	}

	/**
	 * A fix is accepted only with accuracy of at most 200 and an age of at most 2 * 60 * 1000 =
	 * 120000 ms by the wall clock. Otherwise only an informative dialog is shown and the report
	 * stops. The newest fix the device has is checked, so a retry after a better fix succeeds.
	 */
	private void reportMissingStation() {
		Location newest = getLastKnownLocation();
		if (newest != null) {
			lastLocation = newest;
		}

		// For example, a fix with accuracy 150 taken 90000 ms ago passes; accuracy 250, or an age
		// of 130000 ms, shows the message instead.
		if (lastLocation == null || lastLocation.getAccuracy() > 200 || (System.currentTimeMillis() - lastLocation.getTime()) > (2 * 60 * 1000)) {
			new AlertDialog.Builder(this).setMessage(R.string.newstation_wantsmoreaccuracy)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else {
			confirmPosition();
		}
	}

	/**
	 * Second step of the report: the user confirms being at the station before the nearby check
	 * runs.
	 */
	private void confirmPosition() {
		new AlertDialog.Builder(this).setTitle(R.string.menu_distributore_mancante)
				.setMessage(R.string.segnalazione_be_in_front_of)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// next step: warn about nearby existing stations
						checkExistingStations();
					}
				}).setNegativeButton(android.R.string.no, null)
				.show();
	}

	/**
	 * Looks up stored stations within 800 of the last fix so the user can see whether the station
	 * is already known. With no nearby stations it goes straight on to the fuel dialog.
	 */
	private void checkExistingStations() {
		double lat = 0;
		double lon = 0;
		if (lastLocation != null) {
			lat = lastLocation.getLatitude();
			lon = lastLocation.getLongitude();
		}

		// A zero latitude or longitude, including the defaults when there is no fix, skips the
		// lookup and goes straight to the fuel dialog.
		if (lat == 0 || lon == 0) {
			showFuelSelection();
			return;
		}

		List nearItems = stationDb.findStationsNear(this, lat, lon, 800);
		if (nearItems == null || nearItems.size() == 0) {
			showFuelSelection();
		} else {
			// Sorted by distance from lastLocation, so the nearest known station is listed first.
			Collections.sort(nearItems, StationItem.getDistanceComparator(lastLocation));

			new AlertDialog.Builder(this).setTitle(R.string.segnalazione_check_existing_stations)
					.setInverseBackgroundForced(true)
					.setAdapter(new StationListAdapter(this, nearItems, lastLocation), null)
					.setPositiveButton(R.string.segnalazione_itsnotpresent, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showFuelSelection();
						}
					}).setNegativeButton(R.string.segnalazione_already_present, null)
					.show();
		}
	}

	/**
	 * Fifth step: creates the Stazione that the following dialogs fill, starts a background
	 * reverse geocode of its position, and shows a multi-choice fuel list.
	 */
	private void showFuelSelection() {
		final Stazione station = new Stazione();
		if (lastLocation != null) {
			station.position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		}

		// Reverse-geocode the address
		if (station.position.latitude == 0 || station.position.longitude == 0) {
			station.address = "";
		} else {
			// Runs off the main thread because Geocoder.getFromLocation blocks. It writes
			// station.address directly while the fuel dialog is already showing, and an
			// IOException leaves the address unset.
			new AsyncTask<Void,Void,Void>() {
				@SuppressWarnings("deprecation")
                @Override
				protected Void doInBackground(Void... params) {
					Geocoder gcd = new Geocoder(MainMapActivity.this);
					try {
						List<Address> addrList = gcd.getFromLocation(station.position.latitude, station.position.longitude, 1);
						if (addrList != null && addrList.size() > 0) {
							StringBuilder sb = new StringBuilder();
							// Drops the text after the last comma of the first line; e.g. "A 1, B"
							// becomes "A 1". The remaining lines follow, each on its own line.
							if (addrList.get(0).getAddressLine(0).contains(",")) {
								sb.append(addrList.get(0).getAddressLine(0).substring(0, addrList.get(0).getAddressLine(0).lastIndexOf(","))).append("\n");
							} else {
								sb.append(addrList.get(0).getAddressLine(0)).append("\n");
							}
							for (int ix = 1; ix <= addrList.get(0).getMaxAddressLineIndex(); ix++) {
								sb.append(addrList.get(0).getAddressLine(ix)).append("\n");
							}

							// remove trailing newline character
							sb.delete(sb.length()-1, sb.length());
							station.address = sb.toString();
						}
					} catch (IOException e) {
					}
					return null;
				}
			}.execute();
		}

		// Item indexes in the dialog match indexes in this array, so the click listener maps
		// "which" back to a FuelType.
		final FuelType[] fuels = FuelType.getDefaultOrder();
		CharSequence[] fuelNames = new CharSequence[fuels.length];
		int ix = 0;
		for (FuelType fuel: fuels) {
			fuelNames[ix++] = getString(fuel.getNameResId());
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.segnalazione_select_combustibles_dialog_title)
				.setMultiChoiceItems(fuelNames, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked) {
							station.enableFuel(fuels[which]);
						} else {
							station.disableFuel(fuels[which]);
						}
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes on OK in any case; with no fuel ticked a warning is
						// shown and the report ends, and it must be started again from the menu.
						if (!station.hasAnyFuel()) {
							new AlertDialog.Builder(MainMapActivity.this)
									.setTitle(R.string.attenzione)
									.setMessage(R.string.select_atleast_one_fuel)
									.setPositiveButton(android.R.string.ok, null)
									.show();
						} else {
							showNameDialog(station);
						}
					}
				})
				.show();
	}

	/**
	 * Must run after clusterManager is created in onMapReady. The company filter is read from
	 * settings at this moment.
	 */
	private void loadStations() {
		// Loads every station within fixed box bounds at once, filtered by the company filter.
		// Items are added to the cluster manager, which does the per-view rendering.
		List<Stazione> data = stationDb.loadStationsInBox(this, 30, 50, 5, 20, settings.getCompanyFilter(), null);
		clusterManager.addItems(data);
		stationsLoaded = true;
	}

	/**
	 * Called from onResume so a device already on the charger gets the lock without waiting for a
	 * power broadcast.
	 */
	private void updateWakeLock() {
		if (isPluggedIn()) {
			acquireWakeLock();
		} else {
			releaseWakeLock();
		}
	}

	/**
	 * Returns null without a client, when the client is not connected, or when the fused provider
	 * has no fix.
	 */
	private Location getLastKnownLocation() {
        if (apiClient != null && apiClient.isConnected()) {
            Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (loc != null) {
                return loc;
            }
        }
		return null;
	}

	/**
	 * True if either the GPS or the network provider is enabled; both off gives false.
	 */
	private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void openLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Reloads settings each time, so a marker size changed elsewhere takes effect on resume or
     * after returning from another screen.
     */
    private void refreshMarkers() {
		settings.loadSettings(this);
		if (markers != null)
			markers.setIconSize(settings.markerSize);
	}

	/**
	 * getMapAsync is requested only while no map is held, so repeated resumes do not rebuild the
	 * clusters.
	 */
	private void initMap() {
		if (this.map == null) {
			mapView.getMapAsync(this);
		}
	}

	@Override
	public View getInfoWindow(final Marker marker) {
		// use default frame and infoWindow contents
		return null;
	}

	// --- Location Services methods ---

	@Override
	public void onConnectionSuspended(int cause) {
		// just wait...
	}

	/**
	 * Falls back to the location stored in AppSettings. The map is centered only while
	 * lastLocation is still null, so a reconnect does not move a map the user has already placed,
	 * and not over a centre restored in onCreate that still waits for the map.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Location last = getLastKnownLocation();
		if (last==null) {
			last = AppSettings.getLastLocation(this);
		}
		if (lastLocation == null && last != null) {
			lastLocation = last;
			if (pendingCenter == null) {
				centerOnLocation(lastLocation);
			}
		}
	}

	/**
	 * Request code 7 is matched in onActivityResult, where a successful resolution reconnects the
	 * client.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, 7);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 7).show();
		}
	}

	// --- End of Location Services methods ---

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map is stored first, so animateTo calls made from here on move the camera instead of
		// parking a centre.
		this.map = googleMap;
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(true);
		map.setMyLocationEnabled(true);
		map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				// This Listener doesn't consume the event, so the map is centered and zoomed on GPS location 
				if (!isLocationEnabled()) {
                    openLocationSettings();
					return true; // consume
                } else {
					settings.setUsePosition(MainMapActivity.this, true);
					setLocationLayer(true);
					return false;
				}
			}
		});
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Any tap on the map leaves follow-position mode and hides the location layer.
				settings.setUsePosition(MainMapActivity.this, false);
                setLocationLayer(false);
			}
		});

		// The renderer is installed before loadStations adds items, so the first markers are drawn
		// with the configured icon size.
		clusterManager = new ClusterManager<Stazione>(this, map);
		markers = new StationMarkerRenderer(this, map, clusterManager);
		markers.setIconSize(settings.markerSize);
		clusterManager.setRenderer(markers);
		loadStations();

		// Wires the map to the cluster manager. setOnMarkerClickListener is called twice, and the
		// later call, with the marker manager, is the one in effect. The marker collection then
		// routes info window contents and clicks back to this activity.
		map.setOnCameraChangeListener(clusterManager);
		map.setOnMarkerClickListener(clusterManager);
		map.setInfoWindowAdapter(clusterManager.getMarkerManager());
		map.setOnMarkerClickListener(clusterManager.getMarkerManager());
		map.setOnInfoWindowClickListener(clusterManager.getMarkerManager());
		clusterManager.getMarkerCollection().setOnInfoWindowAdapter(this);
		// The clicked station is recorded before the info window is built, because getInfoContents(Marker) and
		// onInfoWindowClick read selectedStation rather than the marker. Returning false keeps the
		// default marker handling.
		clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Stazione>() {
			@Override
			public boolean onClusterItemClick(Stazione stazione) {
				selectedStation = stazione;
				return false;
			}
		});
		clusterManager.getMarkerCollection().setOnInfoWindowClickListener(this);

		// A centre asked for before the map was ready (restored, searched or the device position).
		if (pendingCenter != null) {
			animateTo(pendingCenter);
			pendingCenter = null;
		}
	}
    
    //--- Segnalazione Utenti ---
    void sendReportEmail(Stazione data, String company) {
    	String accStr = "?";
    	if (lastLocation == null) {
    		lastLocation = getLastKnownLocation();
    	}

    	if (lastLocation != null) {
    		// Accuracy is rounded to whole units, e.g. 12.6 gives "13 m"; with no fix at all the
    		// text stays "?".
    		accStr = String.format(Locale.getDefault(), "%1$.0f m", lastLocation.getAccuracy());
		}

    	String body = String.format(getResources().getString(R.string.segnalazione_nuova_stazione), data.name, company, data.address, data.toCoordinateString(), accStr, data.getFuelTypeNames());
    
    	Intent i = new Intent(Intent.ACTION_SEND);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
     	i.setType("plain/text");
     	i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@fuelapp.example" });
     	
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.segnalazione_subject_nuovo)); 
		i.putExtra(Intent.EXTRA_TEXT, body);  
		       
		startActivity(i);
	}

	@Override
	public View getInfoContents(Marker marker) {
		View infoView = null;

		if (selectedStation != null) {
			infoView = getLayoutInflater().inflate(R.layout.infobox, null);

			TextView title = (TextView) infoView.findViewById(R.id.polaris__title);
			title.setText(selectedStation.name);
			TextView description = (TextView) infoView.findViewById(R.id.polaris__subtitle);
			description.setText(selectedStation.getAddressLabel());
			ImageView img = (ImageView) infoView.findViewById(R.id.image);
			img.setImageResource(Stazione.getCompanyIcon(selectedStation.getCompanyCode()));
		}

		return infoView;
	}

	/**
	 * Opens the details screen for the station last clicked, passing its id and 0.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		if (selectedStation != null) {
			StationDetails.start(this, selectedStation.stationId, 0);
			marker.hideInfoWindow();
		}
	}

	/**
	 * Does nothing unless keepScreenOn is set. The lock is created on first use and acquired only
	 * when not already held, so repeated power events do not stack acquisitions.
	 */
	protected void acquireWakeLock() {
	    if (settings.keepScreenOn) {
            if (wakeLock == null) {
                // lazy loading: first call, create wakeLock via PowerManager.
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AndroidFuel");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
	}
	
	/**
	 * Reads the sticky battery broadcast without registering a receiver. Only AC and USB count as
	 * plugged in; a missing extra gives -1, which returns false.
	 */
	public boolean isPluggedIn() {
	    Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}	

	protected void releaseWakeLock() {
	    if (wakeLock != null && wakeLock.isHeld())
	    	wakeLock.release();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Code 5 returns early after its own refresh. Code 7 reconnects on success and then
	    // continues to the centre check and refresh below.
	    switch (requestCode) {
            case 5: // Search Results
                if (settings.isUsePosition()) {
                    // Follow mode is kept only if a location provider is still on after returning;
                    // otherwise it is switched off with the layer.
                    if (!isLocationEnabled()) {
                        settings.setUsePosition(this, false);
                        setLocationLayer(false);
                    } else {
                        setLocationLayer(true);
                    }
                    invalidateOptionsMenu();
                }
                refreshMarkers();
                invalidateOptionsMenu();
                return;
            case 7: // Google Play Location Services
                switch (resultCode) {
                    case RESULT_OK:
                        if (apiClient != null) {
                            apiClient.connect();
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
	    
	    if (resultCode == RESULT_OK && data != null) {
	    	Bundle b = data.getExtras();
	    	// A result carrying both centre keys moves the map there and ends follow mode, the
	    	// same way a restored state does.
	    	if (b != null && b.containsKey("CenterLongitude") && b.containsKey("CenterLatitude")) {
                settings.setUsePosition(this, false);
                setLocationLayer(false);
	    		centerOn(b.getDouble("CenterLatitude"), b.getDouble("CenterLongitude"));
	    	}
		}
	    
		refreshMarkers();
		invalidateOptionsMenu();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before restoreCenter so the repository exists whenever the report flow runs.
		stationDb = new StationRepository(this);
		
		setContentView(R.layout.mainmapview);
		mapView = ((MapView)findViewById(R.id.map));
		// MapView needs its lifecycle forwarded by hand; this call and the matching ones in
		// onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState keep it in step.
		mapView.onCreate(savedInstanceState);

		if (getSupportActionBar()!=null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// The client is only built here; connecting is left to onResume.
		apiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
                .addOnConnectionFailedListener(this)
				.addConnectionCallbacks(this)
				.build();
		
		// Created here but registered in onResume and unregistered in onPause, so the pair stays
		// balanced across each pause.
		powerReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	String action = intent.getAction();
		        if (action.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED))
		        	acquireWakeLock();
		        else if (action.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED))
		        	releaseWakeLock();  
		    }
		};
		
		// Restore the map center from the saved state, or else from the launching intent
        if (savedInstanceState != null) {
            // The map is not ready yet, so a restored centre is parked in pendingCenter and
            // applied in onMapReady.
            restoreCenter(savedInstanceState);
        } else {
            restoreCenter(getIntent().getExtras());
        }
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
				
	    // The search view is added in code with this activity's searchable info, so a submitted
	    // query comes back as a search intent handled by handleSearchIntent.
	    SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.search_hint));

	    // Assumes current activity is the searchable activity
	    SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    
	    MenuItem searchMenuItem = menu.add("Search").setIcon(android.R.drawable.ic_menu_search);
	    MenuItemCompat.setActionView(searchMenuItem, searchView);
	    MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    
		return true;
    }

	@Override
	public void onDestroy() {
		mapView.onDestroy();
	    super.onDestroy();
	}

	@Override
	public void onLowMemory() {
	    super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onNewIntent(Intent intent) {
	    setIntent(intent);
	    handleSearchIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		if (id == R.id.MENU_MISSING_STATION) {
			reportMissingStation();
        } else if (id == R.id.MENU_ABOUT) {
			AboutActivity.start(this);
        } else if (id == android.R.id.home) {
			this.finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
	
		return ret;
	}

	@Override
	protected void onPause() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
		// Unregistering here pairs with the registration in onResume; the lock is released so the
		// screen is not held on while paused.
		unregisterReceiver(powerReceiver);
		releaseWakeLock();
		if (map != null) {
			// Stores the centre of the visible region so the map position is kept across leaving
			// the screen.
			AppSettings.saveLatLng(this, map.getProjection().getVisibleRegion().latLngBounds.getCenter());
		}
		mapView.onPause();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();

		refreshMarkers();
        // The client is called only when it is neither connected nor connecting. Otherwise
        // lastLocation is refreshed right away.
        if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        } else {
            // Reached when the client is already connected or connecting; a client that is still
            // connecting returns null here, and onConnected fills lastLocation later.
            lastLocation = getLastKnownLocation();
        }

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(powerReceiver, filter);		
		// Runs after the receiver is registered, so both the current charger state and later
		// changes are covered.
		updateWakeLock();

		mapView.onResume();
		initMap();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Disconnects only while still connected; onPause has normally disconnected already.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onStop();
	}
}
