/*
 * Base activity for station lists: subclasses load stations on a background thread and show them
 * on the UI thread. The reference location can come from saved state or intent extras, from the
 * last stored location, from the fused location provider through GoogleApiClient, or from a
 * geocoded search query. Each new location goes through refreshLocation, which starts a station
 * load and an address lookup at the same time. onResume connects the client, onConnected seeds the
 * location and starts updates when the use-position setting is on, and onPause stops the updates,
 * stores the location and disconnects.
 */
package it.belneza.generic.activities.lists;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SearchRecentSuggestionsProvider;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;


import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import it.belneza.generic.NavigatorChooser;
import it.belneza.generic.activities.MainMapActivity;
import it.belneza.generic.activities.PhotoActivity;
import it.belneza.generic.activities.StationDetails;
import it.belneza.generic.data.AppSettings;
import it.belneza.generic.data.Stazione;
import it.belneza.generic.data.StationItem;
import it.belneza.generic.data.StationRepository;
import it.belneza.generic.geocode.GeocoderHelper;
import it.belneza.gpl.R;

import java.io.IOException;
import java.util.List;

public abstract class ListOfStationsActivity extends AppCompatActivity implements
    AdapterView.OnItemClickListener,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener,
    GoogleApiClient.ConnectionCallbacks {

        private ListView listView;
        /**
         * Kept from onCreateOptionsMenu so that a finished search can collapse the search view.
         */
        private MenuItem searchMenuItem;
        /**
         * Created in onCreate, before any load task can use it.
         */
        protected StationRepository database;
        AppSettings settings = new AppSettings();
        /**
         * Shared by the location callbacks, the search callback, the menus and the load tasks. It
         * is null until one of those sources supplies a position.
         */
        private Location currentLocation = null;

        GoogleApiClient googleApiClient;
        /**
         * Built in onCreate with ids 1 to 8, which the quick action switch reads back.
         */
        ActionItem detailsAction;
        ActionItem setFavouriteAction;
        ActionItem unsetFavouriteAction;
        ActionItem navigateAction;
        ActionItem mapAction;
        ActionItem callAction;
        ActionItem photoAction;
        ActionItem webAction;

        /**
         * getMaxAddressLineIndex is -1 when there are no lines. First line A with locality B gives
         * "A - B", locality only gives " - B", and neither gives an empty string.
         */
        private String formatAddress(Address address) {
                StringBuilder addrBuilder = new StringBuilder();
                if (address.getMaxAddressLineIndex() > -1)
                        addrBuilder.append(address.getAddressLine(0));
                if (address.getLocality() != null)
                        addrBuilder.append(" - ").append(address.getLocality());
                return addrBuilder.toString();
        }

        /**
         * The action ids in this switch must match the first argument given to each ActionItem in
         * onCreate.
         */
        private void showStationMenu(View v, final Stazione station) {
            QuickAction quickAction = new QuickAction(this);
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    // Cases 3 and 4 reload the list with the current location so the row shows the
                    // new favourite state.
                    switch (actionId) {
                        case 1:
                            StationDetails.start(ListOfStationsActivity.this, station.stationId, 0);
                            break;

                        case 2:
                            navigateTo(station);
                            break;

                        case 3: {
                                Stazione.updateFavourite(ListOfStationsActivity.this, station.stationId, true);
                                new LoadStationsTask().execute(currentLocation);
                                break;
                            }

                        case 4: {
                                Stazione.updateFavourite(ListOfStationsActivity.this, station.stationId, false);
                                new LoadStationsTask().execute(currentLocation);
                                break;
                            }

                        case 5:
                            dialNumber(station.phone);
                            break;

                        case 6:
                                PhotoActivity.start(ListOfStationsActivity.this, station, station.name, currentLocation);
                                break;

                        case 7:
                            openWebsite(station);
                            break;

                        case 8:
                            showOnMap(station);
                            break;
                    }
                }

            });

            quickAction.addActionItem(detailsAction);
            // Only the favourite action that fits the station's current state is added.
            if (station.isFavourite()) {
                quickAction.addActionItem(unsetFavouriteAction);
            } else {
                quickAction.addActionItem(setFavouriteAction);
            }
            quickAction.addActionItem(photoAction);
            quickAction.addActionItem(navigateAction);
            quickAction.addActionItem(mapAction);
            // The call action is added only when the phone string is not empty.
            if (station.phone.length()!=0) quickAction.addActionItem(callAction);
            quickAction.addActionItem(webAction);

            quickAction.setAnimStyle(4);
            quickAction.show(v);
        }

        private void openWebsite(Stazione station) {
            // The station id is appended to a fixed base URL, and the page is opened with
            // ACTION_VIEW.
            String url = "http://www.fuel-prices.example/distributori/" + station.stationId;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }

        /**
         * Does nothing when the client is not connected. onConnected calls it again with the
         * setting's value once the connection is made.
         */
        private void requestLocationUpdates(boolean enable) {
            if (enable) {
                if (googleApiClient != null && googleApiClient.isConnected()) {
                // Interval 5 * 60 * 1000 = 300000 ms, so updates come every five minutes, but they
                // may arrive as often as every 5000 ms when other apps request fixes.
                LocationRequest locationRequest = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setInterval(5 * 60 * 1000)
                            .setFastestInterval(5 * 1000);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                            locationRequest,
                            this);
                }
            } else {
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                }
            }
        }

        private void navigateTo(Stazione station) {
                if (NavigatorChooser.hasNavigator(this))
                        NavigatorChooser.navigateTo(this, station.position);
                else
                        Toast.makeText(this, R.string.missing_navigation_intent, Toast.LENGTH_LONG).show();
        }

        private void handleSearchIntent(Intent intent) {
                // Intents other than search are ignored.
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    final String query = intent.getStringExtra(SearchManager.QUERY);
                    // The query is stored as a recent suggestion under the authority made of
                    // package_name plus ".RecentSuggestionProvider".
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    getString(R.string.package_name) + ".RecentSuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                    suggestions.saveRecentQuery(query, null);

                    GeocoderHelper.geocodeAddress(this, new GeocoderHelper.LocationCallback() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onLocation(double latitude, double longitude) {
                            // The existing Location object is reused when there is one, so only
                            // its coordinates change.
                            if (currentLocation == null)
                                currentLocation = new Location("custom");

                            currentLocation.setLatitude(latitude);
                            currentLocation.setLongitude(longitude);

                            // Following the device position is turned off and saved, because later
                            // fixes in onLocationChanged would otherwise replace the searched
                            // place.
                            if (settings.isUsePosition()) {
                                settings.setUsePosition(ListOfStationsActivity.this, false);
                                requestLocationUpdates(false);
                                invalidateOptionsMenu();
                            }

                            if (searchMenuItem != null) {
                                MenuItemCompat.collapseActionView(searchMenuItem);
                            }

                            refreshLocation(currentLocation);
                        }
                    }, query);
                }
        }

        private void showOnMap(Stazione station) {
                Intent intent = new Intent(this, MainMapActivity.class);
                intent.putExtra("CenterLongitude", station.position.longitude);
                intent.putExtra("CenterLatitude", station.position.latitude);
                this.startActivity(intent);
        }

        /**
         * Returns null while the client is not connected, or when the provider has no fix.
         */
        private Location getLastLocation() {
                Location location = null;
                if (googleApiClient!=null && googleApiClient.isConnected())
                        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                return location;
        }

        /**
         * Returns true when either the GPS or the network provider is on.
         */
        private boolean isLocationEnabled() {
                LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                return gpsEnabled || networkEnabled;
        }

        private void openLocationSettings() {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        /**
         * Each fix becomes the reference, and the list and the address line are reloaded.
         */
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            refreshLocation(location);
        }

        @Override
        public void onConnected(Bundle bundle) {
            // When the fused provider has no fix, this falls back to the location stored by
            // onPause.
            Location lastLocation = getLastLocation();
            if (lastLocation == null) lastLocation = AppSettings.getLastLocation(this);

            // Only fills in a missing location, so a restored or searched place is kept.
            if (currentLocation == null && lastLocation != null) {
                currentLocation = lastLocation;
                refreshLocation(currentLocation);
            }

            requestLocationUpdates(settings.isUsePosition());
        }

        protected void setListAdapter(ListAdapter adapter) {
            this.getListView().setAdapter(adapter);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Google Play services can resolve some errors it detects.
            // If the error has a resolution, try sending an Intent to
            // start a Google Play services activity that can resolve
            // error.
            if (result.hasResolution()) {
                // Request code 7 brings the outcome back to onActivityResult, which reconnects the
                // client on RESULT_OK.
                try {
                    // Start an Activity that tries to resolve the error
                    result.startResolutionForResult(this, 7);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                // If no resolution is available, display a dialog to the
                // user with the error.
                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 7).show();
            }
        }

        /**
         * ACTION_DIAL opens the dialer with the number filled in and places no call. When no app
         * handles it, the error is logged and a toast is shown.
         */
        protected void dialNumber(String number) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + number));
                startActivity(callIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                Log.e("AndroidFuel", "Call failed", ex);
                Toast.makeText(this, R.string.cantcall, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Called on the UI thread. stations may be null or empty, and currentLocation is the
         * location the load used, which may be null.
         */
        protected abstract void showStations(List<Stazione> stations, Location currentLocation);

        /**
         * Called from doInBackground off the UI thread, so it must not touch views. It may return
         * null.
         */
        protected abstract List<Stazione> loadStations(Location currentLocation);

        /**
         * Each task is run once with a single location argument, which may be null.
         */
        private class LoadStationsTask extends AsyncTask<Location, Void, List<Stazione>> {

                Location location;
                int firstVisible;
                int firstTop;

                @Override
                protected List<Stazione> doInBackground(Location... location) {
                    // The location is kept so onPostExecute passes showStations the same one the
                    // load used.
                    this.location = location[0];

                    return loadStations(this.location);
                }

                @Override
                protected void onPostExecute(List<Stazione> result) {
                    super.onPostExecute(result);

                    showStations(result, location);
                    // Puts the list back where it was scrolled before the reload. With first
                    // visible row 12 at top -30, row 12 is shown again 30 pixels above the list's
                    // top.
                    getListView().setSelectionFromTop(firstVisible, firstTop);
                }

                @Override
                protected void onPreExecute() {
                    // The loading text shows only while the list is empty, because it sits in the
                    // list's empty view.
                    TextView empty = (TextView)findViewById(android.R.id.empty);
                    empty.setText(R.string.nearest_loading);

                    firstVisible = getListView().getFirstVisiblePosition();
                    // Preserve last scroll position
                    View v = getListView().getChildAt(0);
                    // The offset is 0 when no rows are laid out yet.
                    firstTop = (v == null) ? 0 : v.getTop();

                    super.onPreExecute();
                }

        }

        /**
         * A missing latitude reads as 0, so a stored latitude of exactly 0 is also treated as
         * missing. Subclasses override this to read their own keys as well.
         */
        protected void restoreState(Bundle savedInstanceState) {
                if (savedInstanceState != null && savedInstanceState.getDouble("latitude") != 0) {
                    currentLocation = new Location("custom");
                    currentLocation.setLatitude(savedInstanceState.getDouble("latitude"));
                    currentLocation.setLongitude(savedInstanceState.getDouble("longitude"));
                }
        }

        /**
         * Both tasks run independently, and a null location is passed through to each.
         */
        void refreshLocation(Location location) {
                // non blocking call
                LoadStationsTask loadTask = new LoadStationsTask();
                loadTask.execute(location);

                GeocodeTask geocodeTask = new GeocodeTask();
                geocodeTask.execute(location);
        }

        private class GeocodeTask extends AsyncTask<Location, Void, String> {

                /**
                 * Runs in the background. geocode asks for at most one result. With no result or
                 * an IOException, it falls back to the lat_lon string with both coordinates, and a
                 * null location gives the unknown_location string.
                 */
                protected String geocode(Location... locations) {
                    String address = null;
                    if (locations != null && locations[0] != null) {
                        final Geocoder geoCoder = new Geocoder(ListOfStationsActivity.this);
                        try {
                                List<Address> list = geoCoder.getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
                                if (list != null && list.size() > 0) {
                            address = formatAddress(list.get(0));
                                }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        if (address == null)
                            address = ListOfStationsActivity.this.getResources().getString(R.string.lat_lon,
                                        locations[0].getLatitude(), locations[0].getLongitude());
                    } else {
                        address = ListOfStationsActivity.this.getResources().getString(R.string.unknown_location);
                    }

                    return address;
                }

                @Override
                protected String doInBackground(Location... params) {
                    return geocode(params);
                }

                /**
                 * Runs on the UI thread and puts the address into the distance_ref string shown in
                 * the current_location view.
                 */
                protected void showAddress(String result) {
                    super.onPostExecute(result);

                    final TextView txtLocation = (TextView)findViewById(R.id.current_location);
                    final String text = getResources().getString(R.string.distance_ref, result);
                    txtLocation.setText(text);
                }

                @Override
                protected void onPostExecute(String result) {
                    showAddress(result);
                }

        }

        /**
         * Must first be called after setContentView, because the cached value would otherwise stay
         * null.
         */
        protected ListView getListView() {
            if (listView == null) {
                listView = (ListView)findViewById(android.R.id.list);
            }
            return listView;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
            super.onActivityResult(requestCode, resultCode, extras);

            // A result that carries a map center is checked before the request code, so any
            // request that returns one forwards the center to this activity's caller and closes
            // it.
            if (resultCode == RESULT_OK && extras != null && extras.getExtras() != null && extras.getExtras().containsKey("CenterLongitude")) {
                Intent result = new Intent();
                result.putExtra("CenterLongitude", extras.getExtras().getDouble("CenterLongitude"));
                result.putExtra("CenterLatitude", extras.getExtras().getDouble("CenterLatitude"));
                setResult(RESULT_OK, result);
                finish();

            } else if (requestCode == 1) {
                if (settings.isUsePosition()) {
                    if (!isLocationEnabled()) {
                        settings.setUsePosition(this, false);
                        requestLocationUpdates(false);
                    } else {
                        requestLocationUpdates(true);
                    }
                    invalidateOptionsMenu();
                }
            } else if (requestCode == 7) {
                switch (resultCode) {
                    case RESULT_OK:
                        if (googleApiClient != null) googleApiClient.connect();
                        break;
                }
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // The row is found from the menu info's id cast to int.
            Stazione station = (Stazione)getListView().getItemAtPosition((int)acmi.id);

            boolean wasHandled = false;
            int itemId = item.getItemId();
            if (itemId == R.id.MENU_NAVIGA) {
                navigateTo(station);
                wasHandled = true;
            } else if (itemId == R.id.MENU_MOSTRA) {
                showOnMap(station);
                wasHandled = true;
            } else if (itemId == R.id.MENU_DETTAGLI) {
                StationDetails.start(this, station.stationId, 0);
                wasHandled = true;
            } else if (itemId == R.id.MENU_UNSET_FAVOURITE) {
                // Favourite changes reload the list so the new state appears.
                Stazione.updateFavourite(ListOfStationsActivity.this, station.stationId, false);
                new LoadStationsTask().execute(currentLocation);
                wasHandled = true;
            } else if (itemId == R.id.MENU_SET_FAVOURITE) {
                Stazione.updateFavourite(ListOfStationsActivity.this, station.stationId, true);
                new LoadStationsTask().execute(currentLocation);
                wasHandled = true;
            } else {
                wasHandled = super.onContextItemSelected(item);
            }

            return wasHandled;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must be set before getListView, which looks up the list in it.
            setContentView(R.layout.nearest_stations_list);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            database = new StationRepository(this);

            ListView view = getListView();
            view.setEmptyView(findViewById(android.R.id.empty));

            view.setOnItemClickListener(this);

            // Settings are read before restoreState and the location fallback, since later steps
            // depend on them.
            settings.loadSettings(this);

            // Without saved state the intent extras are read, so a caller can pass "latitude" and
            // "longitude".
            if (savedInstanceState != null) {
                restoreState(savedInstanceState);
            } else {
                restoreState(getIntent().getExtras());
            }

            // A missing location, or one with either coordinate exactly 0, is replaced by the
            // stored last location, which may itself be null.
            if (currentLocation == null || currentLocation.getLatitude()==0 || currentLocation.getLongitude()==0) {
                currentLocation = AppSettings.getLastLocation(this);
            }

            // Only built here. onResume makes the connection.
            googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .build();

            detailsAction = new ActionItem(1, R.string.quickaction_dettagli, R.drawable.qa_details);
            navigateAction = new ActionItem(2, R.string.quickaction_naviga, R.drawable.qa_directions);
            mapAction = new ActionItem(8, R.string.quickaction_mostra, R.drawable.qa_maps);
            setFavouriteAction = new ActionItem(3, R.string.quickaction_setfavourite, R.drawable.qa_favourite_grayed);
            unsetFavouriteAction = new ActionItem(4, R.string.quickaction_unsetfavourite, R.drawable.qa_favourite);
            callAction = new ActionItem(5, R.string.quickaction_call, R.drawable.qa_call);
            photoAction = new ActionItem(6, R.string.quickaction_photo, R.drawable.qa_take_photo);
            webAction = new ActionItem(7, R.string.quickaction_web, R.drawable.qa_goto_web);

            view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> list, View v, int position, long id) {
                boolean wasHandled = false;

                    // Only items whose class is exactly Stazione open the menu. Other items return
                    // false, so the long press is not consumed.
                    StationItem item = (StationItem)getListView().getItemAtPosition(position);
                    if (item!=null && item.getClass()==Stazione.class) {
                        showStationMenu(v, (Stazione)item);
                        wasHandled = true;
                    }
                    return wasHandled;
                }

            });

            view.setOnItemClickListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A quick action popup is shown instead of entries being added to the context menu.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
            Stazione station = (Stazione)getListView().getItemAtPosition((int)acmi.id);

            showStationMenu(v, station);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.nearest_menu, menu);

            // The search view submits to this activity's searchable configuration, and its
            // ACTION_SEARCH intents reach onNewIntent.
            SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            searchView.setQueryHint(getString(R.string.search_hint));

            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            MenuItem searchItem = menu.add("Search").setIcon(android.R.drawable.ic_menu_search);
            searchMenuItem = MenuItemCompat.setActionView(searchItem, searchView);
            // The item is always shown in the action bar and collapses to its icon when the search
            // is closed.
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> list, View v, int position, long id) {
            Object item = getListView().getAdapter().getItem(position);
            // Only exact Stazione items open the details screen, and other list items do nothing.
            if (item!=null && item.getClass()==Stazione.class) {
                StationDetails.start(this, ((Stazione)item).stationId, 0);
            }
        }

        @Override
        public void onNewIntent(Intent intent) {
            // getIntent then returns this intent instead of the one that started the activity.
            setIntent(intent);
            handleSearchIntent(intent);
        }

        @SuppressLint("NewApi")
        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean wasHandled = false;
            int itemId = item.getItemId();
            if (itemId == R.id.MENU_MYLOCATION) {
                if (settings.isUsePosition()) {
                    settings.setUsePosition(this, false);
                } else {
                    settings.setUsePosition(this, true);
                    // Turning following on while both providers are off saves the setting, opens
                    // the location settings and returns early. onResume later connects the client,
                    // and onConnected requests the updates.
                    if (!isLocationEnabled()) {
                        openLocationSettings();
                        return true;
                    }
                }

                requestLocationUpdates(settings.isUsePosition());

                invalidateOptionsMenu();
                wasHandled = true;
            } else if (itemId == android.R.id.home) {
                // Home only finishes this activity and does not start a parent.
                finish();
                wasHandled = true;
            } else {
                wasHandled = super.onOptionsItemSelected(item);
            }
            return wasHandled;
        }

        @Override
        protected void onPause() {
            // Updates must be removed before disconnecting, because requestLocationUpdates only
            // acts on a connected client.
            requestLocationUpdates(false);
            // Stored so that onCreate and onConnected can reuse it on the next start.
            AppSettings.saveLocation(this, currentLocation);

            if (googleApiClient!=null) googleApiClient.disconnect();
            super.onPause();
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            // The icon shows whether following is on. invalidateOptionsMenu calls make it refresh
            // after a change.
            MenuItem usePositionItem = menu.findItem(R.id.MENU_MYLOCATION);
            if (usePositionItem != null) {
                if (settings.isUsePosition()) {
                    usePositionItem.setIcon(R.drawable.ic_action_compass);
                } else {
                    usePositionItem.setIcon(R.drawable.ic_action_locate);
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        protected void onResume() {
            super.onResume();

            // Settings are read again because they may have changed while the activity was paused.
            settings.loadSettings(this);

            // The list is loaded at once with the known location, before any fresh fix arrives.
            refreshLocation(currentLocation);

            // When not connected, onConnected does the location work. Otherwise, while following
            // position, the fused last fix replaces currentLocation when there is one; there is
            // none while the client is still connecting.
            if (googleApiClient!=null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            } else {
                Location lastLocation = getLastLocation();
                if (settings.isUsePosition()) {
                    if (lastLocation != null) currentLocation = lastLocation;
                    // While the client is still connecting this does nothing, and onConnected
                    // requests again once it is connected.
                    requestLocationUpdates(true);
                }
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // Nothing is stored when no location is known, so restoreState leaves it null.
            if (currentLocation != null) {
                outState.putDouble("latitude", currentLocation.getLatitude());
                outState.putDouble("longitude", currentLocation.getLongitude());
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onStop() {
            // onPause usually has already disconnected, so this only acts when the client is still
            // connected.
            if (googleApiClient!=null && googleApiClient.isConnected()) googleApiClient.disconnect();

            super.onStop();
        }

}
