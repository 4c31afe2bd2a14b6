/*
 * Serves the items table to the app through two kinds of URI: one for a single item by id, and one
 * for the collection, which can trigger a full reload from the remote XML feed and apply a global
 * open/closed filter. A reload downloads the feed, reads the favorite ids, deletes all rows and
 * inserts the parsed items inside one transaction, setting each item's favorite flag from the
 * saved ids. The filter, the loading flag and the time of the last successful reload are static,
 * so all callers in the process share them. Insert and delete always throw, and update is accepted
 * only on a single-item URI.
 */
package net.melneren.android.besen.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.melneren.android.besen.BuildConfig;
import net.melneren.android.besen.R;
import net.melneren.android.besen.utils.IOUtils;

public final class ItemContentProvider extends ContentProvider {

   public static final String AUTHORITY = "net.melneren.android.besen.itemprovider";
   public static final Uri AUTHORITY_URI = Uri.parse ("content://" + AUTHORITY);

   private static final int ITEM = 1;
   private static final int ITEMS = 2;
   private static final boolean D = false;

   private static final UriMatcher URI_MATCHER;
   static {
      URI_MATCHER = new UriMatcher (UriMatcher.NO_MATCH);
      // items maps to ITEMS and items followed by a numeric segment maps to ITEM. Any other path
      // gives NO_MATCH, which getType and query reject.
      URI_MATCHER.addURI (AUTHORITY, Item.CONTENT_PATH, ITEMS);
      URI_MATCHER.addURI (AUTHORITY, Item.CONTENT_PATH + "/#", ITEM);
   }
   private DBHelper mDBHelper;
   /**
    * volatile, so a thread polling isLoading sees the value that fetchData sets on the querying
    * thread.
    */
   private volatile static boolean sIsLoading;

   public static boolean isLoading () {
      return sIsLoading;
   }

   private static final String TAG = ItemContentProvider.class.getSimpleName ();
   /**
    * Bound to the looper of the thread that creates the provider, which is the main thread, so the
    * Toast posted from fetchData is shown there.
    */
   private final Handler handler = new Handler ();
   private static Item.Filter sFilter = Item.Filter.OPENED;
   /**
    * Null until the first successful reload in this process, and isLastUpdateOlderThan treats null
    * as stale.
    */
   private static Date sLastDataUpdate = null;

   /**
    * The filter argument only decides whether to filter at all, because ALL returns the selection
    * unchanged, while the switch reads sFilter. Example with OPENED: "title LIKE ?" becomes
    * "(title LIKE ?) AND (open = 1)", and an empty selection becomes "open = 1". UNKNOWN yields
    * "open IN (0,1)".
    */
   private static String appendAutoFilterSelection (String selection, Item.Filter filter) {

      if (Item.Filter.ALL != filter) {

         StringBuilder buf = new StringBuilder ();

         boolean addBraces = !TextUtils.isEmpty (selection);
         if (addBraces) {
            buf.append ('(');
            buf.append (selection);
            buf.append (") AND (");
         }

         switch (sFilter) {
            case OPENED:
               buf.append (Item.OPEN).append (" = 1");
               break;
            case CLOSED:
               buf.append (Item.OPEN).append (" = 0");
               break;
            case UNKNOWN:
               buf.append (Item.OPEN).append (" IN (0,1)");
               break;
            default:
               break;
         }

         if (addBraces) buf.append (')');
         selection = buf.toString ();
      }
      return selection;
   }

   public static void setFilter (Item.Filter newValue, Context context) {

      // A null value falls back to OPENED. Observers of CONTENT_URI are notified so that they
      // query again with the new filter.
      sFilter = newValue == null ? Item.Filter.OPENED : newValue;

      if (context != null) {
         ContentResolver cr = context.getContentResolver ();
         cr.notifyChange (Item.CONTENT_URI, null);
      }
   }

   public static Item.Filter getFilter () {
      return sFilter;
   }

   @Override
   public boolean onCreate () {
      // Only builds the helper. The database itself is opened on the first getWritableDatabase
      // call, and that call also runs onCreate or onUpgrade when they are needed.
      mDBHelper = new DBHelper (getContext ());
      return true;
   }

   @Override
   public String getType (Uri uri) {
      String type = null;

      switch (URI_MATCHER.match (uri)) {
         case ITEM:
            type = Item.CONTENT_ITEM_TYPE;
            break;
         case ITEMS:
            type = Item.CONTENT_TYPE;
            break;
         default:
            throw new IllegalArgumentException ("Illegal URI: " + uri);
      }
      return type;
   }

