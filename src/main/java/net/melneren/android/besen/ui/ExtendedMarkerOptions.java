/*
 * Bundles a map MarkerOptions with an int id; both fields are final and set once by the
 * package-private constructor.
 */
package net.melneren.android.besen.ui;

import com.google.android.gms.maps.model.MarkerOptions;

final class ExtendedMarkerOptions {
	public final MarkerOptions options;
	public final int id;

	ExtendedMarkerOptions(MarkerOptions options, int id) {
		this.options = options;
		this.id = id;
	}
}
