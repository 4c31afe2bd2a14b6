/*
 * Manages the SQLite database behind the items content, which holds a single items table whose
 * columns come from ItemColumns. Every column is TEXT except the integer primary key _id and
 * medal. A version change drops and recreates the table. Before the drop, onUpgrade saves the
 * favorite ids into previousFavorites, and onCreate writes them back as rows that are flagged
 * favorite. insert binds a ContentValues into one compiled INSERT statement that is reused across
 * calls. queryFavorites also runs before each reload in ItemContentProvider, and getStatus maps a
 * row's open value to a filter constant.
 */
package net.melneren.android.besen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public final class DBHelper extends SQLiteOpenHelper implements ItemColumns {

   private static final String DB_NAME = "items.db";
   /**
    * Raising this number makes onUpgrade drop the table, so all item data is lost except the
    * favorite ids.
    */
   private static final int DB_VERSION = 10;
   private static final String TAG = "DBHelper";
   private static boolean D = false;

   /**
    * Package-private so that ItemContentProvider can query and update the table by name.
    */
   static final String TABLE_NAME = "items";

   private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + ID
                                            + " INTEGER PRIMARY KEY, " +
                                            TITLE + " TEXT, " +
                                            SUBTITLE + " TEXT, " +
                                            DESCRIPTION + " TEXT, " +
                                            HIDDEN + " TEXT, " +
                                            PREMIUM + " TEXT, " +
                                            MEDAL + " INTEGER, " +
                                            ORT + " TEXT, " +
                                            PLZ + " TEXT, " +
                                            STRASSE + " TEXT, " +
                                            HAUSNUMMER + " TEXT, " +
                                            TELE + " TEXT, " +
                                            OEFFNUNGSZEITEN + " TEXT, " +
                                            OEFFENTLICHE + " TEXT, " +
                                            FUSSWEG + " TEXT, " +
                                            LATITUDE + " TEXT, " +
                                            LONGTITUDE + " TEXT, " +
                                            BEHINDERTENGERECHT + " TEXT, " +
                                            VORANZEIGE + " TEXT, " +
                                            FAVORITE + " TEXT, " +
                                            PREV_IMG + " TEXT, " +
                                            DETAIL_IMG + " TEXT, " +
                                            FOOD_OFFER + " TEXT, " +
                                            OPEN + " TEXT" +
                                            ")";

   /**
    * Lists the columns in the same order as COLUMNS, with 24 placeholders. insert binds
    * placeholder i+1 to COLUMNS[i], so COLUMNS, SQL_CREATE and this string must change together.
    */
   static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" + ID + ", " +
                                    TITLE + ", " +
                                    SUBTITLE + ", " +
                                    DESCRIPTION + ", " +
                                    HIDDEN + ", " +
                                    PREMIUM + ", " +
                                    MEDAL + ", " +
                                    ORT + ", " +
                                    PLZ + ", " +
                                    STRASSE + ", " +
                                    HAUSNUMMER + ", " +
                                    TELE + ", " +
                                    OEFFNUNGSZEITEN + ", " +
                                    OEFFENTLICHE + ", " +
                                    FUSSWEG + ", " +
                                    LATITUDE + ", " +
                                    LONGTITUDE + ", " +
                                    BEHINDERTENGERECHT + ", " +
                                    VORANZEIGE + ", " +
                                    FAVORITE + ", " +
                                    PREV_IMG + ", " +
                                    DETAIL_IMG + ", " +
                                    FOOD_OFFER + ", " +
                                    OPEN + ")" +
                                    " VALUES (?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

   /**
    * Refers to the same array as COLUMNS, so its order is the binding order for SQL_INSERT.
    */
   private static final String[] INSERT_COLUMNS = COLUMNS;

   /**
    * Compiled against the writable database on the first insert and reused for all later inserts.
    */
   private SQLiteStatement insertStmt;
   /**
    * Set by onUpgrade and read by the onCreate call that follows it. It stays null when the
    * database is created for the first time.
    */
   private int[] previousFavorites;

   DBHelper (Context context) {
      super (context, DB_NAME, null, DB_VERSION);
   }

   /**
    * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
    */
   @Override
   public void onCreate (SQLiteDatabase db) {
      if (D) {
         Log.i (TAG, "create database structure:" + SQL_CREATE);
      }
      db.execSQL (SQL_CREATE);
      // On a fresh install previousFavorites is null, so only an upgrade restores anything.
      if (previousFavorites != null && previousFavorites.length > 0) {
         try {
            if (D) Log.i (TAG, "begin restore favorites");
            ContentValues cv = new ContentValues ();
            cv.put (FAVORITE, 1);
            // The new table is empty, so each favorite id gets a row of its own that the next load
            // reads before it replaces the table. Any failure is swallowed so that creating the
            // table still succeeds.
            for (int id : previousFavorites) {
               // cv is reused, so this put replaces the previous id. Each row therefore holds only
               // _id and favorite, and every other column is NULL.
               cv.put (ID, id);
               db.insert (TABLE_NAME, null, cv);
            }
            if (D) Log.i (TAG, String.format ("end restore %d favorites", previousFavorites.length));
         } catch (Throwable t) {
            if (D) Log.w (TAG, "restoring favorites failed!", t);
         }
      }
   }

   /**
    * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
    *      int, int)
    */
   @Override
   public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
      if (D) {
         Log.i (TAG, String.format ("update db from version '%d' to version '%d'.", oldVersion, newVersion));
      }
      try {
         if (D) {
            Log.i (TAG, "begin read favorites");
         }
         // Must run before the DROP below, on the database being opened. If the read fails, the
         // upgrade continues and the favorites are lost.
         this.previousFavorites = queryFavorites (db);

         if (D) {
            Log.i (TAG, "end read favorites: " + Arrays.toString (previousFavorites));
         }
      } catch (Throwable t) {
         if (D) {
            Log.w (TAG, "reading favorites failed!", t);
         }
      }
      db.execSQL ("DROP TABLE IF EXISTS " + TABLE_NAME);
      // Calling onCreate directly recreates the table with the current schema and restores the
      // saved favorites.
      onCreate (db);
   }

   /**
    * Looks up each name in COLUMNS and binds it as a string only when the value is non-empty.
    * Unbound placeholders insert NULL. Keys that are not in COLUMNS, such as a leftover uid, are
    * ignored. Example: cv holding _id "42" and title "A" binds placeholders 1 and 2, and the other
    * 22 columns become NULL. Returns the row id reported by executeInsert.
    */
   final long insert (ContentValues cv) {
      if (insertStmt == null) {
         SQLiteDatabase db = getWritableDatabase ();
         this.insertStmt = db.compileStatement (SQL_INSERT);
      } else {
         // Clearing is needed because otherwise a column left empty in this row would keep the
         // value bound for the previous row.
         insertStmt.clearBindings ();
      }

      for (int i = 0; i < INSERT_COLUMNS.length; i++) {
         String value = cv.getAsString (INSERT_COLUMNS[i]);
         if (!TextUtils.isEmpty (value)) {
            insertStmt.bindString (i + 1, value);
         }
      }
      return insertStmt.executeInsert ();
   }

   /**
    * Counts a row as favorite when the column equals 1 or 'true'. Returns the ids in ascending
    * order, which fetchData needs for its binary search, and returns an empty array when nothing
    * matches. Query errors propagate after the cursor is closed.
    */
   int[] queryFavorites (SQLiteDatabase db) {
      Cursor c = null;
      int[] favorites;
      try {
         c = db.rawQuery ("SELECT " + ID + " FROM items WHERE "
                          + "("+FAVORITE + " = 1) OR (" + FAVORITE + " = 'true') ORDER BY " + ID, null);
         favorites = new int[c.getCount ()];
         while (c.moveToNext ()) {
            // The array is sized by getCount, so cursor positions 0 to count-1 fill it exactly.
            favorites[c.getPosition ()] = c.getInt (0);
         }
      } finally {
         if (c != null) {
            c.close ();
         }
      }

      if (D) {
         Log.d (TAG, "query favorites: IDs = " + Arrays.toString (favorites));
      }
      return favorites;
   }

   /**
    * Reads the open column of the cursor's current row. A value of 1 gives OPENED and any other
    * value gives CLOSED, so ALL and UNKNOWN are never returned here. The cursor must include the
    * open column.
    */
   public static ItemContentProvider.Item.Filter getStatus (Cursor c) {
      return hasFeature (c, OPEN) ? ItemContentProvider.Item.Filter.OPENED : ItemContentProvider.Item.Filter.CLOSED;
   }

   private static boolean hasFeature (Cursor c, String col) {
      int value = c.getInt (c.getColumnIndex (col));
      return (value == 1);
   }
}