   @Override
   public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

      sortOrder = sortOrder != null ? sortOrder : Item.SORT_ORDER;
      SQLiteDatabase db = mDBHelper.getWritableDatabase ();
      Cursor cursor;

      switch (URI_MATCHER.match (uri)) {
         case ITEM: {
            // Only digit segments reach this case, so items/42 restricts the query to _id=42.
            String limitClause = Item.ID + "=" + uri.getLastPathSegment ();
            if (selection != null && selection.length () > 0) {
               selection = "(" + selection + ") AND " + limitClause;
            } else {
               selection = limitClause;
            }
            cursor = db.query (DBHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            break;
         }
         case ITEMS: {

            String load = uri.getQueryParameter (Item.PARAM_LOAD);
            // The reload runs synchronously on the calling thread before the query, so the caller
            // blocks through the download and then reads the fresh rows.
            if (Item.LOAD_ALL.equals (load)) {
               fetchData (uri);
            }

            String autoFilter = uri.getQueryParameter (Item.PARAM_AUTO_FILTER);

            // Accepts "true" in any letter case, or "1".
            if ("true".equalsIgnoreCase (autoFilter) || "1".equals (autoFilter)) {
               selection = appendAutoFilterSelection (selection, sFilter);
            }

            cursor = db.query (DBHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            break;
         }
         default:
            throw new IllegalStateException ("Could not query URI: " + uri);
      }

      ContentResolver cr = getContext ().getContentResolver ();
      // Ties the cursor to the requested URI so that a notifyChange on it tells the cursor's
      // observers to reload.
      cursor.setNotificationUri (cr, uri);
      return cursor;
   }

   /**
    * Returns 0 on every path that returns, and query ignores the result. Network failure leaves
    * the existing rows untouched, because the delete happens only after a successful download.
    */
   private int fetchData (final Uri uri) {
      try {
         sIsLoading = true;
         byte[] data;

         try {
            // The feed address is fixed here and is not taken from BuildConfig.
            data = IOUtils.readFromURL ("https://service.example/fileadmin/besen/besenXML.php");
         } catch (IOException e) {
            // The Toast is posted through the handler because the download runs on the querying
            // thread.
            handler.post (new Runnable () {
               @Override
               public void run () {
                  Toast.makeText (getContext (), R.string.error_network_io, Toast.LENGTH_LONG).show ();
               }
            });
            return 0;
         }

         SQLiteDatabase db = mDBHelper.getWritableDatabase ();
         // Read before the delete below and sorted ascending by queryFavorites, as the binary
         // search on each item requires.
         final int[] favorites = mDBHelper.queryFavorites (db);

         // The delete and all inserts commit together. If parsing throws, endTransaction runs
         // without setTransactionSuccessful, so the old rows are kept.
         db.beginTransaction ();
         try {
            db.delete (DBHelper.TABLE_NAME, null, null);

            InputStream in = new ByteArrayInputStream (data);
            ItemAndroidSAXParser parser = new ItemAndroidSAXParser ();
            parser.parseItem (in, new ItemHandler () {

               @Override
               public void onItemParsed (ContentValues values) {
                  if (values == null || values.size () == 0) {
                     return;
                  }

                  try {
                     // the parser delivers the id as 'uid', the table expects '_id'
                     String uid = values.getAsString ("uid");
                     if (uid != null) {
                        values.put (Item.ID, uid);
                        values.remove ("uid");
                     }
                     // A missing or non-numeric uid makes Integer.valueOf throw, and that item is
                     // skipped by the catch. Example: with favorites {3, 17}, uid "17" is found at
                     // index 1 and stored as "1", while uid "5" gets a negative result and is
                     // stored as "0".
                     boolean isFavorite = Arrays.binarySearch (favorites, Integer.valueOf (uid)) >= 0;
                     values.put (Item.FAVORITE, isFavorite ? "1" : "0");
                     // A failed insert skips only this item, and parsing continues with the next
                     // one.
                     mDBHelper.insert (values);
                  } catch (Throwable ignore) {
                  }
               }
            });
            db.setTransactionSuccessful ();

            // Recorded only after the whole feed has been parsed without an exception.
            sLastDataUpdate = new Date ();

         } catch (Exception e) {
            e.printStackTrace ();
            return 0;
         } finally {
            db.endTransaction ();
         }
         return 0;
      } finally {
         // Runs on every outcome, including network and parse failures, so the loading flag is
         // cleared and auto-filtered observers query again.
         sIsLoading = false;
         ContentResolver cr = getContext ().getContentResolver ();
         cr.notifyChange (Item.CONTENT_URI_AUTO_FILTER, null);
      }
   }

   @Override
   public Uri insert (Uri uri, ContentValues values) {
      throw new SecurityException ("Inserting of items is not allowed!");
   }

   @Override
   public int delete (Uri uri, String selection, String[] selectionArgs) {
      throw new SecurityException ("Deleting of items is not allowed!");
   }

   @Override
   public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      // The collection URI and unmatched URIs are rejected, so each update touches at most the one
      // row with that id.
      if (URI_MATCHER.match (uri) != ITEM) {
         throw new SecurityException ("Updating items is not allowed!");
      }

      String limitClause = Item.ID + "=" + uri.getLastPathSegment ();
      if (selection != null && selection.length () > 0) {
         selection = "(" + selection + ") AND " + limitClause;
      } else {
         selection = limitClause;
      }

      int rowsAffected = mDBHelper.getWritableDatabase ().update (DBHelper.TABLE_NAME, values, selection, null);

      ContentResolver cr = getContext ().getContentResolver ();
      cr.notifyChange (uri, null);
      return rowsAffected;
   }

