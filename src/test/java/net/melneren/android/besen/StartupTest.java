/*
 * Serves two open items, starts the main activity and checks the screen title and the second row's
 * title and address once both rows are laid out.
 */
package net.melneren.android.besen;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.melneren.android.besen.ui.BaseActivity;

public class StartupTest extends FeedTestCase {

   @Test
   public void startShowsListOfServedFeed () throws Exception {
      serve (item ("uid", "1", "title", "Besen A", "ort", "Heilbronn", "plz", "74072", "open", "1"),
             item ("uid", "2", "title", "Besen B", "ort", "Weinsberg", "plz", "74189", "open", "1",
                   "oeffnungszeiten", "ab 16 Uhr"));
      final BaseActivity activity = Robolectric.setupActivity (BaseActivity.class);
      final ListView list = (ListView) activity.findViewById (R.id.list);
      // Checks both the adapter count and the child count, because getChildAt only sees rows that
      // have been laid out.
      settle (() -> list.getCount () == 2 && list.getChildCount () == 2);

      assertEquals (activity.getString (R.string.screen_besen_list), activity.getActionBar ().getTitle ());
      TextView title = (TextView) list.getChildAt (1).findViewById (R.id.title);
      assertEquals ("Besen B", title.getText ().toString ());
      // The address shows plz, a space and then ort: "74189" and "Weinsberg" give "74189
      // Weinsberg".
      assertEquals ("74189 Weinsberg", ((TextView) list.getChildAt (1).findViewById (R.id.address)).getText ().toString ());
   }
}
