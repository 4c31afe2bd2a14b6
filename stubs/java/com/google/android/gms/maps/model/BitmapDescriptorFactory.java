package com.google.android.gms.maps.model;

/**
 * Stand-in for the factory of marker images of the map stand-in.
 */
public final class BitmapDescriptorFactory {

   private BitmapDescriptorFactory () {
   }

   public static BitmapDescriptor fromResource (int resourceId) {
      return new BitmapDescriptor (resourceId);
   }
}
