package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics tracker, which is not rebuilt: its settings are accepted and nothing
 * is reported.
 */
public final class Tracker {

   Tracker () {
   }

   public void enableAutoActivityTracking (boolean enabled) {
   }

   public void enableExceptionReporting (boolean enabled) {
   }

   public void setSessionTimeout (long sessionTimeout) {
   }
}
