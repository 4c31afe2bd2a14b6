package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Play services check, which is not rebuilt: the services of the stand-ins
 * beside it are always there.
 */
public final class GooglePlayServicesUtil {

   private GooglePlayServicesUtil () {
   }

   public static int isGooglePlayServicesAvailable (Context context) {
      return ConnectionResult.SUCCESS;
   }

   public static boolean showErrorDialogFragment (int errorCode, Activity activity, int requestCode) {
      return false;
   }
}
