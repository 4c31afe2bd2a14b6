package net.melneren.android.besen.data;

import android.content.ContentValues;

/**
 * Callback for each parsed item. The same ContentValues object is reused for the next item.
 */
interface ItemHandler {
   /**
    * This callback method is called once a {@link ContentValues} object with data of an item element was created.
    *
    * @param itemData contains the data of an item element.
    */
   void onItemParsed (ContentValues itemData);
}
