package com.google.android.gms.maps;

/**
 * Stand-in for a camera move of the map; the renderer is not rebuilt, so it moves nothing.
 */
public final class CameraUpdate {

   CameraUpdate () {
   }
}
