/*
 * Shows the stations stored as favourites, with the base class's loading, location and menu flow.
 * When a location is known they are ordered by distance from it, and otherwise by company name.
 * Both options-menu callbacks return false, so the search and position toggle of the base class
 * are not shown here.
 */
package it.belneza.generic.activities.lists;

import android.location.Location;
import android.view.Menu;
import android.widget.TextView;

import it.belneza.generic.adapter.NearbyStationAdapter;
import it.belneza.generic.data.Stazione;
import it.belneza.generic.data.StationItem;
import it.belneza.gpl.R;

import java.util.Collections;
import java.util.List;

public class FavouritesActivity extends ListOfStationsActivity {

    /**
     * Runs on the UI thread with the result of loadStations. An empty or null list clears the
     * adapter and shows the no-favourites text in the empty view.
     */
    @Override
    protected void showStations(List<Stazione> stations, Location currentLocation) {
        // set list
        if (stations != null && stations.size() != 0) {
            setListAdapter(new NearbyStationAdapter(
                FavouritesActivity.this, R.layout.list_item_nearest,
                currentLocation, stations));
        } else {
            setListAdapter(null);
            ((TextView)findViewById(android.R.id.empty)).setText(R.string.nofavourite);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Stazione> loadStations(Location currentLocation) {
        List<Stazione> result = database.getStations(this);
        if (result != null) {
            if (currentLocation != null) {
                Collections.sort(result, StationItem.getDistanceComparator(currentLocation));
            } else {
                Collections.sort(result, Stazione.companyNameComparator());
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
