/*
 * Stores stations through Host.store and checks what StationDatabase's queries return. Results are
 * compared as sorted id sets from ids and set, so query order never matters, or as text that rows
 * flattens from a cursor. The tests cover the area, company and status filter, replacing a row by
 * storing its id again, favourites, region, province and city counts, and staleness.
 */
package it.belneza.generic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.belneza.generic.Host;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StationDatabaseTest {
	private final Context ctx = Host.context();

	/**
	 * Keeps only the sorted ids, so neither order nor repeats in a query result affect equality.
	 */
	private static TreeSet<Integer> ids(List<Stazione> stations) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Stazione s : stations)
			ids.add(s.stationId);
		return ids;
	}

	private static TreeSet<Integer> set(Integer... ids) {
		return new TreeSet<Integer>(Arrays.asList(ids));
	}

	/**
	 * Joins columns with commas and ends each row with a semicolon, so rows x,y and z,w give
	 * "x,y;z,w;"; it closes the cursor when done.
	 */
	private String rows(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
		c.close();
		return sb.toString();
	}

	@Test
	public void storedStationsAreQueriedByAreaCompanyAndStatus() {
		Host.store(Host.station(1, 45.47, 9.20, "AG", "MI", "Milano", "AP"),
				Host.station(2, 45.48, 9.21, "IP", "MI", "Milano", "DC"),
				Host.station(3, 45.49, 9.22, "Q8", "MI", "Milano", "AP"),
				Host.station(4, 41.90, 12.50, "AG", "RM", "Roma", "AP"),
				Host.station(5, 45.46, 9.19, "AG", "MI", "Milano", "TC"));
		// Station 3 (Q8) never comes back, even with "ALL", so this string selects the AG and IP
		// stations only.
		String both = "AG','IP";
		// With a null status, station 2 (DC) is dropped, and station 4 lies outside the box.
		assertEquals(set(1, 5), ids(StationDatabase.getStationsInBounds(ctx, 45, 46, 9, 10, both, null)));
		// ALL also admits station 2, while TC alone keeps only station 5.
		assertEquals(set(1, 2, 5), ids(StationDatabase.getStationsInBounds(ctx, 45, 46, 9, 10, both, "ALL")));
		assertEquals(set(5), ids(StationDatabase.getStationsInBounds(ctx, 45, 46, 9, 10, both, "TC")));

		// storing a station again replaces its row
		Stazione moved = Host.station(1, 45.47, 9.20, "AG", "MI", "Milano", "DC");
		moved.name = "Renamed";
		Host.store(moved);
		// Station 1 now has DC and drops out, so storing it again replaced its row.
		assertEquals(set(5), ids(StationDatabase.getStationsInBounds(ctx, 45, 46, 9, 10, both, null)));
		Stazione read = StationDatabase.getStation(ctx, 1);
		assertEquals("Renamed", read.name);
		assertTrue(read.hasMetano);
		assertEquals(45.47, read.position.latitude, 1e-9);
	}

	@Test
	public void favouritesAreAddedAndRemoved() {
		Host.store(Host.station(1, 45.47, 9.20, "AG", "MI", "Milano", "AP"),
				Host.station(2, 45.48, 9.21, "IP", "MI", "Milano", "AP"));
		StationDatabase.addFavourite(ctx, 2);
		assertTrue(StationDatabase.getStation(ctx, 2).isFavourite());
		assertFalse(StationDatabase.getStation(ctx, 1).isFavourite());
		assertEquals(set(2), ids(StationDatabase.getFavourites(ctx)));

		StationDatabase.removeFavourite(ctx, 2);
		assertFalse(StationDatabase.getStation(ctx, 2).isFavourite());
		assertEquals(set(), ids(StationDatabase.getFavourites(ctx)));
	}

	@Test
	public void regionProvinceAndCityCounts() {
		Host.store(Host.station(1, 45.47, 9.20, "AG", "MI", "Milano", "AP"),
				Host.station(2, 45.48, 9.21, "IP", "MI", "Milano", "AP"),
				Host.station(3, 45.53, 9.23, "Q8", "MI", "Sesto San Giovanni", "AP"),
				Host.station(4, 45.69, 9.67, "ES", "BG", "Bergamo", "AP"),
				Host.station(5, 41.90, 12.50, "AG", "RM", "Roma", "AP"));
		StationDatabase db = new StationDatabase();
		// Row order is not asserted, so the rows go into a set; stations 1 to 4 (MI and BG) count
		// under one region.
		TreeSet<String> regions = new TreeSet<String>(Arrays.asList(rows(db.getRegionCounts(ctx)).split(";")));
		assertEquals(new TreeSet<String>(Arrays.asList("03,Lombardia,4", "12,Lazio,1")), regions);
		// Order matters here: BG comes before MI.
		assertEquals("BG,Bergamo,1;MI,Milano,3;", rows(db.getProvincesForRegion(ctx, "03")));
		TreeSet<String> cities = new TreeSet<String>(Arrays.asList(rows(db.getCityCountsForProvince(ctx, "MI")).split(";")));
		assertEquals(new TreeSet<String>(Arrays.asList("Milano,2", "Sesto San Giovanni,1")), cities);
	}

	@Test
	public void dataIsStaleWithoutStationsOrWhenOlderThanADay() {
		assertTrue(StationDatabase.isDataStale(ctx));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Stazione old = Host.station(1, 45.47, 9.20, "AG", "MI", "Milano", "AP");
		// 86400000 ms is one day, so this update is three days old.
		old.lastUpdate = format.format(new Date(System.currentTimeMillis() - 3 * 86400000L));
		Host.store(old);
		assertTrue(StationDatabase.isDataStale(ctx));
		Stazione fresh = Host.station(2, 45.48, 9.21, "IP", "MI", "Milano", "AP");
		fresh.lastUpdate = format.format(new Date());
		Host.store(fresh);
		// The old row is still stored, so staleness follows the newest update.
		assertFalse(StationDatabase.isDataStale(ctx));
	}
}
