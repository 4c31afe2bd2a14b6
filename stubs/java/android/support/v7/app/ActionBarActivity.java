package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the appcompat ActionBarActivity, which no registry serves: a FragmentActivity whose
 * support action bar hands on to the framework's action bar of the activity's theme.
 */
public class ActionBarActivity extends FragmentActivity {

   private ActionBar mActionBar;

   public ActionBar getSupportActionBar () {
      if (mActionBar == null && getActionBar () != null) {
         mActionBar = new ActionBar (getActionBar ());
      }
      return mActionBar;
   }
}
