/*
 * Keeps the single Application object in a static field once the process starts, switches off
 * Picasso logging and sets up a Google Analytics tracker with automatic activity tracking,
 * exception reporting and a 300-second session timeout. Static accessors hand out the instance and
 * the tracker, and the Volley request queue is built lazily on its first request.
 */
package net.melneren.android.besen;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

public class BesenApplication extends Application {

   private static BesenApplication sInstance;
   private RequestQueue mRequestQueue;
   private Tracker gaTracker; // Google Analytics Tracker

   /**
    * Returns the singleton instance of the application.
    */
   public static final BesenApplication instance () {
      if (sInstance == null) {
         throw new IllegalStateException ("application not initialized yet!");
      }
      return sInstance;
   }

   @Override
   public void onCreate () {
      super.onCreate ();
      sInstance = this;
      Picasso.with (this)
             .setLoggingEnabled (false);

      GoogleAnalytics ga = GoogleAnalytics.getInstance (this);
      ga.enableAutoActivityReports (this);
      gaTracker = ga.newTracker (getString (R.string.google_analytics_tracking_id));
      gaTracker.enableAutoActivityTracking (true);
      gaTracker.enableExceptionReporting (true);
      gaTracker.setSessionTimeout (300L); // 5min
   }

   /**
    * Builds the queue on the first call using the application context and returns that same queue
    * on every later call.
    */
   public RequestQueue getRequestQueue () {
      if (mRequestQueue == null) {
         mRequestQueue = Volley.newRequestQueue (this);
      }
      return mRequestQueue;
   }

   /**
    * Reads sInstance directly, so it works only after onCreate has run.
    */
   public static Tracker getTracker() {
      return sInstance.gaTracker;
   }
}
