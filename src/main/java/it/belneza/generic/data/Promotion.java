/*
 * Holds one promotion record and the SQLite table behind it. It supplies the table's create and
 * upgrade SQL, a content URI built once from the package_name string resource, an ordering by
 * start date, end date and name, and Parcel support. The Parcel constructor reads id, brand, name,
 * tag, the two dates as text and the description in the same order that writeToParcel writes them.
 */
package it.belneza.generic.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import it.belneza.generic.data.contentprovider.DbTable;
import it.belneza.gpl.R;

public class Promotion implements DbTable, Comparable {

  public String brand;
  public String description;
  public String name;
  public int id;
  public String tag;
  public hirondelle.date4j.DateTime startDate;
  public hirondelle.date4j.DateTime endDate;
  
  public Promotion() {
	  super();
  }

  public Promotion(Parcel in) {
    id = in.readInt();
    brand = in.readString();
    name = in.readString();
    tag = in.readString();
    // Dates travel as their toString text and are parsed back here, so writeToParcel needs both
    // dates to be non-null.
    startDate = new hirondelle.date4j.DateTime(in.readString());
    endDate = new hirondelle.date4j.DateTime(in.readString());
    description = in.readString();
  }

  private static Uri cachedUri;

  public static Uri getContentUri(Context context) {
    // Built once from the first context's package_name and reused by later calls.
    if (cachedUri == null)
      cachedUri = Uri.parse("content://" + context.getString(R.string.package_name) + ".dataprovider/promotions");

    return cachedUri;
  }

  public static final void createTable(SQLiteDatabase db, Context context) {
    // UNIQUE(name) keeps one row for each promotion name.
    db.execSQL("CREATE TABLE IF NOT EXISTS promotions (_id INTEGER PRIMARY KEY, " 
  			+ "date INTEGER, end TEXT, " 
  			+ "brand TEXT, name TEXT, tag TEXT, description STRING, UNIQUE (name));");
  }

  public static void upgradeTable(SQLiteDatabase db, Context context,
      int oldVersion, int newVersion) {
    // Up to version 17 the table is dropped and recreated, so its stored rows are lost; later
    // versions are left as they are.
    if (oldVersion <= 17) {
      db.execSQL("DROP TABLE IF EXISTS promotions;");
      createTable(db, context);
    }
  }

  /**
   * Orders by startDate, then endDate, then name. name must be non-null when both dates are
   * equal.
   */
  public int compareToPromotion(Promotion promo) {
    int retVal = 0;

	// Example: with equal start dates and this end date later than the other's, the result comes
	// from endDate.compareTo and is positive.
	if (!this.startDate.equals(promo.startDate)) {
		retVal = this.startDate.compareTo(promo.startDate);
	} else if (!this.endDate.equals(promo.endDate)) {
      retVal = this.endDate.compareTo(promo.endDate);
    } else
      retVal = this.name.compareTo(promo.name);

    return retVal;
  }

  @Override
  /**
   * Implements method of Comparable interface.
   */
  public int compareTo(Object another) {
    // The cast throws ClassCastException when another is not a Promotion.
    return this.compareToPromotion((Promotion) another);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(brand);
    dest.writeString(name);
    dest.writeString(tag);
    	dest.writeString(startDate.toString());
    dest.writeString(endDate.toString());
    dest.writeString(description);
  }
  
  public static final Parcelable.Creator<Promotion> CREATOR = new Parcelable.Creator<Promotion>() {
    public Promotion createFromParcel(Parcel in) {
      return new Promotion(in);
    }

    public Promotion[] newArray(int size) {
      return new Promotion[size];
    }
  };

}
