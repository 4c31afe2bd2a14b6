/*
 * Robolectric tests drive the item list through a real BaseActivity over a small served feed. The
 * first two tests filter the list with the open, closed and all tabs, the search box and the
 * drawer's favorites entry, then tap a row. The last two check that pulling the list down reloads
 * the feed, both while the page stays open and after the activity is destroyed. Each list check
 * waits through settle until the visible rows' titles, as rows joins them, match the expected
 * string.
 */
package net.melneren.android.besen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.melneren.android.besen.FeedTestCase;
import net.melneren.android.besen.R;
import net.melneren.android.besen.data.ItemContentProvider.Item;

public class ItemListFragmentTest extends FeedTestCase {

   /**
    * Alpha and Gamma have open 1 and Beta has open 0, so the open and closed tabs split them two
    * to one.
    */
   private static final String[] FEED = {
         item ("uid", "1", "title", "Besen Alpha", "ort", "Heilbronn", "plz", "74072", "open", "1"),
         item ("uid", "2", "title", "Besen Beta", "ort", "Weinsberg", "plz", "74189", "open", "0"),
         item ("uid", "3", "title", "Hof Gamma", "ort", "Offenburg", "plz", "77412", "open", "1") };

   @Test
   public void tabsAndSearchNarrowTheListAndATapOpensDetails () throws Exception {
      serve (FEED);
      load ();
      BaseActivity activity = Robolectric.setupActivity (BaseActivity.class);
      ListView list = activity.findViewById (R.id.list);
      EditText search = activity.findViewById (R.id.search_input);
      View clear = activity.findViewById (R.id.clear_input);
      View empty = activity.findViewById (android.R.id.empty);
      // Only the two items with open 1 show at start, so the page opens filtered as the opened tab
      // filters.
      shows (list, "Besen Alpha;Hof Gamma;");
      activity.findViewById (R.id.tabbar_closed).performClick ();
      shows (list, "Besen Beta;");
      activity.findViewById (R.id.tabbar_all).performClick ();
      shows (list, "Besen Alpha;Besen Beta;Hof Gamma;");

      search.setText ("amm");
      assertEquals (View.VISIBLE, clear.getVisibility ());
      shows (list, "Hof Gamma;");
      // Beta is left because its plz 74189 begins with 741. Gamma's plz 77412 holds 741 only in
      // the middle, and the test expects it not to match.
      search.setText ("741");
      shows (list, "Besen Beta;");
      search.setText ("Heil");
      shows (list, "Besen Alpha;");
      clear.performClick ();
      assertEquals ("", search.getText ().toString ());
      assertEquals (View.INVISIBLE, clear.getVisibility ());
      shows (list, "Besen Alpha;Besen Beta;Hof Gamma;");
      // Text that matches nothing leaves no child rows, so rows gives the empty string and the
      // empty view shows.
      search.setText ("xyz");
      shows (list, "");
      assertEquals (View.VISIBLE, empty.getVisibility ());

      // The search text persists across the tab switch. On the opened tab, "Besen" drops Beta
      // because it is closed, and drops Gamma because its title lacks the word.
      activity.findViewById (R.id.tabbar_opened).performClick ();
      search.setText ("Besen");
      shows (list, "Besen Alpha;");
      assertEquals (View.GONE, empty.getVisibility ());
      list.performItemClick (list.getChildAt (0), 0, list.getItemIdAtPosition (0));
      settle (() -> "tag.details".equals (activity.getSupportFragmentManager ().findFragmentById (R.id.container).getTag ()));
   }

   @Test
   public void favoritesEntryListsOnlyFavorites () throws Exception {
      serve (FEED);
      load ();
      ContentValues favorite = new ContentValues ();
      favorite.put ("favorite", 1);
      // Items 1 and 2 are marked as favorites through the content provider before the activity
      // starts, so the favorites page sees them when it first loads.
      for (String id : new String[] { "1", "2" }) {
         resolver ().update (Uri.withAppendedPath (Item.CONTENT_URI, id), favorite, null, null);
      }
      BaseActivity activity = Robolectric.setupActivity (BaseActivity.class);
      ViewGroup drawer = (ViewGroup) activity.getSupportFragmentManager ()
                                             .findFragmentById (R.id.navigation_drawer).getView ();
      ((ListView) drawer.getChildAt (0)).performItemClick (null, 3, 3);
      settle (() -> activity.getSupportFragmentManager ().findFragmentByTag ("tag.favorites") != null);
      Fragment favorites = activity.getSupportFragmentManager ().findFragmentByTag ("tag.favorites");
      ListView list = favorites.getView ().findViewById (R.id.list);
      // On the favorites page's first tab, Beta is hidden because it is closed. The all tab then
      // adds it.
      shows (list, "Besen Alpha;");
      favorites.getView ().findViewById (R.id.tabbar_all).performClick ();
      shows (list, "Besen Alpha;Besen Beta;");
      // Index 2 of getCompoundDrawables is the right-hand drawable. The second row, Besen Beta,
      // must have one set.
      assertNotNull (((TextView) list.getChildAt (1).findViewById (R.id.title)).getCompoundDrawables ()[2]);
   }

