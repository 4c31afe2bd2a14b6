package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, whose served release (r7) lacks
 * getActionProvider; compiled with the app, it comes before that jar's class.
 */
public final class MenuItemCompat {

   private MenuItemCompat () {
   }

   /**
    * Returns the framework ActionProvider, whereas the support library returns its own
    * ActionProvider type.
    */
   public static ActionProvider getActionProvider (MenuItem item) {
      return item.getActionProvider ();
   }
}
