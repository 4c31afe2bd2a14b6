package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for a circle on the map stand-in: its centre and radius in metres, until it is removed.
 */
public final class Circle {

   private final CircleOptions mOptions;
   private final List<Circle> mMap;

   public Circle (CircleOptions options, List<Circle> map) {
      mOptions = options;
      mMap = map;
   }

   public LatLng getCenter () {
      return mOptions.center;
   }

   public double getRadius () {
      return mOptions.radius;
   }

   public void remove () {
      mMap.remove (this);
   }
}