   @Test
   public void pullOnFirstRowReloadsChangedFeed () throws Exception {
      String[] items = new String[30];
      for (int i = 0; i < items.length; i++) {
         items[i] = item ("uid", String.valueOf (i + 1), "title", "Old", "open", "1");
      }
      serve (items);
      load ();
      BaseActivity activity = Robolectric.setupActivity (BaseActivity.class);
      ListView list = activity.findViewById (R.id.list);
      SwipeRefreshLayout swipe = activity.findViewById (R.id.swipe_refresh_container);
      // Thirty rows are more than fit on screen. That lets setSelection(20) move the first visible
      // row away from the top.
      settle (() -> list.getCount () == 30 && list.getChildCount () > 0);
      list.setSelection (20);
      settle (() -> list.getFirstVisiblePosition () > 0);
      // A pull while the list is not at its first row must not start a refresh.
      pull (swipe);
      assertFalse (swipe.isRefreshing ());

      // The new feed has a single item, so "New;" can only show once the reload has replaced all
      // thirty old rows.
      serve (item ("uid", "1", "title", "New", "open", "1"));
      list.setSelection (0);
      settle (() -> list.getFirstVisiblePosition () == 0);
      pull (swipe);
      assertTrue (swipe.isRefreshing ());
      settle (() -> "New;".equals (rows (list)) && !swipe.isRefreshing ());
   }

   @Test
   public void pullThenLeavingTheAppStillReloads () throws Exception {
      serve (item ("uid", "1", "title", "Old", "open", "1"));
      load ();
      ActivityController<BaseActivity> controller = Robolectric.buildActivity (BaseActivity.class).setup ();
      ListView list = controller.get ().findViewById (R.id.list);
      settle (() -> list.getChildCount () == 1);
      List<Runnable> worker = new ArrayList<> ();
      // From here on, AsyncTask work is queued in worker instead of running. The first queued task
      // is the reload, which runs only after the activity is gone.
      ShadowPausedAsyncTask.overrideExecutor (worker::add);
      serve (item ("uid", "1", "title", "New", "open", "1"));
      pull (controller.get ().findViewById (R.id.swipe_refresh_container));
      // the list's fragment detaches before the reload's worker runs
      controller.pause ().stop ().destroy ();
      worker.get (0).run ();
      // The provider must hold the new title, so the reload stored its result even though its
      // fragment no longer exists.
      try (Cursor c = resolver ().query (Item.CONTENT_URI, new String[] { "title" }, null, null, null)) {
         assertTrue (c.moveToFirst () && "New".equals (c.getString (0)));
      }
   }

   /**
    * This fakes a 200-pixel downward drag at x 10. It sends down at y 10, a move to y 210 after
    * 100 ms, and up there at 200 ms, all built on one down time.
    */
   private static void pull (View view) {
      long t = SystemClock.uptimeMillis ();
      view.dispatchTouchEvent (MotionEvent.obtain (t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
      view.dispatchTouchEvent (MotionEvent.obtain (t, t + 100, MotionEvent.ACTION_MOVE, 10, 210, 0));
      view.dispatchTouchEvent (MotionEvent.obtain (t, t + 200, MotionEvent.ACTION_UP, 10, 210, 0));
   }

   /**
    * This fails through settle if the visible titles never become exactly the given string.
    */
   private static void shows (ListView list, String titles) throws Exception {
      settle (() -> titles.equals (rows (list)));
   }

   /**
    * This reads only the attached child views, that is the rows on screen, not the adapter's whole
    * count. Each title is followed by ';', and a list with no children gives "".
    */
   private static String rows (ListView list) {
      StringBuilder b = new StringBuilder ();
      for (int i = 0; i < list.getChildCount (); i++) {
         b.append (((TextView) list.getChildAt (i).findViewById (R.id.title)).getText ()).append (';');
      }
      return b.toString ();
   }
}
