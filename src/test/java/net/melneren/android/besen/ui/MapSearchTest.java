/*
 * Robolectric tests cover the geographic search, from the search page through the geocoder to the
 * map and the distance-sorted list. Geocoder calls are replaced by ShadowPlaces, which answers
 * only 74172, reports an error for "offline", and names any position by its coordinates. Each test
 * starts on the search page opened from the drawer in openMap. The helpers then read whatever
 * fragment currently fills R.id.container, except map, which always finds the map fragment by its
 * tag.
 */
package net.melneren.android.besen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

import net.melneren.android.besen.FeedTestCase;
import net.melneren.android.besen.R;
import net.melneren.android.besen.data.ItemContentProvider.Item;

/**
 * Registering the shadow here sends every Geocoder call in these tests to ShadowPlaces.
 */
@Config (shadows = MapSearchTest.ShadowPlaces.class)
public class MapSearchTest extends FeedTestCase {

   /**
    * The host answers the blocking geocoder calls only after a timeout; this knows 74172 and names
    * a position's locality by its coordinates.
    */
   @Implements (Geocoder.class)
   public static class ShadowPlaces {

      /** Where the last lookup ran: not on the main thread, which it would hold up. */
      static Thread lookupThread;

      // Any name other than the two known ones gets an empty list. The search page must report
      // this as a place that was not found.
      @Implementation
      protected void getFromLocationName (String name, int max, double south, double west, double north,
                                          double east, Geocoder.GeocodeListener listener) {
         lookupThread = Thread.currentThread ();
         if ("offline".equals (name)) {
            listener.onError ("offline");
            return;
         }
         List<Address> result = new ArrayList<> ();
         if ("74172".equals (name)) {
            Address a = new Address (Locale.GERMANY);
            a.setFeatureName ("Neckarsulm");
            a.setLatitude (49.19);
            a.setLongitude (9.22);
            result.add (a);
         }
         listener.onGeocode (result);
      }

      // The locality is the two doubles joined by a comma. For example, 49.1 and 9.2 give
      // "49.1,9.2", which the my-position test looks for in the search box.
      @Implementation
      protected void getFromLocation (double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
         lookupThread = Thread.currentThread ();
         Address a = new Address (Locale.GERMANY);
         a.setLocality (latitude + "," + longitude);
         listener.onGeocode (Collections.singletonList (a));
      }
   }

   // This is set in openMap before each test. All the helpers read fragments from it.
   private BaseActivity activity;

   @Before
   public void openMap () throws Exception {
      // A is closed, and B and C are open. Only A and B carry oeffnungszeiten, and all three have
      // coordinates near Stuttgart or Heilbronn.
      serve (item ("uid", "1", "title", "A Stuttgart", "open", "0", "oeffnungszeiten", "A Stuttgart",
                   "latitude", "48.78", "longitude", "9.18"),
             item ("uid", "2", "title", "B Heilbronn", "open", "1", "oeffnungszeiten", "ab 16 Uhr",
                   "latitude", "49.14", "longitude", "9.22"),
             item ("uid", "3", "title", "C Heilbronn", "open", "1", "latitude", "49.15", "longitude", "9.21"));
      load ();
      activity = Robolectric.setupActivity (BaseActivity.class);
      View drawer = activity.getSupportFragmentManager ().findFragmentById (R.id.navigation_drawer).getView ();
      ((ListView) ((ViewGroup) drawer).getChildAt (0)).performItemClick (null, 2, 0);
      settle (() -> top () instanceof SearchFragment);
   }

