package net.melneren.android.besen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import feedservice.FeedService;
import net.melneren.android.besen.data.ItemContentProvider;
import net.melneren.android.besen.ui.BaseActivity;

/**
 * The start: runs the app under Robolectric, its host here, on the feed file that -Dfeed names
 * (the sample feed by default), served by the feed service stand-in, and prints what the list
 * screen shows once the first load has finished.
 */
@RunWith (RobolectricTestRunner.class)
public class Start {

   @Test
   public void start () throws Exception {
      // Relative paths resolve against the working directory.
      File feed = new File (System.getProperty ("feed", "stubs/feed/besenXML.xml"));
      FeedService service = new FeedService (feed, new File ("stubs/feed/files"));
      // This must come before the activity starts its first load.
      service.useAsProxy ();
      try {
         // Robolectric creates the manifest's provider on first use; a device creates it on the
         // main thread at start, as this call does.
         RuntimeEnvironment.getApplication ().getContentResolver ().getType (ItemContentProvider.Item.CONTENT_URI);
         BaseActivity activity = Robolectric.setupActivity (BaseActivity.class);
         // The first load has finished when it succeeded or told of its failure.
         for (int i = 0; i < 1000 && (ItemContentProvider.isLoading ()
               || ItemContentProvider.isLastUpdateOlderThan (TimeUnit.HOURS, 3) && ShadowToast.getLatestToast () == null); i++) {
            // The wait is capped at 1000 rounds, at least 10 s of sleep; after that the run prints
            // whatever is shown.
            idle ();
         }
         // The extra rounds let the list screen pick up the rows after the provider has finished
         // loading.
         for (int i = 0; i < 50; i++) {
            idle ();
         }
         print (activity);
      } finally {
         // Stopping in finally keeps a failed run from leaving the service running.
         service.stop ();
      }
   }

   private static void idle () throws InterruptedException {
      // This runs what is due on the main looper, then sleeps so background threads can progress.
      shadowOf (Looper.getMainLooper ()).idle ();
      Thread.sleep (10);
   }

   private static void print (BaseActivity activity) {
      System.out.println ("== " + activity.getActionBar ().getTitle () + " ==");
      if (ShadowToast.getLatestToast () != null) {
         System.out.println ("(message: " + ShadowToast.getTextOfLatestToast () + ")");
      }
      RadioGroup tabs = (RadioGroup) activity.findViewById (R.id.tabbar);
      // This expects one tab to be checked; with none checked, the id is -1 and no view is found.
      System.out.println ("tab: " + ((RadioButton) activity.findViewById (tabs.getCheckedRadioButtonId ())).getText ());
      ListView list = (ListView) activity.findViewById (R.id.list);
      ListAdapter adapter = list.getAdapter ();
      // With no rows, the empty view's text is printed instead.
      if (adapter.getCount () == 0) {
         System.out.println (((TextView) activity.findViewById (android.R.id.empty)).getText ());
      }
      for (int i = 0; i < adapter.getCount (); i++) {
         // Rows are built from the adapter rather than read from laid-out children, so rows off
         // screen print too.
         View row = adapter.getView (i, null, list);
         StringBuilder line = new StringBuilder (text (row, R.id.title));
         // The subtitle is printed only when the row shows it.
         if (row.findViewById (R.id.subtitle).getVisibility () == View.VISIBLE) {
            line.append (" | ").append (text (row, R.id.subtitle));
         }
         System.out.println (line.append (" | ").append (text (row, R.id.address)));
      }
   }

   private static CharSequence text (View row, int id) {
      return ((TextView) row.findViewById (id)).getText ();
   }
}
