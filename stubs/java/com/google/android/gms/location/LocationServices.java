package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play services location API: the last known location comes from the platform
 * LocationManager.
 */
public final class LocationServices {

   public static final Object API = new Object ();

   private LocationServices () {
   }

   public static final class FusedLocationApi {

      private FusedLocationApi () {
      }

      /**
       * The newest last known location of the enabled providers, or null when none has one.
       */
      public static Location getLastLocation (GoogleApiClient client) {
         // Works even on an unconnected client, where Play services throws.
         LocationManager lm = (LocationManager) client.getContext ().getSystemService (Context.LOCATION_SERVICE);
         Location last = null;
         for (String provider : lm.getProviders (true)) {
            Location location = lm.getLastKnownLocation (provider);
            if (location != null && (last == null || location.getTime () > last.getTime ())) {
               last = location;
            }
         }
         return last;
      }
   }
}
