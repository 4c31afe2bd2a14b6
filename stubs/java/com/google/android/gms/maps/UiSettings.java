package com.google.android.gms.maps;

/**
 * Stand-in for the map's UI settings; the renderer is not rebuilt, so they change nothing.
 */
public final class UiSettings {

   UiSettings () {
   }

   public void setMyLocationButtonEnabled (boolean enabled) {
   }

   public void setZoomControlsEnabled (boolean enabled) {
   }

   public void setMapToolbarEnabled (boolean enabled) {
   }
}
