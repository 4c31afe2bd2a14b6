package net.melneren.android.besen.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Locations
{
	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * The smallest bounds that hold a circle of the given radius around the centre.
	 */
	public static LatLngBounds getBounds(LatLng center, int radiusKm) {
		// A degree of latitude has the same length everywhere: 10 km gives about 0.0899 degrees.
		double dLat = Math.toDegrees(radiusKm / EARTH_RADIUS_KM);
		// Degrees of longitude shrink with cos(latitude): at 60 degrees, 10 km spans about 0.18
		// degrees.
		double dLng = Math.toDegrees(radiusKm / (EARTH_RADIUS_KM * Math.cos(Math.toRadians(center.latitude))));
		return new LatLngBounds(new LatLng(center.latitude - dLat, center.longitude - dLng),
				new LatLng(center.latitude + dLat, center.longitude + dLng));
	}
}
