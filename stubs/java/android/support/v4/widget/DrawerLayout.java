package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout, which the served release (r7) lacks: a frame
 * whose children with a layout_gravity are drawers, closed (gone) after inflation and opened over
 * the content.
 */
public class DrawerLayout extends FrameLayout {

   public DrawerLayout (Context context, AttributeSet attrs) {
      super (context, attrs);
   }

   @Override
   protected void onFinishInflate () {
      super.onFinishInflate ();
      for (int i = 0; i < getChildCount (); i++) {
         View child = getChildAt (i);
         if (((LayoutParams) child.getLayoutParams ()).gravity != LayoutParams.UNSPECIFIED_GRAVITY) {
            closeDrawer (child);
         }
      }
   }

   /**
    * Any view is accepted, whereas the support library throws for views that are not drawers.
    */
   public void openDrawer (View drawerView) {
      drawerView.setVisibility (VISIBLE);
      drawerView.bringToFront ();
   }

   public void closeDrawer (View drawerView) {
      drawerView.setVisibility (GONE);
   }

   public boolean isDrawerOpen (View drawerView) {
      return drawerView.getVisibility () == VISIBLE;
   }
}
