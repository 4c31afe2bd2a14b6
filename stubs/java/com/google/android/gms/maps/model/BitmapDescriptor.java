package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker image of the map stand-in: the drawable resource it shows.
 */
public final class BitmapDescriptor {

   public final int resourceId;

   BitmapDescriptor (int resourceId) {
      this.resourceId = resourceId;
   }
}
