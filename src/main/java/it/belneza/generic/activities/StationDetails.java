/*
 * Opens for a result with a station id and loads the Stazione on an AsyncTask through
 * StationRepository. onPostExecute then either closes the screen with a toast or passes the
 * station to showStation, which fills the detail views and the street view. Until that happens
 * station is null, so onPrepareOptionsMenu keeps the favourite, share and navigate items hidden.
 * Favourite changes are written through Stazione.updateFavourite, and the menu is then rebuilt.
 */
package it.belneza.generic.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.belneza.generic.NavigatorChooser;
import it.belneza.generic.data.Stazione;
import it.belneza.generic.data.StationRepository;
import it.belneza.generic.ui.widget.StatoView;
import it.belneza.generic.ui.widget.StreetView;
import it.belneza.gpl.R;

/**
 * Everything about one station, loaded from the database or else from the feed. Its menu sets or
 * unsets the favourite, shares the station's page and navigates there.
 */
public class StationDetails extends Activity {

	/**
	 * Null until onPostExecute delivers the loaded station. The visibility of every menu item
	 * depends on this field.
	 */
	private Stazione station;

	/**
	 * Started for a result, so the caller's onActivityResult runs when the user leaves, and
	 * requestCode tells the caller which launch returned.
	 */
	public static void start(Activity activity, int stationId, int requestCode) {
		Intent intent = new Intent(activity, StationDetails.class);
		intent.putExtra("stationId", stationId);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_details);

		// A missing extra gives 0, which is then looked up like any other id.
		final int stationId = getIntent().getIntExtra("stationId", 0);
		// The feed is asked off the main thread when the station is not stored.
		new AsyncTask<Void, Void, Stazione>() {
			@Override
			protected Stazione doInBackground(Void... params) {
				return new StationRepository(StationDetails.this).getStationById(StationDetails.this, stationId);
			}

			@Override
			protected void onPostExecute(Stazione result) {
				// A null result means no source had the station. The toast is shown before finish
				// closes the screen.
				if (result == null) {
					Toast.makeText(StationDetails.this, R.string.details_not_found, Toast.LENGTH_LONG).show();
					finish();
				} else {
					showStation(result);
				}
			}
		}.execute();
	}

	/**
	 * Hides the view when the text is null or empty, so a missing field such as the phone leaves
	 * no blank row. Otherwise it sets the view visible again.
	 */
	private void setText(int viewId, CharSequence text) {
		TextView view = (TextView) findViewById(viewId);
		view.setText(text);
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Runs on the main thread from onPostExecute. The field is set first because the menu
	 * callbacks that follow read it.
	 */
	void showStation(Stazione loaded) {
		station = loaded;
		setTitle(station.name);
		setText(R.id.name, station.name);
		setText(R.id.company, station.getCompanyDisplayName());
		((ImageView) findViewById(R.id.logo)).setImageResource(Stazione.getCompanyIcon(station.getCompanyCode()));
		setText(R.id.indirizzo, station.getAddressLabel());
		setText(R.id.autostrada, station.getMotorwayName());
		setText(R.id.carburanti, station.getFuelTypeNames());
		setText(R.id.servizi, station.getServicesDescription(getResources()));
		setText(R.id.orari, station.orari);
		setText(R.id.telefono, station.phone);

		StatoView status = (StatoView) findViewById(R.id.strike);
		status.setStato(station.getStatusType());
		// The strike banner is shown for every status other than APERTO.
		status.setVisibility(station.getStatusType() == Stazione.StationStatus.APERTO ? View.GONE : View.VISIBLE);

		// The street view loads once the view has a size, so it is shown after its station is set.
		if (station.hasStreetView()) {
			StreetView streetView = (StreetView) findViewById(R.id.streetview);
			streetView.setStation(station);
			streetView.setVisibility(View.VISIBLE);
		}
		// Rebuilds the menu now that station is set, so onPrepareOptionsMenu reveals favourite,
		// share and navigate.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem favourite = menu.findItem(R.id.MENU_FAVOURITE);
		// Keeping these items hidden while station is null is what stops onOptionsItemSelected
		// from reading a station that has not loaded yet.
		favourite.setVisible(station != null);
		menu.findItem(R.id.MENU_SHARE).setVisible(station != null);
		menu.findItem(R.id.MENU_NAVIGA).setVisible(station != null);
		// The icon and title show the current favourite state. Each toggle calls
		// invalidateOptionsMenu, so this code runs again and the item follows the new state.
		if (station != null && station.isFavourite()) {
			favourite.setIcon(R.drawable.qa_favourite).setTitle(R.string.quickaction_unsetfavourite);
		} else {
			favourite.setIcon(R.drawable.qa_favourite_grayed).setTitle(R.string.quickaction_setfavourite);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.MENU_FAVOURITE) {
			// The value toggleFavourite returns is stored under the station's id, and the menu is
			// rebuilt to show the new state.
			Stazione.updateFavourite(this, station.stationId, station.toggleFavourite());
			invalidateOptionsMenu();
		} else if (id == R.id.MENU_SHARE) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, station.name);
			// The shared text is the station's page URL, built with the app_id string. The chooser
			// lets the user pick the receiving app each time.
			share.putExtra(Intent.EXTRA_TEXT, station.getShareUrl(getString(R.string.app_id)));
			startActivity(Intent.createChooser(share, getString(R.string.details_share)));
		} else if (id == R.id.MENU_NAVIGA) {
			// Without an installed navigator a toast says so, and nothing is started.
			if (NavigatorChooser.hasNavigator(this))
				NavigatorChooser.navigateTo(this, station.position);
			else
				Toast.makeText(this, R.string.missing_navigation_intent, Toast.LENGTH_LONG).show();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
