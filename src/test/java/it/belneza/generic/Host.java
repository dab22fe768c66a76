/*
 * Static helpers the Robolectric tests call to set the simulated device state before starting
 * activities. They set the ConnectivityManager and LocationManager shadows, send a sticky battery
 * broadcast, make AsyncTask work run on the calling thread, and store stations through the app's
 * database code. HostGeocoder shadows Geocoder and answers from the static places and reverse
 * collections, which keep their contents until reset clears them. The tests set state first, then
 * build an activity, then call idle before asserting.
 */
package it.belneza.generic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.belneza.generic.data.StationDatabase;
import it.belneza.generic.data.Stazione;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's part in the tests: the device state a phone would give (network, battery, location,
 * geocoder), and stations to store.
 */
public final class Host {
	private Host() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs AsyncTasks' background work at once, on the calling thread. */
	public static void tasksInline() {
		// Call this before the activity under test starts its task, so the background work runs
		// within the execute call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void idle() {
		// Runs every task queued on the paused main looper, so posted work has finished before the
		// test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A connected Wi-Fi network, or else a connected mobile one. */
	public static void wifi(boolean onWifi) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		int type = onWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		// Reports the network as available and CONNECTED, so code checking either the connection
		// state or the network type sees a usable link of the chosen type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The sticky battery broadcast a phone always has. */
	public static void battery(boolean plugged) {
		// The broadcast is sticky, so registering for ACTION_BATTERY_CHANGED with a null receiver
		// returns this intent at once. EXTRA_PLUGGED 0 means running on battery.
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	/** GPS and network on, with a GPS fix of that accuracy taken ageMillis ago. */
	public static Location location(double lat, double lon, float accuracy, long ageMillis) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		// The fix's time is the current time minus ageMillis, so age 0 gives a fresh fix and a
		// large age gives an old one.
		fix.setTime(System.currentTimeMillis() - ageMillis);
		// Only the GPS provider gets a last known fix. The network provider is enabled but has no
		// fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		return fix;
	}

	/**
	 * Sets only the fields the list and map tests filter on. Name and address come from the id, so
	 * id 3 gives Stazione 3 and Via 3, and every station has hasMetano set.
	 */
	public static Stazione station(int id, double lat, double lon, String company, String district,
			String city, String status) {
		Stazione s = new Stazione();
		s.stationId = id;
		s.position = new LatLng(lat, lon);
		s.company = company;
		s.name = "Stazione " + id;
		s.address = "Via " + id;
		s.cityName = city;
		s.district = district;
		s.status = status;
		s.lastUpdate = "2026-12-10 10:00:00";
		s.hasMetano = true;
		return s;
	}

	/** Stores the stations as the feed's refresh does. */
	public static void store(Stazione... stations) {
		StationDatabase.storeStations(context(), new ArrayList<Stazione>(Arrays.asList(stations)));
	}

	public static Address address(String line, double lat, double lon) {
		Address a = new Address(Locale.ITALY);
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/** The places the geocoder knows, by name, and what it answers for any position. */
	public static final Map<String, List<Address>> places = new HashMap<String, List<Address>>();
	/**
	 * Every reverse lookup answers with up to max of these entries, whatever the position.
	 */
	public static final List<Address> reverse = new ArrayList<Address>();

	/**
	 * places and reverse are static, so their contents carry over from one test to the next until
	 * this empties them.
	 */
	public static void reset() {
		places.clear();
		reverse.clear();
	}

	/** The host's geocoder: it answers from places and reverse. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so code that checks isPresent goes on to geocode.
			return true;
		}

		@Implementation
		protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener listener) {
			// Answers synchronously on the calling thread with at most max entries. The listener
			// gets a new list, so it cannot change reverse.
			listener.onGeocode(new ArrayList<Address>(reverse.subList(0, Math.min(max, reverse.size()))));
		}

		@Implementation
		protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLon,
				double upperRightLat, double upperRightLon, Geocoder.GeocodeListener listener) {
			// An unknown name answers an empty list, not an error. The bounding box plays no part
			// in the answer.
			List<Address> found = places.containsKey(name) ? places.get(name) : new ArrayList<Address>();
			listener.onGeocode(new ArrayList<Address>(found.subList(0, Math.min(max, found.size()))));
		}
	}
}
