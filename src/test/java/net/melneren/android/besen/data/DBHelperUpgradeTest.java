/*
 * Writes an items database by hand with three rows that carry only a favourite flag, then loads a
 * feed with the same uids and checks that the new titles sit beside the old flags.
 */
package net.melneren.android.besen.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import net.melneren.android.besen.FeedTestCase;
import net.melneren.android.besen.data.ItemContentProvider.Item;

public class DBHelperUpgradeTest extends FeedTestCase {

   @Test
   public void favoritesOfPreviousVersionSurviveUpgradeAndLoad () throws Exception {
      File path = RuntimeEnvironment.getApplication ().getDatabasePath ("items.db");
      path.getParentFile ().mkdirs ();
      SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase (path, null);
      // Joins every column name from index 1 onward with " TEXT, ", and the trailing " TEXT" in
      // the statement types the last one; index 0 is left out because _id is declared before them.
      String columns = String.join (" TEXT, ", Arrays.copyOfRange (ItemColumns.COLUMNS, 1, ItemColumns.COLUMNS.length));
      old.execSQL ("CREATE TABLE items (_id INTEGER PRIMARY KEY, " + columns + " TEXT)");
      for (String[] row : new String[][] { { "1", "1" }, { "2", "0" }, { "3", "1" } }) {
         old.execSQL ("INSERT INTO items (_id, favorite) VALUES (?, ?)", row);
      }
      // The stored version is what the app's database helper compares when it next opens this
      // file.
      old.setVersion (9);
      old.close ();

      serve (item ("uid", "1", "title", "A"), item ("uid", "2", "title", "B"), item ("uid", "3", "title", "C"));
      load ();

      try (Cursor c = resolver ().query (Item.CONTENT_URI, new String[] { "_id", "title", "favorite" }, null, null, "_id")) {
         assertEquals (3, c.getCount ());
         // Rows are ordered by _id, so uids 1 to 3 pair titles A, B and C with flags 1, 0 and 1.
         for (String expected : new String[] { "A 1", "B 0", "C 1" }) {
            c.moveToNext ();
            assertEquals (expected, c.getString (1) + " " + c.getString (2));
         }
      }
   }
}
