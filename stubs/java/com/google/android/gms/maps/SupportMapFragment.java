package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Play services map fragment; the map renderer is not rebuilt: its view is an
 * empty frame, and its GoogleMap keeps what is added to it.
 */
public class SupportMapFragment extends Fragment {

   private GoogleMap mMap;

   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return new FrameLayout (inflater.getContext ());
   }

   /** The map belongs to the view: a new view has a new map. */
   @Override
   public void onDestroyView () {
      super.onDestroyView ();
      mMap = null;
   }

   /**
    * The map, or null while the fragment has no view.
    */
   public final GoogleMap getMap () {
      if (mMap == null && getView () != null) {
         mMap = new GoogleMap ();
      }
      return mMap;
   }
}
