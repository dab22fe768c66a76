/*
 * Shows fuel stations near a point, grouped under distance headings. launch puts the coordinates
 * in the intent. loadStations queries the database using the current settings. showStations then
 * either writes a not-found message into the empty view or sorts the stations by distance and
 * splits them into one section per distance band.
 */
package it.belneza.generic.activities.lists;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import it.belneza.generic.adapter.NearbyStationAdapter;
import it.belneza.generic.adapter.SectionedAdapter;
import it.belneza.generic.data.Stazione;
import it.belneza.generic.data.StationItem;
import it.belneza.gpl.R;

import java.util.Collections;
import java.util.List;

public class NearestActivity extends ListOfStationsActivity {

	/**
	 * A null requestCode starts the screen plainly; any other value is the request code, so
	 * the caller gets a result back.
	 */
	public static void launch(Activity activity, double latitude, double longitude,
			Integer requestCode) {
		Intent intent = new Intent(activity, NearestActivity.class);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		if (requestCode == null)
			activity.startActivity(intent);
		else
			activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected List<Stazione> loadStations(Location center) {
		// A null center gives a null list, which showStations treats as an empty result. The
		// search distance from settings is multiplied by 1000 before the query.
		return center != null ? database.findStationsNearFiltered(this, center.getLatitude(),
				center.getLongitude(), settings.maxSearchDistance * 1000, settings.getCompanyFilter(),
				null) : null;
	}

	@Override
	protected void showStations(List<Stazione> stations, Location center) {
		if (stations == null || stations.size() == 0) {
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty
					.setText(String.format(getString(R.string.nearest_notfound), settings
							.getFuelType().toString(), settings.maxSearchDistance));
			// Clears any earlier list so only the not-found text remains.
			setListAdapter(null);
		} else {
			// Sorting first is required: the band index only moves forward, so a station out of
			// order would land in the wrong section.
			Collections.sort(stations, StationItem.getDistanceComparator(center));
			// Band limits in km; each section is labelled with the limit that closes it.
			double nextLimit[] = { 0, 1, 2, 5, 10, 15, 20, 50, 100, 150 };
			int categoryIndex = 0;
			NearbyStationAdapter adapter = null;
			SectionedAdapter categoryAdapter = new SectionedAdapter(this);

			for (Stazione station : stations) {
				double distance = station.distanceKm(center);
				// With 0.5, 0.8, 3 and 12 km: 0.5 moves the index to 1. Then 3 closes a band
				// labelled 1 holding 0.5 and 0.8, and moves the index to 3. Then 12 closes a band
				// labelled 5 and moves the index to 5, so the last section is labelled 15. Beyond
				// 150 the index stays at 10, and every farther station joins one final section.
				if (categoryIndex < nextLimit.length && distance > nextLimit[categoryIndex]) {
					if (adapter != null) {
						categoryAdapter.addSection(String.format(getResources().getString(
								R.string.distance_in), nextLimit[categoryIndex]), adapter);
					}

					adapter = new NearbyStationAdapter(this, R.layout.list_item_nearest, center);

					for (; categoryIndex < nextLimit.length
							&& distance > nextLimit[categoryIndex]; categoryIndex++)
						continue;
				}

				if (adapter == null) {
					adapter = new NearbyStationAdapter(this, R.layout.list_item_nearest, center);
				}
				adapter.add(station);
			}

			// Labels the still-open section with a band limit; once past the last limit it uses
			// the "over" text with 150.
			if (adapter != null && adapter.getCount() > 0) {
				String category = null;
				if (categoryIndex < nextLimit.length)
					category = String.format(getResources().getString(R.string.distance_in),
							nextLimit[categoryIndex]);
				else
					category = String.format(getResources().getString(R.string.distance_over),
							nextLimit[categoryIndex - 1]);
				categoryAdapter.addSection(category, adapter);
			}

			setListAdapter(categoryAdapter);
		}
	}
}