   @Test
   public void searchDrawsHeaderCircleAndCentrePin () throws Exception {
      SeekBar bar = (SeekBar) view (R.id.seekbar_radius);
      // Progress 9 labels 10 km, and progress 4 later shows 5 km with a 5000 m circle. Both fit a
      // radius of progress + 1 km.
      bar.setProgress (9);
      assertEquals (activity.getString (R.string.geo_range_info_format, "10"), text (view (R.id.seekbar_label)));
      bar.setProgress (4);
      search ("74172");
      // Four markers means the three items plus one pin for the found place, which is the marker
      // titled Neckarsulm below.
      settle (() -> top () instanceof ItemMapFragment && map ().getMarkers ().size () == 4
                    && map ().getCircles ().size () == 1);
      // The lookup must have run on a thread other than the main looper's.
      assertNotSame (Looper.getMainLooper ().getThread (), ShadowPlaces.lookupThread);

      assertEquals (View.VISIBLE, view (R.id.header).getVisibility ());
      assertEquals (activity.getString (R.string.geo_location_info_format, "Neckarsulm"), text (view (R.id.place)));
      assertEquals (activity.getString (R.string.geo_range_info_format, "5"), text (view (R.id.radius)));
      Circle circle = map ().getCircles ().get (0);
      assertEquals (5000, circle.getRadius (), 0);
      assertEquals (49.19, circle.getCenter ().latitude, 0);
      assertEquals (R.drawable.pin_ortung, marker ("Neckarsulm").getIcon ().resourceId);
   }

   @Test
   public void unknownPlaceOrFailedLookupShowsErrorAndKeepsPage () throws Exception {
      View done = activity.getActionBar ().getCustomView ().findViewById (R.id.actionbar_done);
      EditText input = (EditText) view (R.id.search_input);
      // The done button shows only once the input holds text.
      assertEquals (View.INVISIBLE, done.getVisibility ());
      input.setText ("Atlantis");
      assertEquals (View.VISIBLE, done.getVisibility ());
      done.performClick ();
      // Atlantis gets an empty result, so the not-found message appears as the input's error.
      settle (() -> input.getError () != null);
      assertEquals (activity.getString (R.string.error_message_location_not_found), input.getError ().toString ());
      // For "offline" the shadow calls onError, which must show the general I/O error instead.
      input.setText ("offline");
      done.performClick ();
      settle (() -> input.getError () != null);
      assertEquals (activity.getString (R.string.err_general_io), input.getError ().toString ());
      settle (() -> true);
      // Neither failure may leave the search page.
      assertTrue (top () instanceof SearchFragment);
   }

   @Test
   public void myPositionFillsLocalityOfLastKnownLocation () throws Exception {
      Location location = new Location (LocationManager.GPS_PROVIDER);
      location.setLatitude (49.1);
      location.setLongitude (9.2);
      location.setTime (1);
      LocationManager lm = (LocationManager) activity.getSystemService (Context.LOCATION_SERVICE);
      // The my-position button reads this GPS fix. The shadow's reverse lookup turns it into the
      // text "49.1,9.2".
      shadowOf (lm).setLastKnownLocation (LocationManager.GPS_PROVIDER, location);
      view (R.id.btn_my_position).performClick ();
      settle (() -> "49.1,9.2".equals (text (view (R.id.search_input))));
      assertNotSame (Looper.getMainLooper ().getThread (), ShadowPlaces.lookupThread);
   }

   @Test
   public void asListSortsByDistanceFromPlace () throws Exception {
      ((SeekBar) view (R.id.seekbar_radius)).setProgress (9);
      search ("74172");
      settle (() -> top () instanceof ItemMapFragment);
      activity.onMenuItemSelected (Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem (R.id.action_as_list));
      settle (() -> top () instanceof SearchResultListfragment && rows ().getChildCount () == 3);

      assertEquals (activity.getString (R.string.geo_range_info_format, "10"), text (view (R.id.radius)));
      String[] titles = { "C Heilbronn", "B Heilbronn", "A Stuttgart" };
      // From Neckarsulm at 49.19, 9.22, C lies 0.04° south and 0.01° west, which is about 4.5 km.
      // B lies 0.05° south, about 5.6 km. So C sorts first, and A, about 45.7 km away, comes last.
      String[] km = { "4.5 km", "5.6 km", "45.7 km" };
      for (int i = 0; i < 3; i++) {
         assertEquals (titles[i], text (rows ().getChildAt (i).findViewById (R.id.title)));
         assertEquals (km[i], text (rows ().getChildAt (i).findViewById (R.id.distance)));
      }
      // The sorted cursor tells its own positions, and moves from them.
      Cursor c = ((CursorAdapter) ((SearchResultListfragment) top ()).getListAdapter ()).getCursor ();
      assertTrue (c.moveToFirst () && c.isFirst () && c.getPosition () == 0);
      assertTrue (c.move (2) && c.isLast () && "A Stuttgart".equals (c.getString (c.getColumnIndex ("title"))));
      // From position 2, moving 5 more passes the end and returns false, leaving the cursor after
      // the last row. One step back lands on the last row again.
      assertTrue (!c.move (5) && c.isAfterLast () && c.moveToPrevious () && c.isLast ());

      // Back on the map, its new view's map shows the markers and the search again.
      activity.onBackPressed ();
      settle (() -> top () instanceof ItemMapFragment && map ().getMarkers ().size () == 4
                    && map ().getCircles ().size () == 1);
   }

