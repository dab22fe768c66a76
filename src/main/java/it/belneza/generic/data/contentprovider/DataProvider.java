/*
 * Content provider over one SQLite database, stations.db, which DatabaseHelper creates and
 * upgrades. onCreate registers four URI patterns. Queries accept only the two stations patterns
 * and always read stations left-joined with favourites. Inserts replace on conflict, bulkInsert
 * stores a batch of stations in one transaction, and delete removes one favourite by its station
 * id. The helper opens the database on the first getReadableDatabase or getWritableDatabase call,
 * not when it is constructed.
 */
package it.belneza.generic.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import it.belneza.generic.data.Favourite;
import it.belneza.generic.data.Promotion;
import it.belneza.generic.data.Stazione;
import it.belneza.gpl.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The stations and favourites tables, under the authority package_name + ".dataprovider".
 * Stations are read joined with favourites, so each row says whether it is a favourite.
 */
public class DataProvider extends ContentProvider {

	/**
	 * Codes returned by the UriMatcher. NO_MATCH falls to the default branches, which throw
	 * IllegalArgumentException.
	 */
	private static final int STATIONS = 1;
	private static final int STATION_ID = 2;
	private static final int FAVOURITES = 3;
	private static final int FAVOURITE_ID = 4;

	/**
	 * LEFT OUTER keeps stations that have no favourite row. Their favourites columns come back
	 * NULL, which is how a row shows it is not a favourite.
	 */
	private static final String STATIONS_WITH_FAVOURITES =
			"stations LEFT OUTER JOIN favourites ON (stations.stationID = favourites.stationID)";

	private UriMatcher matcher;
	private DatabaseHelper helper;

	/**
	 * Creates the tables, and fills regioni and province from res/raw once, when the database is
	 * made.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		// The version all three upgradeTable methods treat as current.
		static final int DATABASE_VERSION = 18;
		/**
		 * Used to open the raw resources and handed to each table's create and upgrade methods.
		 */
		private final Context context;

		public DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, with the old and new
			// numbers, on the next open.
			super(context, "stations.db", null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when stations.db does not exist yet. regioni and province are filled only
			// here, because onUpgrade passes over them.
			Stazione.createTable(db, context);
			Favourite.createTable(db, context);
			Promotion.createTable(db, context);
			db.execSQL("CREATE TABLE regioni (rg_regione TEXT PRIMARY KEY, rg_nome TEXT)");
			db.execSQL("CREATE TABLE province (pv_id TEXT PRIMARY KEY, pv_nome TEXT, pv_regione TEXT)");
			loadTable(db, R.raw.regioni, "INSERT INTO regioni VALUES (?, ?)");
			loadTable(db, R.raw.province, "INSERT INTO province VALUES (?, ?, ?)");
		}

		/** One row per line of a ";"-separated file whose first line is its header. */
		private void loadTable(SQLiteDatabase db, int rawRes, String insert) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(rawRes), StandardCharsets.UTF_8))) {
				// Skips the header line. For an empty file this returns null, and the loop's first
				// read also gives null, so nothing is inserted.
				in.readLine();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// Blank lines, such as a trailing newline, are skipped. A line's fields become
					// the bind arguments, so it must split into as many fields as the insert has
					// placeholders: a regioni line such as a;b binds the two question marks.
					// String.split drops trailing empty fields, so a line ending in ; binds one
					// argument fewer.
					if (line.length() > 0) {
						db.execSQL(insert, line.split(";"));
					}
				}
			} catch (IOException e) {
				// Rethrown unchecked because onCreate cannot declare IOException. The exception
				// leaves onCreate, so opening the database fails.
				throw new IllegalStateException("Cannot read reference data", e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each table migrates itself from oldVersion to newVersion, in this order.
			Stazione.upgradeTable(db, context, oldVersion, newVersion);
			Favourite.upgradeTable(db, context, oldVersion, newVersion);
			Promotion.upgradeTable(db, context, oldVersion, newVersion);
		}
	}

	@Override
	public boolean onCreate() {
		// Built from the package_name resource at runtime, so a URI matches only if its authority
		// is that string followed by .dataprovider.
		String authority = getContext().getString(R.string.package_name) + ".dataprovider";
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, "stations", STATIONS);
		// The # pattern matches only a numeric segment, while * matches any text. So stations/abc
		// gives NO_MATCH but favourites/abc gives FAVOURITE_ID.
		matcher.addURI(authority, "stations/#", STATION_ID);
		matcher.addURI(authority, "favourites", FAVOURITES);
		matcher.addURI(authority, "favourites/*", FAVOURITE_ID);
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(STATIONS_WITH_FAVOURITES);
		switch (matcher.match(uri)) {
			case STATIONS:
				break;
			case STATION_ID:
				// The id is appended as an escaped, quoted SQL literal. For stations/42 the query
				// gets stations.stationID = '42', joined by AND with any selection the caller
				// passes.
				builder.appendWhere("stations.stationID = ");
				builder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Only the two stations URIs get this far; the favourites URIs threw above. No GROUP BY or
		// HAVING clause is applied.
		return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (matcher.match(uri)) {
			case STATIONS:
				table = "stations";
				break;
			case FAVOURITES:
				table = "favourites";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// CONFLICT_REPLACE removes any row with the same unique key before inserting, so storing
		// the same station or favourite twice leaves one row.
		long id = helper.getWritableDatabase().insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 on failure, which is reported as a null Uri. Otherwise
		// the row id is appended, so the stations URI with id 7 gives stations/7.
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	/** Stores every row in one transaction, each replacing the row with its stationID. */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (matcher.match(uri) != STATIONS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		int stored = 0;
		// One transaction covers the whole batch, so the rows are committed together rather than
		// one by one. An exception skips setTransactionSuccessful, and endTransaction then rolls
		// back every row of the batch.
		db.beginTransaction();
		try {
			for (ContentValues row : values) {
				// A failed insert returns -1 and is not counted, but the rest of the batch goes
				// on.
				if (db.insertWithOnConflict("stations", null, row, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
					stored++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return stored;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (matcher.match(uri) != FAVOURITE_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The last path segment is the station id. The return value is the number of rows deleted,
		// 0 when the station was not a favourite.
		return helper.getWritableDatabase().delete("favourites", "stationID = ?",
				new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Rows are replaced through insert");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
