package it.belneza.generic.data.contentprovider;

import android.os.Parcelable;

/**
 * A record of one of the provider's tables. Each record writes itself to a Parcel.
 */
public interface DbTable extends Parcelable {
}
