/*
 * Exercises the station list screens: nearest stations split into distance sections, favourites,
 * the region, province and city browser, and the long-press popup. The popup's actions start
 * details, photos, map, dial, web and navigation intents. The helpers read a list through its
 * adapter, building each row's view directly, so rows() turns a whole screen into one string such
 * as "Entro 1 km; 1 Entro 5 km; 2 3". Row positions count header rows too, which is why station
 * actions use positions 1 and 3.
 */
package it.belneza.generic.activities.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import it.belneza.generic.Host;
import it.belneza.generic.activities.MainMapActivity;
import it.belneza.generic.activities.PhotoActivity;
import it.belneza.generic.activities.StationDetails;
import it.belneza.generic.data.Stazione;
import it.belneza.gpl.R;


@RunWith(RobolectricTestRunner.class)
public class StationListsTest {

	@Before
	public void setUp() {
		Host.reset();
		Host.tasksInline();
	}

	/**
	 * Builds an AG station in Milan at the given latitude and longitude 9.19. The optional status
	 * defaults to AP.
	 */
	private static Stazione at(int id, double lat, String... status) {
		return Host.station(id, lat, 9.19, "AG", "MI", "Milano", status.length > 0 ? status[0] : "AP");
	}

	/** The screen, at the centre of Milan. */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// The extras put the list's reference point at 45.4642, 9.19, so distances are measured
		// from there unless a location update replaces it.
		T activity = Robolectric.buildActivity(screen, intent.putExtra("latitude", 45.4642).putExtra("longitude", 9.19)).setup().get();
		Host.idle();
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Each row: its station id, or its texts. */
	private static String rows(ListView list) {
		// A null adapter gives an empty string. For each row, the station id comes first when the
		// item is a Stazione, followed by whichever of header title, text1 and text2 the row has.
		// text1 is followed by ": " and the others by ";", and rows are joined by spaces, so a
		// header reads "Entro 1 km;" and a region row reads "Lombardia: 4 distributori;".
		StringBuilder rows = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			View row = list.getAdapter().getView(i, null, list);
			if (item instanceof Stazione)
				rows.append(((Stazione) item).stationId);
			for (int id : new int[] { R.id.list_header_title, android.R.id.text1, android.R.id.text2 })
				if (row.findViewById(id) != null)
					rows.append(((TextView) row.findViewById(id)).getText()).append(id == android.R.id.text1 ? ": " : ";");
			rows.append(' ');
		}
		return rows.toString().trim();
	}

	private static void tapRow(ListView list, int position) {
		// Calls the list's item click handling as a tap would, passing a freshly built view for
		// that row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Long-presses the row, then taps the popup's row of that title, if there is one. */
	private static boolean action(ListView list, int position, int title) {
		// The long-click opens a popup window whose content children are TextViews. They are
		// matched by text against the string resource, so an action that is absent returns false
		// without clicking anything.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < popup.getChildCount(); i++)
			if (((TextView) popup.getChildAt(i)).getText().equals(Host.context().getString(title))) {
				popup.getChildAt(i).performClick();
				Host.idle();
				return true;
			}
		return false;
	}

	private static Intent next(Activity activity, Class<?> screen) {
		// Takes the next started intent, which is null if none was started. When a screen class is
		// given, the intent's component must match it.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (screen != null)
			assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void nearestSplitsStationsIntoDistanceSectionsOrSaysNoneFound() {
		Activity none = start(NearestActivity.class, new Intent());
		assertEquals("Nessun distributore di metano entro 10 km", text(none, android.R.id.empty));
		assertEquals("Distanze da: 45.46420, 9.19000", text(none, R.id.current_location));

		// 0.5, 3, 3.2 and 8 km away, and a closed one
		Host.store(at(1, 45.4687), at(2, 45.4912), at(3, 45.4354), at(4, 45.5362), at(5, 45.4690, "DC"));
		Host.reverse.add(Host.address("Piazza del Duomo", 45.4642, 9.19));
		Activity nearest = start(NearestActivity.class, new Intent());
		// Positions run: header 0, station 1 at 1, header 2, stations 2 and 3 at 3 and 4, header
		// 5, station 4 at 6. Station 5 does not appear.
		assertEquals("Entro 1 km; 1 Entro 5 km; 2 3 Entro 10 km; 4", rows(list(nearest)));
		// Once a reverse-geocoded address exists for the reference point, the header shows it
		// instead of the coordinates seen above.
		assertEquals("Distanze da: Piazza del Duomo", text(nearest, R.id.current_location));
	}

	@Test
	public void favouriteSetAndUnsetThroughThePopup() {
		Host.store(at(1, 45.4687), at(2, 45.4912));
		ListView nearest = list(start(NearestActivity.class, new Intent()));
		// Position 3 is station 2, the first row of the Entro 5 km section.
		action(nearest, 3, R.string.quickaction_setfavourite);
		assertEquals(View.VISIBLE, nearest.getAdapter().getView(3, null, nearest).findViewById(R.id.favourite).getVisibility());

		Activity favourites = start(FavouritesActivity.class, new Intent());
		assertEquals("2", rows(list(favourites)));
		// Unsetting from the favourites screen refreshes that list in place, leaving only the
		// empty text.
		action(list(favourites), 0, R.string.quickaction_unsetfavourite);
		assertEquals("", rows(list(favourites)));
		assertEquals("Nessun distributore preferito", text(favourites, android.R.id.empty));
	}

	@Test
	public void myLocationMovesTheListAndAFavouriteKeepsItThere() {
		Host.store(at(1, 45.4687), Host.station(2, 44.4950, 11.3430, "AG", "BO", "Bologna", "AP"));
		Host.location(45.4642, 9.19, 10, 1000);
		// With usePosition off, the list starts from the Milan point in the extras rather than
		// from the fix. The menu item then follows location, fed here by a network-provider fix in
		// Bologna.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("usePosition", false).commit();
		Activity nearest = start(NearestActivity.class, new Intent());
		assertEquals("Entro 1 km; 1", rows(list(nearest)));

		shadowOf(nearest).clickMenuItem(R.id.MENU_MYLOCATION);
		Location bologna = Host.location(44.4949, 11.3426, 10, 0);
		bologna.setProvider(LocationManager.NETWORK_PROVIDER);
		shadowOf((LocationManager) nearest.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(bologna);
		Host.idle();
		assertEquals("Entro 1 km; 2", rows(list(nearest)));
		// Setting a favourite refreshes the list, and it stays around the Bologna fix instead of
		// going back to Milan. With no reverse address, the header shows the fix's coordinates to
		// five decimals.
		action(list(nearest), 1, R.string.quickaction_setfavourite);
		assertEquals("Entro 1 km; 2", rows(list(nearest)));
		assertEquals("Distanze da: 44.49490, 11.34260", text(nearest, R.id.current_location));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void regionProvinceCityThenItsStationsWithCounts() throws Exception {
		Host.store(at(1, 45.46),
				Host.station(2, 45.53, 9.23, "ES", "MI", "Sant'Angelo", "AP"),
				Host.station(3, 45.54, 9.24, "IP", "MI", "Sant'Angelo", "AP"),
				Host.station(4, 45.69, 9.67, "Q8", "BG", "Bergamo", "AP"),
				Host.station(5, 45.07, 7.68, "AG", "TO", "Torino", "AP"));
		// Each level taps row 1, the second row, and builds the next screen from the intent that
		// tap started: Lombardia, then Milano, then Sant'Angelo, whose stations 2 and 3 form the
		// last level. Lombardia's 4 counts stations 1 to 4, across Milano and Bergamo.
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(RegionsActivity.class).setup();
		String[] expected = { "Piemonte: 1 distributori; Lombardia: 4 distributori;",
				"Bergamo: 1 distributori; Milano: 3 distributori;",
				"Milano: 1 distributori; Sant'Angelo: 2 distributori;", "2 3" };
		for (int level = 0; level < expected.length; level++) {
			if (level > 0) {
				tapRow(list(screen.get()), 1);
				Intent tapped = next(screen.get(), null);
				screen = Robolectric.buildActivity((Class<Activity>) Class.forName(tapped.getComponent().getClassName()), tapped).setup();
				Host.idle();
			}
			assertEquals(expected[level], rows(list(screen.get())));
			// made again, as on rotation, the province's and the city's screens keep their lists
			if (level == 1 || level == 2) {
				// recreate() destroys and rebuilds the activity with its saved state, as a
				// rotation does.
				screen.recreate();
				assertEquals(expected[level], rows(list(screen.get())));
			}
		}
	}

	@Test
	public void popupActionsAndTapStartTheirIntents() {
		Stazione withPhone = at(1, 45.4687);
		withPhone.phone = "02 2847316";
		Host.store(withPhone, at(2, 45.4912));
		Activity nearest = start(NearestActivity.class, new Intent());
		ListView list = list(nearest);

		// Position 1 is station 1, the one with a phone. Every action is checked through the
		// intent it starts, taken in turn from the started queue.
		action(list, 1, R.string.quickaction_dettagli);
		assertEquals(1, next(nearest, StationDetails.class).getIntExtra("stationId", 0));
		action(list, 1, R.string.quickaction_photo);
		assertEquals(1, ((Stazione) next(nearest, PhotoActivity.class).getParcelableExtra("station")).stationId);
		action(list, 1, R.string.quickaction_mostra);
		Intent map = next(nearest, MainMapActivity.class);
		assertEquals("45.4687 9.19", map.getDoubleExtra("CenterLatitude", 0) + " " + map.getDoubleExtra("CenterLongitude", 0));
		action(list, 1, R.string.quickaction_call);
		Intent call = next(nearest, null);
		// Dial uses ACTION_DIAL with the phone number as a tel: URI, unchanged and including its
		// space.
		assertEquals(Intent.ACTION_DIAL + " tel:02 2847316", call.getAction() + " " + call.getDataString());
		action(list, 1, R.string.quickaction_web);
		Intent web = next(nearest, null);
		assertEquals(Intent.ACTION_VIEW + " true", web.getAction() + " " + web.getDataString().endsWith("/1"));

		// A plain tap on position 3 opens station 2's details. Station 2 has no phone, so its
		// popup offers no call action.
		tapRow(list, 3);
		assertEquals(2, next(nearest, StationDetails.class).getIntExtra("stationId", 0));
		assertFalse(action(list, 3, R.string.quickaction_call));
	}

	/**
	 * Registers a fake activity in the package manager that handles ACTION_VIEW for the given URI
	 * scheme, so intent resolution finds it as an installed navigation app.
	 */
	private static ComponentName navigator(String pkg, String scheme) throws Exception {
		ComponentName app = new ComponentName(pkg, pkg + ".Navigate");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		ShadowPackageManager apps = shadowOf(Host.context().getPackageManager());
		apps.addActivityIfNotPresent(app);
		apps.addIntentFilterForActivity(app, filter);
		return app;
	}

	@Test
	public void navigateWithNoneOneOrSeveralNavigationApps() throws Exception {
		Host.store(at(1, 45.4687));
		Activity nearest = start(NearestActivity.class, new Intent());
		// With no app registered, the action shows a toast and starts nothing.
		action(list(nearest), 1, R.string.quickaction_naviga);
		assertEquals("Nessun navigatore installato", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next(nearest, null));

		ComponentName maps = navigator("org.example.maps", "geo");
		action(list(nearest), 1, R.string.quickaction_naviga);
		Intent started = next(nearest, null);
		// A single geo app is started directly, with a geo URI for the station at zoom 15.
		assertEquals(maps + " geo:45.4687,9.19?z=15", started.getComponent() + " " + started.getDataString());

		ComponentName drive = navigator("org.example.drive", "google.navigation");
		action(list(nearest), 1, R.string.quickaction_naviga);
		// With a geo app and a google.navigation app both installed, a chooser lists the two. Item
		// 0 launches the drive app with a google.navigation URI of the station's coordinates.
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(0);
		started = next(nearest, null);
		assertEquals(drive + " google.navigation:q=45.4687,9.19", started.getComponent() + " " + started.getDataString());
	}
}
