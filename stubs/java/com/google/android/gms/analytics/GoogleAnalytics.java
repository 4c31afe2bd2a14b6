package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt: it hands out trackers that report
 * nothing.
 */
public final class GoogleAnalytics {

   private static final GoogleAnalytics INSTANCE = new GoogleAnalytics ();

   public static GoogleAnalytics getInstance (Context context) {
      return INSTANCE;
   }

   public void enableAutoActivityReports (Application application) {
   }

   public Tracker newTracker (String trackingId) {
      return new Tracker ();
   }
}
