/*
 * Defines the column names shared by the items table, the XML parser and the content provider.
 * Each value is both a table column name and the element name the parser reads from the feed.
 * COLUMNS sets the order in which DBHelper binds INSERT placeholders, so it must match SQL_INSERT.
 */
package net.melneren.android.besen.data;

interface ItemColumns {

   /**
    * Apart from being the primary key, this name is also looked up as a child element by the
    * default parser, while the feed's id arrives as uid.
    */
   String ID                     = "_id";
   String TITLE                  = "title";
   String SUBTITLE               = "subtitle";
   String DESCRIPTION            = "description";
   String HIDDEN                 = "hidden";
   String PREMIUM                = "premium";
   String MEDAL                  = "medal";
   String ORT                    = "ort";
   String PLZ                    = "plz";
   String STRASSE                = "strasse";
   String HAUSNUMMER             = "hausnummer";
   String TELE                   = "tele";
   String OEFFNUNGSZEITEN        = "oeffnungszeiten";
   String OEFFENTLICHE           = "offentliche";
   String FUSSWEG                = "fussweg";
   String LATITUDE               = "latitude";
   String LONGTITUDE             = "longitude";
   String BEHINDERTENGERECHT     = "behindertengerecht";
   String VORANZEIGE             = "voranzeige";
   String FAVORITE               = "favorite";
   String PREV_IMG               = "previmg";
   String DETAIL_IMG             = "detailimg";
   String FOOD_OFFER             = "angebot";
   String OPEN                   = "open";

   /**
    * The order here is the placeholder order of DBHelper.SQL_INSERT, and reordering it binds
    * values to the wrong columns.
    */
   String[] COLUMNS = {
         ID,
         TITLE,
         SUBTITLE,
         DESCRIPTION,
         HIDDEN,
         PREMIUM,
         MEDAL,
         ORT,
         PLZ,
         STRASSE,
         HAUSNUMMER,
         TELE,
         OEFFNUNGSZEITEN,
         OEFFENTLICHE,
         FUSSWEG,
         LATITUDE,
         LONGTITUDE,
         BEHINDERTENGERECHT,
         VORANZEIGE,
         FAVORITE,
         PREV_IMG,
         DETAIL_IMG,
         FOOD_OFFER,
         OPEN
   };
   /**
    * Default ordering that query uses when the caller passes no sort order.
    */
   String SORT_ORDER       = TITLE + " ASC";
   /**
    * An SQL expression rather than a column name; it gives SQLite's length of the description
    * text.
    */
   String INFOTEXT_LENGTH = "length(" +DESCRIPTION+")";
}
