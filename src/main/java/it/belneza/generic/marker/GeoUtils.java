/*
 * Computes destination points on a sphere of radius EARTH_RADIUS metres. It works in radians
 * internally and returns degrees.
 */
package it.belneza.generic.marker;

/**
 * Great-circle helpers on a spherical Earth.
 */
public class GeoUtils {

	/** Mean Earth radius in metres. */
	static final double EARTH_RADIUS = 6371009;

	/**
	 * The point reached by going distance metres from (lat, lng) along heading, in degrees clockwise
	 * from north. x is its latitude and y its longitude, in degrees.
	 */
	public static Point2D computeOffset(double lat, double lng, double heading, double distance) {
		// Angular distance in radians. 111195 m, one degree of arc at this radius, gives about
		// 0.017453.
		double angle = distance / EARTH_RADIUS;
		double bearing = Math.toRadians(heading);
		double fromLat = Math.toRadians(lat);
		double fromLng = Math.toRadians(lng);
		double sinLat = Math.sin(fromLat) * Math.cos(angle)
				+ Math.cos(fromLat) * Math.sin(angle) * Math.cos(bearing);
		double dLng = Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(fromLat),
				Math.cos(angle) - Math.sin(fromLat) * sinLat);
		// Going north (heading 0) 111195 m from (0, 0) gives sinLat = sin(1°) and dLng = 0, so the
		// result is (1, 0). Longitude is not wrapped, so crossing the antimeridian gives values
		// past 180.
		return new Point2D(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
	}
}
