/*
 * Answers station queries for the UI, reading from StationDatabase first and going to
 * FeedDownloader only when one station is not stored locally. The constructor keeps the
 * application context and refreshes the shared static device info string, which every later
 * download appends to its URL. Area queries turn a centre and distance into a bounding box and
 * read it from the local database.
 */
package it.belneza.generic.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import it.belneza.generic.marker.GeoUtils;
import it.belneza.generic.marker.Point2D;

import java.util.List;

public class StationRepository {

    final static String TAG = "AndroidFuel";
    /**
     * Static and reassigned by each constructor, so all instances share the latest value.
     */
    static String deviceInfo = null;
    final Context appContext;

    public StationRepository(Context context) {
        appContext = context.getApplicationContext();
        deviceInfo = AppSettings.getDeviceInfo(context);
    }

    /**
     * True only for a connected Wi-Fi network; no network at all counts as mobile.
     */
    private boolean isOnWifi() {
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null
                && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public Stazione getStationById(Context context, int id) {
        Stazione stazione = StationDatabase.getStation(context, id);

        // A cache miss fetches from the feed and stores the result, so the next call for that id
        // is served locally.
        if (stazione == null) {
            stazione = FeedDownloader.fetchStation(id, deviceInfo, isOnWifi());
            StationDatabase.saveStation(context, stazione);
        }

        return stazione;
    }

    public List<Promotion> getPromotions() {
        return null;
    }

    public List<Stazione> getStations(Context context) {
        return StationDatabase.getFavourites(context);
    }

    public List<Stazione> findStationsNear(Context context, double latitude, double longitude, double maxdistance) {
        // Offsets at headings -45 and 135 give two opposite corners; each point's x is passed as a
        // latitude and y as a longitude.
        Point2D northWest = GeoUtils.computeOffset(latitude, longitude, -45, maxdistance * 1.4);
        Point2D southEast = GeoUtils.computeOffset(latitude, longitude, 135, maxdistance * 1.4);
        return loadStationsInBox(context, southEast.x, northWest.x, northWest.y, southEast.y, null, "ALL");
    }

    public List<Stazione> findStationsNearFiltered(Context context, double latitude, double longitude, double maxdistance, String companyFilter, String statusFilter) {
        Point2D northWest = GeoUtils.computeOffset(latitude, longitude, -45, maxdistance * 1.4);
        Point2D southEast = GeoUtils.computeOffset(latitude, longitude, 135, maxdistance * 1.4);
        return loadStationsInBox(context, southEast.x, northWest.x, northWest.y, southEast.y, companyFilter, statusFilter);
    }

    public List<Stazione> loadStationsInBox(Context context, double latBot, double latTop, double lngLeft, double lngRight, String companyFilter, String statusFilter) {
        // Sorting each pair into min and max makes the result independent of which corner the
        // caller passes first.
        double minLat = Math.min(latBot, latTop);
        double maxLat = Math.max(latBot, latTop);

        double minLng = Math.min(lngLeft, lngRight);
        double maxLng = Math.max(lngLeft, lngRight);

        Log.i(TAG, String.format("Loading stations for area %f-%f %f-%f", latBot, latTop, lngLeft, lngRight));
        List<Stazione> list = StationDatabase.getStationsInBounds(context, minLat, maxLat, minLng, maxLng, companyFilter, statusFilter);
        // list.size() assumes the database never returns null.
        Log.i(TAG, String.format("Loaded %d stations", list.size()));
        return list;
    }

    public Stazione getStation(Context context, int id) {
        // Same lookup as getStationById, including the download on a local miss.
        return getStationById(context, id);
    }
}
