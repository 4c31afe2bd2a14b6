package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's SwipeRefreshLayout, which the served release (r7) lacks: a
 * downward pull over its content while enabled, released past the trigger distance, starts a
 * refresh; it keeps the refreshing state but draws no indicator.
 */
public class SwipeRefreshLayout extends FrameLayout {

   public interface OnRefreshListener {
      void onRefresh ();
   }

   private final int mTouchSlop;
   private final float mTriggerDistance;
   private OnRefreshListener mListener;
   private boolean mRefreshing;
   private float mDownY;

   public SwipeRefreshLayout (Context context, AttributeSet attrs) {
      super (context, attrs);
      mTouchSlop = ViewConfiguration.get (context).getScaledTouchSlop ();
      mTriggerDistance = 64 * getResources ().getDisplayMetrics ().density;
   }

   public void setOnRefreshListener (OnRefreshListener listener) {
      mListener = listener;
   }

   public void setRefreshing (boolean refreshing) {
      mRefreshing = refreshing;
   }

   public boolean isRefreshing () {
      return mRefreshing;
   }

   @Override
   public boolean onInterceptTouchEvent (MotionEvent ev) {
      if (ev.getActionMasked () == MotionEvent.ACTION_DOWN) {
         mDownY = ev.getY ();
      }
      // The support library also declines to intercept while the content can scroll up. This stub
      // checks only enabled and refreshing.
      return ev.getActionMasked () == MotionEvent.ACTION_MOVE && isEnabled () && !mRefreshing
             && ev.getY () - mDownY > mTouchSlop;
   }

   @Override
   public boolean onTouchEvent (MotionEvent ev) {
      if (ev.getActionMasked () == MotionEvent.ACTION_UP && isEnabled () && !mRefreshing
          && ev.getY () - mDownY > mTriggerDistance) {
         setRefreshing (true);
         if (mListener != null) {
            mListener.onRefresh ();
         }
      }
      return true;
   }
}
