/*
 * Drives MainMapActivity under Robolectric through its map markers, info window, search, location
 * following, missing-station report, wake lock and about screen. Every test starts from the Host
 * state that setUp sets. It then opens the screen with open(), which runs the full lifecycle and
 * idles Host so that queued work has finished before any assertion. Dialog steps go through
 * dialog() and ok(). Both always act on the most recently shown AlertDialog, so each ok() call
 * must come right after the dialog it is meant to confirm.
 */
package it.belneza.generic.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import it.belneza.generic.Host;
import it.belneza.generic.data.Stazione;
import it.belneza.gpl.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest {

	/**
	 * Runs before every test so each one starts from the same Host state. A test that needs
	 * another battery or location state sets it before open(), because the activity reads that
	 * state while it is being set up.
	 */
	@Before
	public void setUp() {
		Host.tasksInline();
		Host.reset();
		Host.wifi(true);
		Host.battery(false);
	}

	/**
	 * setup() takes the activity through create, start and resume. The Host.idle() after it lets
	 * the work started there complete, so markers and camera position are in place when the caller
	 * looks.
	 */
	private static ActivityController<MainMapActivity> open() {
		ActivityController<MainMapActivity> controller = Robolectric.buildActivity(MainMapActivity.class).setup();
		Host.idle();
		return controller;
	}

	private static GoogleMap map(ActivityController<MainMapActivity> controller) {
		return ((MapView) controller.get().findViewById(R.id.map)).getMap();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Types into the dialog's search_edit field when text is given, presses the positive button,
	 * then idles so the next dialog in the flow becomes the latest one. Passing null confirms
	 * whatever the field already holds, such as a prefilled address.
	 */
	private static void ok(String typed) {
		if (typed != null)
			((EditText) dialog().findViewById(R.id.search_edit)).setText(typed);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void storedStationsBecomeMarkersWithCompanyFilterAndSettingsSize() {
		// Stations 1 to 4 sit near Milan with companies AG, Q8 and IP, station 5 is far to the
		// north, and station 6 is made to strike. The expected marker set below keeps 1, 2, 3 and
		// 6 and leaves out the IP station 4 and station 5.
		Stazione striking = Host.station(6, 45.45, 9.18, "AG", "MI", "Milano", "AP");
		striking.onStrike = true;
		Host.store(Host.station(1, 45.46, 9.19, "AG", "MI", "Milano", "AP"),
				Host.station(2, 45.47, 9.20, "AG", "MI", "Milano", "TC"),
				Host.station(3, 45.48, 9.21, "Q8", "MI", "Milano", "AP"),
				Host.station(4, 45.49, 9.22, "IP", "MI", "Milano", "AP"),
				Host.station(5, 60.0, 9.21, "AG", "XX", "Oslo", "AP"),
				striking);
		// The filter lists AG and Q8 and the size is 100. Both are committed before open() so the
		// activity reads them when it first builds its markers.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
				.putString("filtroCompagnie", "AG','Q8").putString("markerSize", "100").commit();

		Map<String, Marker> byTitle = new HashMap<String, Marker>();
		for (Marker m : map(open()).getMarkers())
			byTitle.put(m.getTitle(), m);
		assertEquals(new HashSet<String>(Arrays.asList("Stazione 1", "Stazione 2", "Stazione 3", "Stazione 6")), byTitle.keySet());
		// Expected marker width is markerSize times display density times 0.65, truncated to an
		// int. At a density of 1.0 that is 65 px wide, and the icon is twice as tall, 130 px.
		int size = (int) (100 * Host.context().getResources().getDisplayMetrics().density * .65);
		Bitmap open = byTitle.get("Stazione 1").getIcon().getBitmap();
		assertEquals(size, open.getWidth());
		assertEquals(2 * size, open.getHeight());
		// the temporarily closed station carries a yellow band across the middle of its marker, the
		// striking one a red band, the open one of the same company none
		assertEquals(Color.YELLOW, byTitle.get("Stazione 2").getIcon().getBitmap().getPixel(2, size / 2));
		assertEquals(Color.RED, byTitle.get("Stazione 6").getIcon().getBitmap().getPixel(2, size / 2));
		// Samples the same point on the open station's icon, column 2 and row size / 2 (row 32 of
		// 130 at a 65 px width), to show it is neither band colour.
		assertFalse(Arrays.asList(Color.YELLOW, Color.RED).contains(open.getPixel(2, size / 2)));
	}

	@Test
	public void markerTapShowsInfoWindowThatOpensDetails() {
		Host.store(Host.station(7, 45.46, 9.19, "AG", "MI", "Milano", "AP"));
		ActivityController<MainMapActivity> controller = open();
		GoogleMap map = map(controller);

		// Clicking the only marker opens its info window. The subtitle joins the station's address
		// and city with " - ".
		map.clickMarker(map.getMarkers().get(0));
		View info = map.getInfoWindowView();
		assertEquals("Stazione 7", ((TextView) info.findViewById(R.id.polaris__title)).getText());
		assertEquals("Via 7 - Milano", ((TextView) info.findViewById(R.id.polaris__subtitle)).getText());
		// Tapping the info window must start StationDetails with the marker's station id as the
		// stationId extra.
		map.clickInfoWindow();
		Intent details = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(StationDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(7, details.getIntExtra("stationId", 0));
	}

	/**
	 * Delivers a search intent to the running activity, as a new intent would arrive, then idles
	 * so the place lookup and the camera move finish.
	 */
	private static void search(ActivityController<MainMapActivity> controller, String query) {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		Host.idle();
	}

	@Test
	public void mapCentresOnFixThenSearchWithOneMatchMovesItStopsFollowingAndIsRemembered() {
		// The fix at 44.5, 11.3 is set before open(), so the first camera target is the fix.
		// Bologna is given exactly one match.
		Host.location(44.5, 11.3, 10, 1000);
		Host.places.put("Bologna", Arrays.asList(Host.address("Bologna", 44.49, 11.34)));
		ActivityController<MainMapActivity> controller = open();
		GoogleMap map = map(controller);
		assertEquals(new LatLng(44.5, 11.3), map.getCameraPosition().target);
		search(controller, "Bologna");

		assertEquals(new LatLng(44.49, 11.34), map.getCameraPosition().target);
		// A single search result moves the map away from the fix, so following the user's location
		// is switched off. The query is also written to the recent suggestions provider.
		assertFalse(map.isMyLocationEnabled());
		Cursor recent = Host.context().getContentResolver().query(
				Uri.parse("content://it.belneza.gpl.RecentSuggestionProvider/suggestions"), null, null, null, null);
		assertTrue(DatabaseUtils.dumpCursorToString(recent).contains("query=Bologna"));
	}

	@Test
	public void myLocationButtonBringsTheMapShownElsewhereBackToTheFix() {
		Host.location(44.5, 11.3, 10, 1000);
		// Launch extras centre the map on 45.46, 9.19 instead of the fix. The zoom is saved to
		// check that the button moves the camera without changing it.
		GoogleMap map = map(Robolectric.buildActivity(MainMapActivity.class, new Intent()
				.putExtra("CenterLatitude", 45.46).putExtra("CenterLongitude", 9.19)).setup());
		Host.idle();
		assertEquals(new LatLng(45.46, 9.19), map.getCameraPosition().target);
		float zoom = map.getCameraPosition().zoom;

		map.clickMyLocationButton();
		assertEquals(new LatLng(44.5, 11.3), map.getCameraPosition().target);
		assertEquals(zoom, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void searchWithSeveralMatchesOffersThemToPick() {
		// Two places match, so the activity lists them instead of moving the camera. Tapping
		// position 1 picks the second, Roma TO at 45.1, 7.7.
		Host.places.put("Roma", Arrays.asList(Host.address("Roma RM", 41.9, 12.5), Host.address("Roma TO", 45.1, 7.7)));
		ActivityController<MainMapActivity> controller = open();
		search(controller, "Roma");

		assertEquals(2, dialog().getListView().getCount());
		dialog().getListView().performItemClick(null, 1, 1);
		assertEquals(new LatLng(45.1, 7.7), map(controller).getCameraPosition().target);
	}

	@Test
	public void reportRefusedForStaleFixThenAfterFreshFixEndsInEmail() {
		// Only the fourth argument to Host.location differs between the fix refused here and the
		// one accepted below: 3 * 60 * 1000 against 10000. Accuracy 12.6 is the same in both.
		Host.location(45.4600, 9.1900, 12.6f, 3 * 60 * 1000);
		Host.reverse.add(Host.address("Via Nuova 5, Milano", 45.46, 9.19));
		Host.store(Host.station(9, 45.4620, 9.1900, "AG", "MI", "Milano", "AP"));
		MainMapActivity activity = open().get();
		shadowOf(activity).clickMenuItem(R.id.MENU_MISSING_STATION);
		assertEquals(activity.getString(R.string.newstation_wantsmoreaccuracy), shadowOf(dialog()).getMessage().toString());

		Host.location(45.4600, 9.1900, 12.6f, 10000);
		shadowOf(activity).clickMenuItem(R.id.MENU_MISSING_STATION);
		// Each ok() confirms one step of the report flow, in order: the opening dialog, the
		// possible duplicates, the fuel choice, the name, the address and the company. The two
		// list taps choose items 1 and 3 before the fuel step is confirmed.
		ok(null);
		// the stored station 220 m away is offered as a possible duplicate
		assertEquals(9, ((Stazione) dialog().getListView().getAdapter().getItem(0)).stationId);
		ok(null);
		dialog().getListView().performItemClick(null, 1, 1); // Diesel
		dialog().getListView().performItemClick(null, 3, 3); // Metano
		ok(null);
		ok("Nuovo");
		// Once the name is confirmed, the next dialog's field already holds Via Nuova 5, taken
		// from the reverse lookup put in Host.reverse rather than typed.
		assertEquals("Via Nuova 5", ((EditText) dialog().findViewById(R.id.search_edit)).getText().toString());
		ok(null);
		ok("Eni");

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The report text takes the name, company, address, coordinates with six decimals, the
		// 12.6 m accuracy rounded to 13 m, and the chosen fuels in lower case.
		assertEquals(activity.getString(R.string.segnalazione_nuova_stazione, "Nuovo", "Eni", "Via Nuova 5",
				"45.460000,9.190000", "13 m", "diesel, metano"), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reportRefusedForInaccurateFixAndWarnsWithoutFuel() {
		// Accuracy 500 is refused even with the same fourth argument, 1000, that is accepted below
		// with accuracy 20. A new activity is opened so that it reads the better fix.
		Host.location(45.46, 9.19, 500, 1000);
		MainMapActivity inaccurate = open().get();
		shadowOf(inaccurate).clickMenuItem(R.id.MENU_MISSING_STATION);
		assertEquals(inaccurate.getString(R.string.newstation_wantsmoreaccuracy), shadowOf(dialog()).getMessage().toString());

		Host.location(45.46, 9.19, 20, 1000);
		MainMapActivity fresh = open().get();
		shadowOf(fresh).clickMenuItem(R.id.MENU_MISSING_STATION);
		// Two confirmations with no fuel ticked reach the fuel check, which shows a warning
		// instead of starting any mail.
		ok(null);
		ok(null);
		assertEquals(fresh.getString(R.string.select_atleast_one_fuel), shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(fresh).getNextStartedActivity());
	}

	@Test
	public void screenKeptOnWhilePluggedIn() {
		// Reporting the device as plugged in before open() makes the activity hold a wake lock at
		// once. The broadcasts then release and retake it, and pausing the activity releases it.
		Host.battery(true);
		ActivityController<MainMapActivity> controller = open();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		Host.context().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Host.idle();
		assertFalse(lock.isHeld());
		Host.context().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Host.idle();
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
	}

	@Test
	public void aboutShowsVersionAndDataDate() {
		Host.store(Host.station(1, 45.46, 9.19, "AG", "MI", "Milano", "AP"));
		// The About item starts AboutActivity. Its intent is replayed into a new Robolectric
		// activity, whose texts show the version and the data date.
		MainMapActivity activity = open().get();
		shadowOf(activity).clickMenuItem(R.id.MENU_ABOUT);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Versione 1.0", ((TextView) about.findViewById(R.id.about_version)).getText());
		assertEquals("Dati aggiornati al 10-12-2026", ((TextView) about.findViewById(R.id.about_data)).getText());
	}
}
