/*
 * Represents one favourite station id: it creates and migrates the favourites table, writes and
 * deletes the row through the content resolver, and parcels the id. The content URI is built once
 * from the package_name string resource and reused. storeRecord and deleteRecord report their
 * result as 1 (done), 2 (an exception was caught) or 3 (context rejected by isContextValid).
 */
package it.belneza.generic.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import it.belneza.generic.data.contentprovider.DbTable;
import it.belneza.gpl.R;

public class Favourite implements DbTable {

	public int stationId;
	/**
	 * Shared by every instance and set on the first getContentUri call; later calls reuse it
	 * whatever context they pass.
	 */
	private static Uri cachedUri;
	
	public Favourite(int stationId) {
		super();
		this.stationId = stationId;
	}

	public Favourite(Parcel in) {
		stationId = in.readInt();
	}
	
	public static Uri getContentUri(Context context) {
		if (cachedUri == null)
			cachedUri = Uri.parse("content://" + context.getString(R.string.package_name) + ".dataprovider/favourites");
		
		return cachedUri;
	}
	
	public static final void createTable (SQLiteDatabase db, Context context) {
		// UNIQUE(stationID) lets the table hold each station id once; the int id goes into a TEXT
		// column.
		db.execSQL("CREATE TABLE IF NOT EXISTS favourites (stationID TEXT, UNIQUE(stationID));");
	}
	
	public static void upgradeTable (SQLiteDatabase db, Context context, int oldVersion, int newVersion) {
		// Below version 5 the table is created fresh; from 5 to 15 it is rebuilt with the current
		// schema and its rows copied over; from 16 up nothing changes. For example oldVersion 10
		// runs the rename, create, copy and drop steps in that order.
		if (oldVersion < 5)
			createTable(db, context);
		else if (oldVersion < 16) {
			  db.execSQL("ALTER TABLE favourites rename to favourites_old;");
			  db.execSQL("CREATE TABLE favourites (stationID TEXT, UNIQUE(stationID));");
			  // SELECT * copies by position, so the old table needs the same single column as the
			  // new one.
			  db.execSQL("insert into favourites select * from favourites_old;");
			  db.execSQL("drop table favourites_old;");
		}
	}

	public ContentValues toContentValues () {
		ContentValues values = new ContentValues();
		
		values.put("stationID", stationId);
		
		return values;
	}
	
    /**
     * Writes this record into the database.
     * @return 1 if the operation was successful, 2 if there was a database error,
     *   or 3 if the context was not valid.
     */
	public int storeRecord(Context context) {
		try
        {
            if ( isContextValid(context) ) {
                // The Uri returned by insert is ignored, so code 1 means that no exception was
                // thrown, not that a row was added.
                context.getContentResolver().insert(getContentUri(context), toContentValues());
                return 1;
            } else
                return 3;
        }
        catch (Exception e) {
        	Log.d("AndroidFuel", "In Favourite.storeRecord: " + e.getMessage());
            return 2;
        }
    }
	
	public int deleteRecord(Context context) {
		int result;
	    try {
	        // Delete the record if we have a valid context
	        if ( isContextValid(context) ) {
	        	// The id is appended as a path segment, for example station 42 gives
	        	// ".../favourites/42", and the provider chooses the row from it.
	        	Uri i = Uri.withAppendedPath(getContentUri(context), String.valueOf(this.stationId));
	        	context.getContentResolver().delete(i, null, null);
	            result = 1;
	        }
	        else {
	        	Log.d("AndroidFuel", "In Favourite.deleteRecord, context not valid");
	            result = 3;
	        }
	    }
	    catch (Exception e) {
	    	Log.d("AndroidFuel", "In Favourite.deleteRecord: " + e.getMessage());
	        result = 2;
	    }
	    return result;
	}

	/**
	 * Returns true for any context, null included, so storeRecord and deleteRecord always take the
	 * resolver path.
	 */
	public boolean isContextValid(Context cx) {
		return true;
	}

    @Override
  	public int describeContents() {
  		return 0;
  	}

  	@Override
  	public void writeToParcel(Parcel dest, int flags) {
  		// Writes only the int that the Parcel constructor reads back, so the two must stay in
  		// step.
  		dest.writeInt(stationId);
  	}

    public static final Parcelable.Creator<Favourite> CREATOR = new Parcelable.Creator<Favourite>() {
        public Favourite createFromParcel(Parcel in) {
            return new Favourite(in);
        }

        public Favourite[] newArray(int size) {
            return new Favourite[size];
        }
    };

}
