/*
 * Gathers static and instance helpers for the station data. Favourites go through Favourite
 * records, and downloaded stations are written with one bulkInsert on the Stazione content URI.
 * Map and search queries build a WHERE clause, add company and status filters as bound arguments
 * and turn the cursor into Stazione objects, keeping one per station id. Last-update dates and the
 * per-region, per-province and per-city counts read the SQLite database directly. The count
 * cursors close their database when the caller closes them.
 */
package it.belneza.generic.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.belneza.generic.data.contentprovider.DataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StationDatabase {

  public static void addFavourite(Context ctxt, int stationId) {
    // The status code returned by storeRecord is dropped, so a failed insert goes unreported.
    new Favourite(stationId).storeRecord(ctxt);
  }

  public static void saveStation(Context context, Stazione station) {
	// A null station is skipped without any message.
	if (station != null)
	  station.saveStation(context);
  }
	  
  public static void storeStations(Context context, ArrayList<Stazione> stations) {
    // stations must be non-null because its size is logged before anything else.
    Log.d("AndroidFuel", "Starting StoreStationsInDB: " + stations.size());

	// One ContentValues per station, in list order; an empty list gives a zero-length array.
	ContentValues[] values = new ContentValues[stations.size()];
	int i = 0;
	for (Stazione stazione : stations) {
	  values[i++] = stazione.toContentValues();
	}
	int inserted = context.getContentResolver().bulkInsert(Stazione.getContentUri(context), values);
	
    Log.d("AndroidFuel", "Inserted stations: " + inserted);
    Log.d("AndroidFuel", "Finished StoreStationsInDB");
  }
  
  public static void removeFavourite(Context ctxt, int stationId) {
    new Favourite(stationId).deleteRecord(ctxt);
  }

  public static List<Stazione> getFavourites(Context context) {
    // Selects favourites only and adds no status filter, so stations of any status are returned.
    StringBuilder where = new StringBuilder("isfavourite = 1");

    Log.d("AndroidFuel", "started getBenzinaiFromDB");
    // Keyed by stationId, so rows sharing an id keep only the last one read, and the list comes
    // back in hash-table order rather than query order.
    Hashtable<Integer, Stazione> distributiList = new Hashtable<Integer, Stazione>();

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(Stazione.getContentUri(context), Stazione.StationColumns.projection, where.toString(), null, null);

      // ContentResolver.query can return null; the resulting exception is caught below and an
      // empty list is returned.
      if (cursor.moveToFirst()) {
        do {
          Stazione station = new Stazione(cursor);
          distributiList.put(station.stationId, station);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Log.e("AndroidFuel", String.format("Exception: %s", e.getMessage()));
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
    Log.d("AndroidFuel", "finished getBenzinaiFromDB");
    return new ArrayList<Stazione>(distributiList.values());
  }
  

  public static List<Stazione> getStationsInBounds (Context context, double minLat, double maxLat, double minLong, double maxLong, String companyFilter, String statusFilter) {
    // Locale.US makes %f use a dot and six decimals, for example minLat 45.1 becomes "45.100000",
    // whatever the device locale.
    StringBuilder where = new StringBuilder();

    where.append(String.format(Locale.US, "latitude BETWEEN %f AND %f AND longitude BETWEEN %f AND %f", minLat, maxLat, minLong, maxLong));
    List<String> args = new ArrayList<String>();
    appendFilters(where, args, companyFilter, statusFilter);
    
    return selectStations(context, where.toString(), args.toArray(new String[args.size()]));
  }

  private static void appendFilters(StringBuilder where, List<String> args, String companyFilter, String statusFilter) {
    // The filter is a list of names joined by "','". For example "ENI','Q8" becomes " AND company
    // IN (?, ?)" with args ENI and Q8. Limit -1 keeps trailing empty items, so "ENI','" binds ENI
    // and an empty string.
    if (companyFilter != null && companyFilter.length() != 0) {
      String[] companies = companyFilter.split("','", -1);
      where.append(" AND company IN (");
      for (int i = 0; i < companies.length; i++) {
        where.append(i == 0 ? "?" : ", ?");
        args.add(companies[i]);
      }
      where.append(")");
    }
    // A null statusFilter leaves out status 'DC', "ALL" adds no status condition, and any other
    // value must match status exactly.
    if (statusFilter != null) {
      if (!statusFilter.equals("ALL")) {
        where.append(" AND status = ?");
        args.add(statusFilter);
      }
    } else
      where.append(" AND status <> 'DC'");
  }

  /**
   * Passes null whereArgs, so the clause must contain no placeholders.
   */
  private static List<Stazione> selectStations(Context context, String where) {
    return selectStations(context, where, null);
  }

  private static List<Stazione> selectStations(Context context, String where, String[] whereArgs) {
    Log.d("AndroidFuel", "started getBenzinaiFromDB");
    Hashtable<Integer, Stazione> stationList = new Hashtable<Integer, Stazione>();

    Cursor cursor = null;
    try {
      // The where text is used as it stands, so its number of ? placeholders must match whereArgs.
      cursor = context.getContentResolver().query(Stazione.getContentUri(context), Stazione.StationColumns.projection, where, whereArgs, null);

      if (cursor.moveToFirst()) {
        do {
          Stazione station = new Stazione(cursor);
          stationList.put(station.stationId, station);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Log.e("AndroidFuel", String.format("Exception: %s", e.getMessage()));
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
    Log.d("AndroidFuel", "finished getBenzinaiFromDB");
    return new ArrayList<Stazione>(stationList.values());
  }
  
  /**
   * query goes in unchanged as the first condition and the filters follow it with AND, so it must
   * be a complete SQL condition on the stations columns.
   */
  public static List<Stazione> getStationsByQuery (Context context, String query, String companyFilter, String statusFilter) {
	    StringBuilder where = new StringBuilder();

	    where.append(query);
	    List<String> args = new ArrayList<String>();
	    appendFilters(where, args, companyFilter, statusFilter);
	    
	    return selectStations(context, where.toString(), args.toArray(new String[args.size()]));
  }

  public static Stazione getStation(Context context,
      int stationId) {
    return Stazione.loadStation(context, stationId);
  }

  /**
   * The result is stale when no date is stored or when one day after the stored date is already
   * past in the default time zone. A date-only value is read as midnight, so data turns stale at
   * the start of the second day after the update.
   */
  public static boolean isDataStale(Context context) {
    String dateString = getLastUpdateIso(context);
    
    return dateString == null || dateString.length() == 0 ||
        new hirondelle.date4j.DateTime(dateString).plusDays(1).isInThePast(TimeZone.getDefault());
  }

  public static String getLastUpdateIso(Context context) {
    String iso_date = null;
    
    // A new helper and database are opened on each call and closed before returning.
    SQLiteDatabase db = new DataProvider.DatabaseHelper(context).getReadableDatabase();
    // Extract most recent update time
    Cursor max_data = db.rawQuery("SELECT strftime('%Y-%m-%d', MAX(last_update)) FROM stations LIMIT 1", null);
    // MAX over an empty table still yields one row holding NULL, so with no stored stations
    // getString gives null and the method returns "".
    if (max_data != null && max_data.getCount() == 1 && max_data.getColumnCount() == 1) {
        max_data.moveToFirst();
        iso_date = max_data.getString(0);
        max_data.close();
    }
    db.close();
    return iso_date != null ? iso_date : "";
  }

  /**
   * Runs the same query as getLastUpdateIso but formats the date as day-month-year for display,
   * and also returns "" when no date is stored.
   */
  public static String getLastUpdateDisplay(Context context) {
    String iso_date = null;
    
    SQLiteDatabase db = new DataProvider.DatabaseHelper(context).getReadableDatabase();
    // Extract most recent update time
    Cursor max_data = db.rawQuery("SELECT strftime('%d-%m-%Y', MAX(last_update)) FROM stations LIMIT 1", null);
    if (max_data != null && max_data.getCount() == 1 && max_data.getColumnCount() == 1) {
        max_data.moveToFirst();
        iso_date = max_data.getString(0);
        max_data.close();
    }
    db.close();
    return iso_date != null ? iso_date : "";
  }


  /*
   * [0]            [1]      [2]
   * _id (pv_id)  pv_nome  stazioni (station count)
   */
  public Cursor getProvincesForRegion(Context context, String selectedRegion) {
    // The database stays open for the returned cursor, which the caller must close, and closes with
    // it. The inner join leaves out provinces with no stations.
    SQLiteDatabase db = new DataProvider.DatabaseHelper(context).getReadableDatabase();

    String query = "select pv_id as _id, pv_nome, count(*) as stazioni FROM province JOIN stations on pv_id = district  " +
        "WHERE pv_regione = ? group by (pv_id) order by pv_nome";

    Cursor data = db.rawQuery(query, new String[] { String.valueOf(selectedRegion) });
    return closingDatabase(data, db);
  }
  

  /*
   * [0]                [1]      [2]
   * _id (pv_regione)  rg_nome  c (station count)
   */
  public Cursor getRegionCounts(Context context) {
   
    // Regions with no stations are left out by the joins. The caller owns the cursor, which closes
    // the database with it.
    SQLiteDatabase db = new DataProvider.DatabaseHelper(context).getReadableDatabase();

    // The inner query counts stations for each region code through the province table; the outer
    // join adds the region name.
    String query = "select pv_regione as _id, rg_nome, c from " +
        "(select pv_regione, count(*) as c from stations join province on district = pv_id group by pv_regione) " +
        "join regioni on pv_regione = rg_regione";

    Cursor data = db.rawQuery(query, null);

    return closingDatabase(data, db);

  }

  /*
   * [0]               [1]
   * _id (city_name)  station count
   */
  public Cursor getCityCountsForProvince(Context context, String selectedProvince) {
    SQLiteDatabase db = new DataProvider.DatabaseHelper(context).getReadableDatabase();

    // Every station in the province is counted whatever its status, unlike the filtered station
    // queries; the caller closes the cursor, which also closes the database.
    String query = "select city_name as _id, count(*) from stations where district = ? group by city_name";

    Cursor data = db.rawQuery(query, new String[] { String.valueOf(selectedProvince) });

    return closingDatabase(data, db);
  }

  /**
   * Closing the returned cursor also closes the database it was read from.
   */
  private static Cursor closingDatabase(Cursor data, final SQLiteDatabase db) {
    // The cursor is released first and the database closed after it, so the database stays open
    // for as long as the caller reads the cursor.
    return new CursorWrapper(data) {
      @Override
      public void close() {
        super.close();
        db.close();
      }
    };
  }

}
