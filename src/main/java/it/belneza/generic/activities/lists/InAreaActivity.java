/*
 * Lists the stations that match a SQL where clause, such as the one CittaActivity builds for a
 * city. start passes the clause in the "where" extra, and restoreState reads it back from either
 * the saved state or the intent extras. The base class then loads the matching stations in the
 * background and sorts them by city.
 */
package it.belneza.generic.activities.lists;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import it.belneza.generic.adapter.NearbyStationAdapter;
import it.belneza.generic.data.Stazione;
import it.belneza.generic.data.StationDatabase;
import it.belneza.gpl.R;

import java.util.Collections;
import java.util.List;

public class InAreaActivity extends ListOfStationsActivity {

    private String searchWhere;

    /**
     * The clause is put into the query as text, so any quotes inside values must already be
     * doubled by the caller.
     */
    public static void start(Activity activity, String searchWhere) {
        Intent intent = new Intent(activity, InAreaActivity.class);
        intent.putExtra("where", searchWhere);
        activity.startActivity(intent);
    }

    @Override
    protected void showStations(List<Stazione> stations, Location currentLocation) {
        // set list
        if (stations != null && stations.size() != 0) {
            setListAdapter(new NearbyStationAdapter(
                InAreaActivity.this, R.layout.list_item_nearest,
                currentLocation, stations));
        } else {
            setListAdapter(null);
            ((TextView)findViewById(android.R.id.empty)).setText(R.string.no_station_available);
        }
    }

    /**
     * Runs on a background thread. The company filter from settings is passed along with the where
     * clause, and a null result is left unsorted.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<Stazione> loadStations(Location currentLocation) {
        List<Stazione> result = StationDatabase.getStationsByQuery(this, searchWhere, settings.getCompanyFilter(), null);
        if (result != null) {
            Collections.sort(result, Stazione.cityComparator());
        }

        return result;
    }

    /**
     * The base onCreate calls this with the saved state or the intent extras, before any load
     * starts, so searchWhere is set in time. With a null bundle, neither the clause nor the
     * location is restored.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            searchWhere = savedInstanceState.getString("where");
            super.restoreState(savedInstanceState);
        }
    }

}
