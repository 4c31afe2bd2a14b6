/*
 * Opens item details from the list and checks the shown fields, the state colour and icons, the
 * links in the information text and the favourite toggle. The navigate and share intents are
 * checked as well. Each test serves its feed first, then start loads it and opens the activity.
 * open clicks a laid-out row and waits for the details fragment found by its tag to show a title.
 */
package net.melneren.android.besen.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.style.URLSpan;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.melneren.android.besen.FeedTestCase;
import net.melneren.android.besen.R;
import net.melneren.android.besen.data.ItemContentProvider.Item;

public class ItemDetailsFragmentTest extends FeedTestCase {

   /**
    * Fills every field the details screen shows, including a medal and an information text with a
    * web address, an email address and a phone number.
    */
   private static final String FULL = item ("uid", "1", "title", "Besen A", "open", "1", "medal", "1",
         "oeffnungszeiten", "ab 16 Uhr", "description", "www.besen-test.de wirt@besen-test.de Tel. 0711 12345",
         "angebot", "Vesper", "offentliche", "Bus 5", "fussweg", "5 min", "strasse", "Hauptstr.",
         "hausnummer", "5", "plz", "74072", "ort", "Heilbronn", "tele", "0711 12345");

   private BaseActivity activity;
   private ListView list;

   /**
    * Loads before the activity starts and then waits for the given number of laid-out rows, since
    * open clicks a child view.
    */
   private void start (int rows) throws Exception {
      load ();
      activity = Robolectric.setupActivity (BaseActivity.class);
      list = (ListView) activity.findViewById (R.id.list);
      settle (() -> list.getChildCount () == rows);
   }

   private void open (int position) throws Exception {
      list.performItemClick (list.getChildAt (position), position, list.getItemIdAtPosition (position));
      // Waits until the details fragment exists, has a view and shows a non-empty title.
      settle (() -> details () != null && details ().getView () != null && text (R.id.restaurant).length () > 0);
   }

   private Fragment details () {
      return activity.getSupportFragmentManager ().findFragmentByTag ("tag.details");
   }

   private TextView view (int id) {
      return (TextView) details ().getView ().findViewById (id);
   }

   private String text (int id) {
      return view (id).getText ().toString ();
   }

   /**
    * Maps a missing drawable to 0 so that results compare directly with resource ids.
    */
   private static int res (Drawable d) {
      return d == null ? 0 : shadowOf (d).getCreatedFromResId ();
   }

   @Test
   public void showsFieldsOrNotAvailable () throws Exception {
      serve (FULL, item ("uid", "2", "title", "Besen B", "open", "0", "oeffnungszeiten", "", "offentliche", "",
            "strasse", "", "hausnummer", "", "plz", "", "ort", ""));
      // With the default OPENED filter only Besen A is listed, hence one row.
      start (1);
      open (0);
      assertEquals ("Besen A", text (R.id.restaurant));
      assertEquals (activity.getString (R.string.state_open), text (R.id.state));
      assertEquals (activity.getResources ().getColor (R.color.stateOpened), view (R.id.state).getCurrentTextColor ());
      Drawable[] icons = view (R.id.state).getCompoundDrawables ();
      assertEquals (R.drawable.icon_geoef_detail, res (icons[0]));
      // Index 0 of the compound drawables is the left state icon and index 2 is the right medal
      // icon.
      assertEquals (R.drawable.details_medaile, res (icons[2]));
      assertEquals ("ab 16 Uhr", text (R.id.openings));
      assertArrayEquals (new Object[] { "http://www.besen-test.de", "mailto:wirt@besen-test.de", "tel:Tel. 0711 12345" },
            Arrays.stream (view (R.id.informations).getUrls ()).map (URLSpan::getURL).toArray ());
      assertEquals ("Vesper", text (R.id.food_offer));
      // Public transport and walking time are joined by a newline.
      assertEquals ("Bus 5\n5 min", text (R.id.approach));
      // Street and house number form the first line, then plz and ort.
      assertEquals ("Hauptstr. 5\n74072 Heilbronn", text (R.id.address));
      assertEquals ("0711 12345", text (R.id.phone));

      activity.onBackPressed ();
      // Back returns to the list, and the All tab also lists the closed Besen B as a second row.
      activity.findViewById (R.id.tabbar_all).performClick ();
      settle (() -> list.getChildCount () == 2);
      open (1);
      assertEquals (activity.getString (R.string.state_closed), text (R.id.state));
      assertEquals (activity.getResources ().getColor (R.color.stateClosed), view (R.id.state).getCurrentTextColor ());
      icons = view (R.id.state).getCompoundDrawables ();
      assertEquals (R.drawable.icon_geschl_detail, res (icons[0]));
      // Without a medal the right drawable slot is empty.
      assertNull (icons[2]);
      // Each empty field falls back to the not-available text.
      for (int id : new int[] { R.id.openings, R.id.informations, R.id.food_offer, R.id.approach, R.id.address, R.id.phone }) {
         assertEquals (activity.getString (R.string.not_available), text (id));
      }
   }

