package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the map initializer; the map stand-in needs no set-up.
 */
public final class MapsInitializer {

   private MapsInitializer () {
   }

   public static int initialize (Context context) {
      return 0;
   }
}
