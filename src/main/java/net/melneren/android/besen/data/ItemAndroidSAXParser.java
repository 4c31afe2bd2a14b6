/*
 * Turns an XML feed, with channel as its root and item elements under it, into one ContentValues
 * per item, which is passed to an ItemHandler as each item closes. For every configured column
 * name, a listener copies the trimmed text of the child element with that name, and uid gets its
 * own listener. A single ContentValues is cleared at the start of each item and then reused. A
 * handler must therefore use or copy it before returning.
 */
package net.melneren.android.besen.data;

import android.content.ContentValues;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

final class ItemAndroidSAXParser {
   private final static String TAG = "ItemAndroidSAXParser2";
   private static final boolean D = false;

   private final String[] mColumns;

   public ItemAndroidSAXParser () {
      // COLUMNS includes _id but not uid, so the feed's uid is captured only by the dedicated
      // listener.
      this (ItemColumns.COLUMNS);
   }

   public ItemAndroidSAXParser (String... columns) {
      mColumns = columns;
   }

   /**
    * Always decodes the stream as UTF-8. With a null handler the stream is not read at all. Parse
    * errors are thrown to the caller.
    */
   public void parseItem (InputStream inputStream, ItemHandler itemHandler) throws Exception {
      if (inputStream == null) {
         throw new IllegalArgumentException ("inputStream == null");
      }
      if (itemHandler != null) {
         Reader reader = new InputStreamReader (inputStream, Charset.forName ("utf-8"));
         Xml.parse (reader, createContentHandler (itemHandler));
      }
   }

   private ContentHandler createContentHandler (final ItemHandler itemHandler) {
      RootElement root = new RootElement ("channel");

      final ContentValues values = new ContentValues ();
      Element item = root.getChild ("item");
      item.setElementListener (new ElementListener () {
         @Override
         public void start (Attributes attributes) {
            values.clear ();
         }

         @Override
         public void end () {
            itemHandler.onItemParsed (values);
         }
      });

      // The feed carries the item id as uid, and the reload handler renames it to _id before
      // inserting.
      item.getChild ("uid").setEndTextElementListener (new EndTextElementListener () {
         @Override
         public void end (String body) {
            if (body != null) {
               values.put ("uid", body.trim ());
            }
         }
      });
      for (final String tag : mColumns) {
         if (!"uid".equals (tag)) {
            item.getChild (tag).setEndTextElementListener (new EndTextElementListener () {
               @Override
               public void end (String body) {
                  if (body != null) {
                     // A child element missing from an item leaves no key, while an empty element
                     // stores an empty string, which DBHelper.insert then leaves unbound.
                     values.put (tag, body.trim ());
                  }
               }
            });
         }
      }
      return root.getContentHandler ();
   }
}
