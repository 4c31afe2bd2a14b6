package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the factory of camera moves of the map stand-in.
 */
public final class CameraUpdateFactory {

   private CameraUpdateFactory () {
   }

   public static CameraUpdate newLatLngZoom (LatLng latLng, float zoom) {
      return new CameraUpdate ();
   }

   public static CameraUpdate newLatLngBounds (LatLngBounds bounds, int padding) {
      return new CameraUpdate ();
   }
}
