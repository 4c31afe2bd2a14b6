/*
 * Unlike Play services, where connecting can fail, connect here always succeeds, posting
 * onConnected to the main looper unless disconnect comes first.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the Play services client, which is not rebuilt: it connects at once and tells its
 * connection callbacks on the main thread.
 */
public final class GoogleApiClient {

   public interface ConnectionCallbacks {
      void onConnected (Bundle connectionHint);

      void onConnectionSuspended (int cause);
   }

   public interface OnConnectionFailedListener {
      void onConnectionFailed (ConnectionResult result);
   }

   private final Context mContext;
   private final ConnectionCallbacks mCallbacks;
   private boolean mConnected;

   private GoogleApiClient (Context context, ConnectionCallbacks callbacks) {
      mContext = context;
      mCallbacks = callbacks;
   }

   public Context getContext () {
      return mContext;
   }

   public void connect () {
      mConnected = true;
      new Handler (Looper.getMainLooper ()).post (new Runnable () {
         @Override
         public void run () {
            if (mConnected && mCallbacks != null) {
               mCallbacks.onConnected (null);
            }
         }
      });
   }

   public void disconnect () {
      mConnected = false;
   }

   public boolean isConnected () {
      return mConnected;
   }

   public static final class Builder {
      private final Context mContext;
      private ConnectionCallbacks mCallbacks;

      public Builder (Context context) {
         mContext = context;
      }

      public Builder addApi (Object api) {
         return this;
      }

      public Builder addConnectionCallbacks (ConnectionCallbacks callbacks) {
         mCallbacks = callbacks;
         return this;
      }

      /**
       * The listener is dropped, so no failure is ever reported.
       */
      public Builder addOnConnectionFailedListener (OnConnectionFailedListener listener) {
         return this;
      }

      public GoogleApiClient build () {
         return new GoogleApiClient (mContext, mCallbacks);
      }
   }
}