   @Test
   public void favoriteTogglesStoredFlagLabelAndList () throws Exception {
      serve (FULL);
      start (1);
      final String add = activity.getString (R.string.action_favorite_add);
      final String remove = activity.getString (R.string.action_favorite_remove);
      // Flag 1 is the first round, which adds the favourite; flag 0 is the second round, which
      // removes it again.
      for (int flag = 1; flag >= 0; flag--) {
         open (0);
         assertEquals (flag == 1 ? add : remove, text (R.id.favorite));
         view (R.id.favorite).performClick ();
         // Reads the stored flag through the provider to confirm the click was written.
         try (Cursor c = resolver ().query (Uri.withAppendedPath (Item.CONTENT_URI, "1"), null, null, null, null)) {
            c.moveToFirst ();
            assertEquals (flag, c.getInt (c.getColumnIndex ("favorite")));
         }
         // After the click the label and the right icon both switch to the opposite action.
         assertEquals (flag == 1 ? remove : add, text (R.id.favorite));
         assertEquals (flag == 1 ? R.drawable.icon_fav_a_liste_sp : R.drawable.icon_fav_ia_liste_sp,
               res (view (R.id.favorite).getCompoundDrawables ()[2]));
         activity.onBackPressed ();
         final boolean marked = flag == 1;
         // Back on the list, the row title shows a right icon exactly while the item is marked.
         settle (() -> (((TextView) list.getChildAt (0).findViewById (R.id.title)).getCompoundDrawables ()[2] != null) == marked);
      }
   }

   @Test
   public void navigateAndShareUseTheItem () throws Exception {
      serve (item ("uid", "3", "title", "Besen C", "open", "1", "strasse", "Hauptstr.", "hausnummer", "5",
            "plz", "74072", "ort", "Heilbronn"));
      start (1);
      open (0);
      details ().getView ().findViewById (R.id.navigate).performClick ();
      Intent navigate = shadowOf (activity).getNextStartedActivity ();
      assertEquals (Intent.ACTION_VIEW, navigate.getAction ());
      // daddr joins street and house number, a comma, then plz and ort.
      assertEquals ("Hauptstr. 5, 74072 Heilbronn", navigate.getData ().getQueryParameter ("daddr"));

      // The share provider hands its intent to the framework's history model of its file.
      Intent share = ActivityChooserModel.get (activity, "share_history.xml").getIntent ();
      assertEquals (Intent.ACTION_SEND, share.getAction ());
      // The share subject is the Twitter template filled with the item's title.
      assertEquals (activity.getString (R.string.sharing_twitter_template_text, "Besen C"),
            share.getStringExtra (Intent.EXTRA_SUBJECT));
   }
}
