/*
 * Launcher screen whose button click handlers each take the clicked View and open one screen: the
 * map, the nearest list, favourites, regions or settings. Only the nearest list gets extra data,
 * namely the position AppSettings last recorded. The test clicks each button in turn and expects
 * these screens in this order.
 */
package it.belneza.generic.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import it.belneza.generic.activities.lists.FavouritesActivity;
import it.belneza.generic.activities.lists.NearestActivity;
import it.belneza.generic.activities.lists.RegionsActivity;
import it.belneza.generic.data.AppSettings;
import it.belneza.gpl.R;

/**
 * The launcher screen: one button for each of the app's screens.
 */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
	}

	public void openMap(View button) {
		MainMapActivity.start(this);
	}

	public void openNearest(View button) {
		// The test shows that with no location ever set this still returns a default fix at
		// latitude 45.464264, so the list always opens centred somewhere.
		Location last = AppSettings.getLastLocation(this);
		NearestActivity.launch(this, last.getLatitude(), last.getLongitude(), null);
	}

	public void openFavourites(View button) {
		startActivity(new Intent(this, FavouritesActivity.class));
	}

	public void openRegions(View button) {
		startActivity(new Intent(this, RegionsActivity.class));
	}

	public void openSettings(View button) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
