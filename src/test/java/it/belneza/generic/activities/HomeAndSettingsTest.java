/*
 * Robolectric tests of the home buttons, of how settings change the nearest list, of a
 * multi-select company preference created in code, and of where DashboardLayout places its cells.
 * The settings tests open a preference's dialog by clicking the preference, drive its widgets,
 * press OK, then pause and resume the list so it shows the new values. open returns the latest
 * AlertDialog, so each open must come right before the taps on its dialog.
 */
package it.belneza.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.belneza.generic.Host;
import it.belneza.generic.activities.lists.FavouritesActivity;
import it.belneza.generic.activities.lists.NearestActivity;
import it.belneza.generic.activities.lists.RegionsActivity;
import it.belneza.generic.data.Stazione;
import it.belneza.generic.preference.ListPreferenceMultiSelect;
import it.belneza.generic.ui.widget.DashboardLayout;
import it.belneza.gpl.R;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSettingsTest {

	@Test
	public void eachHomeButtonStartsItsScreen() {
		Host.tasksInline();
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		int[] buttons = { R.id.home_map, R.id.home_nearest, R.id.home_favourites, R.id.home_regions, R.id.home_settings };
		Class<?>[] screens = { MainMapActivity.class, NearestActivity.class, FavouritesActivity.class,
				RegionsActivity.class, SettingsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// A click records the started intent instead of launching it. getNextStartedActivity
			// removes intents in order, so one call per click keeps each button paired with its
			// screen.
			home.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// the nearest stations to the last location known, here the default one
		home.findViewById(R.id.home_nearest).performClick();
		// This test sets no location, so the default one gives latitude 45.464264, within 1e-5.
		assertEquals(45.464264, shadowOf(home).getNextStartedActivity().getDoubleExtra("latitude", 0), 1e-5);

		Activity regions = Robolectric.buildActivity(RegionsActivity.class).setup().get();
		// The home item on a list screen leads back to HomeActivity.
		shadowOf(regions).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(regions).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void distanceAndCompaniesChosenInSettingsChangeTheNearestList() {
		Host.tasksInline();
		// All three share a longitude, so distance is the latitude gap times about 111.2 km per
		// degree: 0.018 is about 2 km, 0.027 about 3 km and 0.072 about 8 km from 45.4642.
		Host.store(
				Host.station(1, 45.4822, 9.19, "AG", "MI", "Milano", "AP"), // 2 km
				Host.station(2, 45.4372, 9.19, "ES", "MI", "Milano", "AP"), // 3 km
				Host.station(3, 45.5362, 9.19, "IP", "MI", "Milano", "AP")); // 8 km
		Intent at = new Intent().putExtra("latitude", 45.4642).putExtra("longitude", 9.19);
		ActivityController<NearestActivity> nearest = Robolectric.buildActivity(NearestActivity.class, at).setup();
		Host.idle();
		// With the settings untouched, the search distance reaches all three stations.
		assertEquals("[1, 2, 3]", shown(nearest.get()));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Setting the seek bar to progress 4 gives a limit that keeps the 2 km and 3 km stations
		// and drops the one at 8 km.
		AlertDialog dialog = open(settings, "maxSearchDistance");
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(4);
		press(dialog, nearest);
		assertEquals("[1, 2]", shown(nearest.get()));

		String[] labels = settings.getResources().getStringArray(R.array.company_entries);
		List<String> codes = Arrays.asList(settings.getResources().getStringArray(R.array.company_values));
		// Entry 0 clears the company filter, as tapping it below shows. Every other entry must be
		// labelled as Stazione labels its code.
		assertEquals("", codes.get(0));
		for (int i = 1; i < codes.size(); i++)
			assertEquals(Stazione.getCompanyLabel(Stazione.parseCompanyCode(codes.get(i))), labels[i]);
		dialog = open(settings, "filtroCompagnie");
		// With AG and IP chosen and the same distance limit, only station 1 is left: station 2 is
		// ES, and station 3 is IP but 8 km away.
		tap(dialog.getListView(), codes.indexOf("AG"));
		tap(dialog.getListView(), codes.indexOf("IP"));
		press(dialog, nearest);
		assertEquals("[1]", shown(nearest.get()));

		dialog = open(settings, "filtroCompagnie");
		// Tapping entry 0 removes the company filter, so both stations within the limit come back.
		tap(dialog.getListView(), 0);
		press(dialog, nearest);
		assertEquals("[1, 2]", shown(nearest.get()));
	}

	@Test
	public void companyChoiceMadeInCodeOpensWithNoValueAndHandsOnWhatItStores() {
		// A preference added in code, with no stored value and no entry in preferences.xml, still
		// opens its dialog and reports the codes the user chooses.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreferenceMultiSelect companies = new ListPreferenceMultiSelect(settings);
		companies.setKey("otherCompanies");
		companies.setEntries(R.array.company_entries);
		companies.setEntryValues(R.array.company_values);
		settings.getPreferenceScreen().addPreference(companies);
		final Object[] given = new Object[1];
		companies.setOnPreferenceChangeListener((preference, value) -> {
			given[0] = value;
			return true;
		});
		List<String> codes = Arrays.asList(settings.getResources().getStringArray(R.array.company_values));
		AlertDialog dialog = open(settings, "otherCompanies");
		tap(dialog.getListView(), codes.indexOf("AG"));
		tap(dialog.getListView(), codes.indexOf("IP"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The chosen codes are joined with the three-character separator quote, comma, quote. The
		// listener gets the same string that getValue returns.
		assertEquals("AG','IP", given[0]);
		assertEquals("AG','IP", companies.getValue());
	}

	@Test
	public void dashboardCellsStayInsideItWhereverItIsPlaced() {
		DashboardLayout dashboard = new DashboardLayout(Host.context());
		dashboard.addView(new View(Host.context()));
		dashboard.addView(new View(Host.context()));
		// Exactly 200 wide and 400 high with two children, so each cell is 200 by 200 and the
		// second sits below the first.
		dashboard.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		// The dashboard is placed at offset (10, 20), but child bounds are relative to the parent,
		// so the cells start at 0 0 anyway.
		dashboard.layout(10, 20, 210, 420);
		StringBuilder cells = new StringBuilder();
		for (int i = 0; i < dashboard.getChildCount(); i++) {
			View cell = dashboard.getChildAt(i);
			cells.append(cell.getLeft()).append(' ').append(cell.getTop()).append(' ')
					.append(cell.getRight()).append(' ').append(cell.getBottom()).append(';');
		}
		assertEquals("0 0 200 200;0 200 200 400;", cells.toString());
	}

	@SuppressWarnings("deprecation")
	private static AlertDialog open(SettingsActivity settings, String key) {
		// Clicking the preference opens its dialog as a user's tap would. ShadowAlertDialog then
		// returns the dialog shown most recently.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** OK, then the list comes back to the front. */
	private static void press(AlertDialog dialog, ActivityController<NearestActivity> nearest) {
		// After OK, idle lets the queued callbacks run. Pausing and resuming the list acts as
		// coming back to it, and the assertions expect the new settings to be applied at that
		// point.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		nearest.pause().resume();
		Host.idle();
	}

	private static void tap(ListView list, int position) {
		// Builds the row from the adapter and clicks it at position, passing position as the row
		// id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String shown(Activity activity) {
		// android.R.id.list is the list screen's list view. A null adapter gives an empty result.
		ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		// A TreeSet sorts the ids, and rows that are not a Stazione are skipped, so the text reads
		// like [1, 2] whatever the row order.
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Stazione)
				ids.add(((Stazione) adapter.getItem(i)).stationId);
		return ids.toString();
	}
}