   /**
    * Returns true when no reload has succeeded in this process, or when the last success plus
    * number units lies before now. Example: with the last reload 40 minutes ago, MINUTES and 30
    * give a threshold 10 minutes in the past, so the result is true.
    */
   public static boolean isLastUpdateOlderThan (TimeUnit unit, int number) {
      if (sLastDataUpdate == null) {
         return true;
      }
      Date now = new Date ();
      Date timePassedDate = new Date (sLastDataUpdate.getTime () + unit.toMillis (number));
      return timePassedDate.before (now);
   }

   // database table columns
   public interface Item extends ItemColumns {
      String CONTENT_PATH = "items";
      String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.net.stimme.android.besen.item";
      String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.net.stimme.android.besen.item";

      String PARAM_LOAD = "load";
      String LOAD_ALL = "all";
      String PARAM_AUTO_FILTER = "auto_filter";

      Uri CONTENT_URI = Uri.withAppendedPath (AUTHORITY_URI, CONTENT_PATH);
      /**
       * items?auto_filter=true applies the current filter. The reload URI below carries no
       * auto_filter parameter, so its query returns unfiltered rows.
       */
      Uri CONTENT_URI_AUTO_FILTER = CONTENT_URI.buildUpon ()
                                               .appendQueryParameter (PARAM_AUTO_FILTER, "true").build ();
      Uri CONTENT_URI_RELOAD = CONTENT_URI.buildUpon ().appendQueryParameter (PARAM_LOAD, LOAD_ALL).build ();

      /**
       * ALL turns filtering off, OPENED and CLOSED match open 1 and 0, and UNKNOWN matches either
       * of them.
       */
      public static enum Filter {
         ALL,
         OPENED,
         CLOSED,
         UNKNOWN
      }
   }

   public static final class Items {
      private static final Uri BASE_URL = Uri.parse (BuildConfig.SERVICE_BASE_URL);

      private Items () {
      }

      public static Uri getPreviewImageUri (Cursor c) {
         return getUriFromCursor (c, ItemColumns.PREV_IMG);
      }

      public static Uri getDetailsImageUri (Cursor c) {
         return getUriFromCursor (c, ItemColumns.DETAIL_IMG);
      }

      /**
       * A missing column throws, and a null or empty path gives null. A full web URL is parsed as
       * it is, while any other path is appended to SERVICE_BASE_URL, so a relative image path
       * becomes a URL on the service host.
       */
      private static Uri getUriFromCursor (Cursor c, String col) {
         int idx = c.getColumnIndex (col);
         if (idx < 0) {
            throw new IllegalStateException ("Missing column: " + col);
         }
         String imagePath = c.getString (idx);
         return TextUtils.isEmpty (imagePath) ? null :
               (Patterns.WEB_URL.matcher (imagePath).matches () ? Uri.parse (imagePath) : Uri.withAppendedPath (BASE_URL, imagePath));
      }
   }
}
