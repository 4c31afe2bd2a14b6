/*
 * Unlike appcompat's abstract ActionBar, this is a concrete class. Its package-private constructor
 * wraps a framework action bar, and every call passes to it.
 */
package android.support.v7.app;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the appcompat ActionBar, which no registry serves: hands each call on to the
 * framework's action bar.
 */
public class ActionBar {

   private final android.app.ActionBar mActionBar;

   ActionBar (android.app.ActionBar actionBar) {
      mActionBar = actionBar;
   }

   public void setTitle (int resId) {
      mActionBar.setTitle (resId);
   }

   public void setTitle (CharSequence title) {
      mActionBar.setTitle (title);
   }

   public void setDisplayShowTitleEnabled (boolean showTitle) {
      mActionBar.setDisplayShowTitleEnabled (showTitle);
   }

   public void setDisplayShowCustomEnabled (boolean showCustom) {
      mActionBar.setDisplayShowCustomEnabled (showCustom);
   }

   public void setDisplayShowHomeEnabled (boolean showHome) {
      mActionBar.setDisplayShowHomeEnabled (showHome);
   }

   public void setDisplayHomeAsUpEnabled (boolean showHomeAsUp) {
      mActionBar.setDisplayHomeAsUpEnabled (showHomeAsUp);
   }

   public Context getThemedContext () {
      return mActionBar.getThemedContext ();
   }

   public void setCustomView (View view, LayoutParams layoutParams) {
      mActionBar.setCustomView (view, layoutParams);
   }

   public static class LayoutParams extends android.app.ActionBar.LayoutParams {
      public LayoutParams (int width, int height) {
         super (width, height);
      }
   }
}
