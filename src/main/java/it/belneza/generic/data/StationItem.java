/*
 * Base for anything drawn as a clustered map marker, holding a LatLng that defaults to 0,0.
 * Distances go through Location.distanceBetween and are turned into kilometres, short labels and a
 * sort comparator. The comparator and the label both rest on distanceKm returning -1 when no
 * reference position is given.
 */
package it.belneza.generic.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Comparator;
import java.util.Locale;

public abstract class StationItem implements ClusterItem {
    public LatLng position = new LatLng(0, 0);

    public static Comparator<? super StationItem> getDistanceComparator(final Location pos) {
        // A raw Comparator casts both arguments, so it must only sort StationItem lists; with a
        // null pos every distance is -1 and all items compare equal.
        return new Comparator() {
            public int compareDistance(StationItem lhs, StationItem rhs) {
                if (lhs == rhs) return 0;
                return Float.valueOf(lhs.distanceKm(pos)).compareTo(rhs.distanceKm(pos));
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareDistance((StationItem) lhs, (StationItem) rhs);
            }
        };
    }

    public abstract String getLabel();

    public abstract String getName();

    @Override
    public LatLng getPosition() {
        return position;
    }

    public float distanceKm(Location pos) {
        if (pos == null)
            return -1;

        float[] dist = new float[3];
        Location.distanceBetween(pos.getLatitude(), pos.getLongitude(), position.latitude, position.longitude, dist);
        // Element 0 holds the distance in metres; the bearings in elements 1 and 2 are not used.
        return dist[0] / 1000f;
    }

    public CharSequence getDistanceLabel(Location pos) {
        float dist = distanceKm(pos);
        String distString = "-";
        // Under 1 km the text shows whole tens of metres, truncated: 0.456 km gives 45 and then
        // "450 m". From 1 km it is one decimal, e.g. 3.27 becomes "3.3 km" in the default locale.
        // Zero or -1 stays "-".
        if (dist > 0 && dist < 1) {
            distString = String.format("%d0 m", (int) (dist * 100f));
        } else if (dist > 0)
            distString = String.format("%.01f km", dist);
        return distString;
    }

    public String toCoordinateString() {
        // Locale.US keeps a dot as the decimal separator, so the "lat,lng" text parses the same on
        // every device.
        return String.format(Locale.US, "%.6f,%.6f", position.latitude, position.longitude);
    }
}
