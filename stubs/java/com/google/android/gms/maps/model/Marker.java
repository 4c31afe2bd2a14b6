package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for a marker on the map stand-in: what it was added with, until it is removed.
 */
public final class Marker {

   private final String mId;
   private final MarkerOptions mOptions;
   private final List<Marker> mMap;

   public Marker (String id, MarkerOptions options, List<Marker> map) {
      mId = id;
      mOptions = options;
      mMap = map;
   }

   public String getId () {
      return mId;
   }

   public LatLng getPosition () {
      return mOptions.position;
   }

   public String getTitle () {
      return mOptions.title;
   }

   public String getSnippet () {
      return mOptions.snippet;
   }

   public BitmapDescriptor getIcon () {
      return mOptions.icon;
   }

   public void remove () {
      mMap.remove (this);
   }
}
