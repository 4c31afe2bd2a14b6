package net.melneren.android.besen;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedservice.FeedService;
import net.melneren.android.besen.data.ItemContentProvider;
import net.melneren.android.besen.data.ItemContentProvider.Item;

/**
 * Serves a feed that each test writes through the feed service stand-in, at the app's fixed
 * service address.
 */
@RunWith (RobolectricTestRunner.class)
public abstract class FeedTestCase {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder ();
   protected FeedService service;
   private File feed;

   @Before
   public void startService () throws Exception {
      feed = tmp.newFile ("feed.xml");
      service = new FeedService (feed, new File ("stubs/feed/files"));
      service.useAsProxy ();
      // setFilter is static and outlives a test, so each test starts from OPENED whatever the
      // previous one left.
      ItemContentProvider.setFilter (Item.Filter.OPENED, null);
      // Robolectric creates the manifest's provider on first use; a device creates it on the
      // main thread at start, as this call does.
      resolver ().getType (Item.CONTENT_URI);
   }

   @After
   public void stopService () {
      service.stop ();
   }

   /** Serves a channel of the given items. */
   protected void serve (String... items) throws IOException {
      serveRaw ("<channel>" + String.join ("", items) + "</channel>");
   }

   protected void serveRaw (String body) throws IOException {
      // This overwrites the whole file, so each call replaces the feed served before.
      Files.write (feed.toPath (), body.getBytes (StandardCharsets.UTF_8));
   }

   /** An item of tag and value pairs. */
   protected static String item (String... tagsAndValues) {
      StringBuilder b = new StringBuilder ("<item>");
      // Arguments come in pairs: item("uid", "1", "title", "A") gives
      // "<item><uid>1</uid><title>A</title></item>". An odd count throws on the last tag, and
      // values are not escaped.
      for (int i = 0; i < tagsAndValues.length; i += 2) {
         b.append ('<').append (tagsAndValues[i]).append ('>').append (tagsAndValues[i + 1])
          .append ("</").append (tagsAndValues[i]).append ('>');
      }
      return b.append ("</item>").toString ();
   }

   protected static ContentResolver resolver () {
      return RuntimeEnvironment.getApplication ().getContentResolver ();
   }

   /** Loads the feed as the app does on start and on refresh. */
   protected static void load () {
      // The cursor is closed at once, because only the load it triggers matters.
      resolver ().query (Item.CONTENT_URI_RELOAD, new String[] { "_id" }, null, null, null).close ();
   }

   /**
    * Runs the main looper in steps of 10 ms of its clock, while background loads go on, until the
    * condition holds.
    */
   protected static void settle (Callable<Boolean> condition) throws Exception {
      // The loop gives up after 500 rounds, up to 5 s of looper clock and at least 5 s of sleep,
      // then fails.
      for (int i = 0; i < 500; i++) {
         // idleFor advances the looper clock, so delayed messages run as well as those due now.
         shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (10));
         if (condition.call ()) {
            return;
         }
         // The sleep lets background load threads progress between rounds.
         Thread.sleep (10);
      }
      throw new AssertionError ("condition not reached");
   }
}