   @Test
   public void markersShowStateAndInfoWindowOpensDetails () throws Exception {
      // Cancel skips the search, so the map shows only the three item markers with no place pin or
      // circle.
      activity.getActionBar ().getCustomView ().findViewById (R.id.actionbar_cancel).performClick ();
      settle (() -> top () instanceof ItemMapFragment && map ().getMarkers ().size () == 3);

      Marker a = marker ("A Stuttgart");
      Marker b = marker ("B Heilbronn");
      assertEquals (R.drawable.pin_geschl, a.getIcon ().resourceId);
      // A's oeffnungszeiten is set, yet its marker has no snippet. The open B shows its
      // oeffnungszeiten as the snippet.
      assertNull (a.getSnippet ());
      assertEquals (R.drawable.pin_geoef, b.getIcon ().resourceId);
      assertEquals ("ab 16 Uhr", b.getSnippet ());
      assertEquals (49.14, b.getPosition ().latitude, 1e-5);
      map ().performInfoWindowClick (b);
      settle (() -> top () instanceof ItemDetailsFragment && "B Heilbronn".equals (text (view (R.id.restaurant))));
   }

   @Test
   public void reloadWhileMarkersArePendingAddsEachMarkerOnce () throws Exception {
      activity.getActionBar ().getCustomView ().findViewById (R.id.actionbar_cancel).performClick ();
      settle (() -> top () instanceof ItemMapFragment && map ().getMarkers ().size () == 3);
      ContentValues favorite = new ContentValues ();
      favorite.put ("favorite", 1);
      for (String id : new String[] { "1", "2" }) {
         // Each change reloads the map; the main clock stands until the reload has cleared it
         // and added its first marker.
         resolver ().update (Uri.withAppendedPath (Item.CONTENT_URI, id), favorite, null, null);
         // This waits up to 500 rounds of 10 ms, about five seconds of real time, for the reload's
         // background work to post.
         for (int i = 0; i < 500 && map ().getMarkers ().size () != 1; i++) {
            shadowOf (Looper.getMainLooper ()).idle ();
            Thread.sleep (10);
         }
         assertEquals (1, map ().getMarkers ().size ());
         shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (10));
      }
      shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofSeconds (1));
      // After both reloads, each item appears once, so the count is exactly three and not a sum of
      // the reloads' markers.
      assertEquals (3, map ().getMarkers ().size ());
   }

   // This types the place and taps the action bar's done button. The caller waits for the result.
   private void search (String place) {
      ((EditText) view (R.id.search_input)).setText (place);
      activity.getActionBar ().getCustomView ().findViewById (R.id.actionbar_done).performClick ();
   }

   private Fragment top () {
      return activity.getSupportFragmentManager ().findFragmentById (R.id.container);
   }

   private GoogleMap map () {
      // The map fragment is found by its tag, not as top.
      return ((ItemMapFragment) activity.getSupportFragmentManager ().findFragmentByTag ("tag.map")).getMap ();
   }

   private View view (int id) {
      // Ids resolve inside whichever page is showing. For example, R.id.radius is read from the
      // map page in one test and from the list page in another.
      return top ().getView ().findViewById (id);
   }

   private ListView rows () {
      return (ListView) view (android.R.id.list);
   }

   private Marker marker (String title) {
      // Optional.get throws NoSuchElementException when no marker has the title, so a missing
      // marker fails the test.
      return map ().getMarkers ().stream ().filter (m -> title.equals (m.getTitle ())).findFirst ().get ();
   }

   private static String text (View v) {
      return ((TextView) v).getText ().toString ();
   }
}
