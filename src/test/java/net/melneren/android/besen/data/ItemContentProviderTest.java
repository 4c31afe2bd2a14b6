/*
 * Drives the item provider through the content resolver against served feeds and checks what each
 * query returns. The tests cover how a reload replaces rows and keeps favourites, and how a failed
 * load leaves the rows in place. They also check that the auto-filter URI applies the current
 * state filter and that only single-item updates are allowed.
 */
package net.melneren.android.besen.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.melneren.android.besen.FeedTestCase;
import net.melneren.android.besen.R;
import net.melneren.android.besen.data.ItemContentProvider.Item;

public class ItemContentProviderTest extends FeedTestCase {

   /**
    * Collects the title column in cursor order; the try block closes the cursor even when a read
    * fails.
    */
   private static List<String> titles (Uri uri, String selection, String... args) {
      List<String> titles = new ArrayList<> ();
      try (Cursor c = resolver ().query (uri, new String[] { "title" }, selection, args, null)) {
         while (c.moveToNext ()) {
            titles.add (c.getString (0));
         }
      }
      return titles;
   }

   private static Uri itemUri (String id) {
      return Uri.withAppendedPath (Item.CONTENT_URI, id);
   }

   @Test
   public void loadReplacesItemsAndKeepsFavorites () throws Exception {
      serve (item ("uid", "1", "title", "Alt"), item ("uid", "2", "title", "B"));
      load ();
      assertEquals (Arrays.asList ("Alt", "B"), titles (Item.CONTENT_URI, null));

      ContentValues favorite = new ContentValues ();
      favorite.put ("favorite", 1);
      // Marks uid 2 as a favourite before the second load, to check that the flag survives it.
      resolver ().update (itemUri ("2"), favorite, null, null);
      // The feed comes over https: with no way left for plain http it still replaces the table.
      ServerSocket closed = new ServerSocket (0);
      closed.close ();
      System.setProperty ("http.proxyPort", String.valueOf (closed.getLocalPort ()));
      serve (item ("uid", "1", "title", "Neu"), item ("uid", "2", "title", "B"), item ("uid", "3", "title", "C"));
      load ();

      // Uid 1 now shows its new title, uid 3 is added, and the old title is gone.
      assertEquals (Arrays.asList ("B", "C", "Neu"), titles (Item.CONTENT_URI, null));
      // The favourite flag set on uid 2 outlived the reload.
      assertEquals (Arrays.asList ("B"), titles (Item.CONTENT_URI, "favorite = 1"));
   }

   @Test
   public void failedLoadKeepsOldRows () throws Exception {
      serve (item ("uid", "1", "title", "A"));
      load ();

      // The last item is never closed, so this load fails and must leave the earlier rows alone.
      serveRaw ("<channel><item><uid>9</uid><title>X</title></item><item>");
      load ();
      assertEquals (Arrays.asList ("A"), titles (Item.CONTENT_URI, null));

      // With the service stopped the next load fails on I/O, which is reported by a toast.
      service.stop ();
      load ();
      // The toast arrives through the main looper, so settle runs the looper until one shows.
      settle (() -> ShadowToast.getLatestToast () != null);
      assertEquals (RuntimeEnvironment.getApplication ().getString (R.string.error_network_io),
                    ShadowToast.getTextOfLatestToast ());
      assertEquals (Arrays.asList ("A"), titles (Item.CONTENT_URI, null));
   }

   @Test
   public void autoFilterSelectsByState () throws Exception {
      serve (item ("uid", "1", "title", "Offen", "open", "1"), item ("uid", "2", "title", "Zu", "open", "0"),
             item ("uid", "3", "title", "Ohne"));
      load ();

      // startService set the filter to OPENED, so only the item with open 1 is returned.
      assertEquals (Arrays.asList ("Offen"), titles (Item.CONTENT_URI_AUTO_FILTER, null));
      // An OR in the caller's selection cannot bypass the filter.
      assertEquals (Arrays.asList ("Offen"), titles (Item.CONTENT_URI_AUTO_FILTER, "title = ? OR title = ?", "Offen", "Zu"));
      ItemContentProvider.setFilter (Item.Filter.CLOSED, RuntimeEnvironment.getApplication ());
      assertEquals (Arrays.asList ("Zu"), titles (Item.CONTENT_URI_AUTO_FILTER, null));
      ItemContentProvider.setFilter (Item.Filter.ALL, RuntimeEnvironment.getApplication ());
      // ALL also returns the item that has no open tag at all.
      assertEquals (Arrays.asList ("Offen", "Ohne", "Zu"), titles (Item.CONTENT_URI_AUTO_FILTER, null));
      // Without the parameter the filter is not applied.
      ItemContentProvider.setFilter (Item.Filter.OPENED, RuntimeEnvironment.getApplication ());
      assertEquals (3, titles (Item.CONTENT_URI, null).size ());
   }

   @Test
   public void onlySingleItemsCanBeChanged () throws Exception {
      serve (item ("uid", "1", "title", "A"), item ("uid", "2", "title", "B"));
      load ();
      ContentValues values = new ContentValues ();
      values.put ("title", "C");

      // An update by id reports one changed row; renaming A to C gives the list B, C.
      assertEquals (1, resolver ().update (itemUri ("1"), values, null, null));
      assertEquals (Arrays.asList ("B", "C"), titles (Item.CONTENT_URI, null));
      // Writes to the whole table, inserts and deletes, even for a single id, are refused with a
      // SecurityException.
      assertThrows (SecurityException.class, () -> resolver ().update (Item.CONTENT_URI, values, null, null));
      assertThrows (SecurityException.class, () -> resolver ().insert (Item.CONTENT_URI, values));
      assertThrows (SecurityException.class, () -> resolver ().delete (itemUri ("2"), null, null));
   }
}
