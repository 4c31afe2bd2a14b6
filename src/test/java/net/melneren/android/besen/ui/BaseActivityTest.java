/*
 * Drives the main activity through the navigation drawer, the home button and the back key, and
 * checks titles, the checked drawer row, the back stack and the container. Each test starts with
 * one loaded open item and the list showing it. Helpers click a drawer row or press back, then
 * wait until the action bar title matches the expected screen.
 */
package net.melneren.android.besen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import net.melneren.android.besen.BuildConfig;
import net.melneren.android.besen.FeedTestCase;
import net.melneren.android.besen.R;

public class BaseActivityTest extends FeedTestCase {

   private BaseActivity activity;
   private ListView drawer;

   @Before
   public void start () throws Exception {
      serve (item ("uid", "1", "title", "A", "ort", "Heilbronn", "plz", "74072", "open", "1"));
      load ();
      activity = Robolectric.setupActivity (BaseActivity.class);
      // The drawer fragment's view is its ListView, the first child of the drawer container, so
      // rows there count the header as position 0.
      drawer = (ListView) ((ViewGroup) activity.findViewById (R.id.navigation_drawer)).getChildAt (0);
      final ListView list = (ListView) activity.findViewById (R.id.list);
      settle (() -> list.getCount () == 1);
   }

   /**
    * Clicks a drawer row and waits for its screen title. It then checks that the drawer marks that
    * row.
    */
   private void open (int position, final int title) throws Exception {
      drawer.performItemClick (null, position, position);
      settle (() -> activity.getString (title).equals (activity.getActionBar ().getTitle ()));
      assertEquals (position, drawer.getCheckedItemPosition ());
   }

   private void home () {
      // Goes through onMenuItemSelected as the framework would, so the fragment's
      // onOptionsItemSelected sees the home item.
      activity.onMenuItemSelected (Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem (android.R.id.home));
   }

   private void back (final int title) throws Exception {
      activity.onBackPressed ();
      settle (() -> activity.getString (title).equals (activity.getActionBar ().getTitle ()));
   }

   @Test
   public void drawerOpensScreensWithTitlesAndUpReturnsToList () throws Exception {
      // setUp checked the list row on first start.
      assertEquals (BaseActivity.POS_LIST, drawer.getCheckedItemPosition ());
      // Positions include the header, so POS_FAVORITES yields the favourites label directly.
      assertEquals (activity.getString (R.string.screen_favorites), drawer.getItemAtPosition (BaseActivity.POS_FAVORITES));
      home ();
      assertTrue (drawer.isShown ());
      // Picking the current list screen closes the drawer and still leaves exactly one view in the
      // container.
      drawer.performItemClick (null, BaseActivity.POS_LIST, BaseActivity.POS_LIST);
      activity.getSupportFragmentManager ().executePendingTransactions ();
      assertFalse (drawer.isShown ());
      assertEquals (1, ((ViewGroup) activity.findViewById (R.id.container)).getChildCount ());
      open (BaseActivity.POS_INFO, R.string.screen_information);
      open (BaseActivity.POS_FAVORITES, R.string.screen_favorites);
      // Opening favourites after information leaves a single back stack entry, so one back press
      // reaches the list.
      assertEquals (1, activity.getSupportFragmentManager ().getBackStackEntryCount ());
      back (R.string.screen_besen_list);
      final ViewGroup container = (ViewGroup) activity.findViewById (R.id.container);
      int[][] screens = { { BaseActivity.POS_FAVORITES, R.string.screen_favorites }, { BaseActivity.POS_INFO, R.string.screen_information } };
      for (int[] screen : screens) {
         open (screen[0], screen[1]);
         // Going back to the list from another screen leaves one shown view in the container.
         open (BaseActivity.POS_LIST, R.string.screen_besen_list);
         activity.getSupportFragmentManager ().executePendingTransactions ();
         assertEquals (1, container.getChildCount ());
         assertTrue (container.getChildAt (0).isShown ());
      }
      // On the list with nothing to pop, the first back press only shows the press-again message.
      activity.onBackPressed ();
      assertEquals (activity.getString (R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast ());

      drawer.performItemClick (null, BaseActivity.POS_MAP, BaseActivity.POS_MAP);
      // The map screen leaves two back stack entries.
      settle (() -> activity.getSupportFragmentManager ().getBackStackEntryCount () == 2);
      assertEquals (BaseActivity.POS_MAP, drawer.getCheckedItemPosition ());
      // On the map screen home acts as Up: it pops every entry and re-checks the list row with the
      // drawer closed.
      home ();
      settle (() -> activity.getString (R.string.screen_besen_list).equals (activity.getActionBar ().getTitle ()));
      assertEquals (0, activity.getSupportFragmentManager ().getBackStackEntryCount ());
      assertEquals (BaseActivity.POS_LIST, drawer.getCheckedItemPosition ());
      assertFalse (drawer.isShown ());
   }

   @Test
   public void backClosesDrawerThenQuitsOnlyOnSecondPressWithinTwoSeconds () throws Exception {
      // Home opens the drawer so that the first back press has a drawer to close.
      home ();
      // The first press only closes the drawer and shows no toast.
      activity.onBackPressed ();
      assertFalse (drawer.isShown ());
      assertEquals (0, ShadowToast.shownToastCount ());

      activity.onBackPressed ();
      assertEquals (activity.getString (R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast ());
      // Moving the clock 2100 ms passes the two-second window, so the next press shows a second
      // message instead of quitting.
      shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (2100));
      activity.onBackPressed ();
      assertFalse (activity.isFinishing ());
      assertEquals (2, ShadowToast.shownToastCount ());
      // This press comes within two seconds of the last one, so the activity finishes.
      activity.onBackPressed ();
      assertTrue (activity.isFinishing ());
   }

   @Test
   public void infoButtonsLoadAssetPagesAndBackReturns () throws Exception {
      open (BaseActivity.POS_INFO, R.string.screen_information);
      // The information screen shows the build's version name.
      assertEquals (BuildConfig.VERSION_NAME, ((TextView) activity.findViewById (R.id.app_version)).getText ().toString ());
      String[] pages = { "imprint.html", "licenses.html" };
      int[] buttons = { R.id.btn_imprint, R.id.btn_licenses };
      int[] titles = { R.string.screen_impressum, R.string.screen_license };
      for (int i = 0; i < 2; i++) {
         final int title = titles[i];
         activity.findViewById (buttons[i]).performClick ();
         settle (() -> activity.getString (title).equals (activity.getActionBar ().getTitle ()));
         Fragment page = activity.getSupportFragmentManager ().findFragmentById (R.id.container);
         WebView web = (WebView) page.getView ().findViewById (R.id.webview);
         assertEquals ("file:///android_asset/" + pages[i], shadowOf (web).getLastLoadedUrl ());
         // The asset exists and its first byte is neither 0 nor the end of the stream.
         assertTrue (activity.getAssets ().open (pages[i]).read () > 0);
         // Back from a page returns to the information screen with its version row shown again.
         back (R.string.screen_information);
         assertTrue (activity.findViewById (R.id.app_version).isShown ());
      }
   }
}
