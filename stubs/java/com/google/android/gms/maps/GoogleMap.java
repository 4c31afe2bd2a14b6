package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services map, whose renderer is not rebuilt: it keeps the markers and circles
 * that are added, so that a run can see them, and getMarkers and performInfoWindowClick
 * let it tap a marker's info window as the screen would.
 */
public final class GoogleMap {

   public static final int MAP_TYPE_NORMAL = 1;

   public interface OnInfoWindowClickListener {
      void onInfoWindowClick (Marker marker);
   }

   private final List<Marker> mMarkers = new ArrayList<> ();
   private final List<Circle> mCircles = new ArrayList<> ();
   private final UiSettings mUiSettings = new UiSettings ();
   private OnInfoWindowClickListener mInfoWindowClickListener;
   private int mNextId;

   GoogleMap () {
   }

   /**
    * Ignored here, though Play services throws without a location permission.
    */
   public void setMyLocationEnabled (boolean enabled) {
   }

   public void moveCamera (CameraUpdate update) {
   }

   public void animateCamera (CameraUpdate update) {
   }

   public void setOnInfoWindowClickListener (OnInfoWindowClickListener listener) {
      mInfoWindowClickListener = listener;
   }

   public void setMapType (int type) {
   }

   public UiSettings getUiSettings () {
      return mUiSettings;
   }

   public void clear () {
      mMarkers.clear ();
      mCircles.clear ();
   }

   public Marker addMarker (MarkerOptions options) {
      Marker marker = new Marker ("m" + mNextId++, options, mMarkers);
      mMarkers.add (marker);
      return marker;
   }

   public Circle addCircle (CircleOptions options) {
      Circle circle = new Circle (options, mCircles);
      mCircles.add (circle);
      return circle;
   }

   public List<Marker> getMarkers () {
      return new ArrayList<> (mMarkers);
   }

   public List<Circle> getCircles () {
      return new ArrayList<> (mCircles);
   }

   /**
    * Not in Play services: calls the listener as a tap would, even for a removed marker.
    */
   public void performInfoWindowClick (Marker marker) {
      if (mInfoWindowClickListener != null) {
         mInfoWindowClickListener.onInfoWindowClick (marker);
      }
   }
}
