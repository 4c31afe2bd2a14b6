package com.google.android.gms.common;

/**
 * Stand-in for the Play services connection result, which is not rebuilt: only its success code.
 */
public final class ConnectionResult {

   public static final int SUCCESS = 0;
}
