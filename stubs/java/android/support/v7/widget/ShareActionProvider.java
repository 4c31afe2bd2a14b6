package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the appcompat ShareActionProvider, which no registry serves: the framework's
 * ShareActionProvider does the work.
 */
public class ShareActionProvider extends android.widget.ShareActionProvider {

   public ShareActionProvider (Context context) {
      super (context);
   }
}
