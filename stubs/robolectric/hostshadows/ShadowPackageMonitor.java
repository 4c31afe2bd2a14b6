package hostshadows;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's package monitor, whose package manager call Robolectric's host lacks:
 * the framework's share provider registers one for its history, and here it watches nothing.
 */
@Implements (className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

   @Implementation
   protected void register (Context context, Looper looper, boolean externalStorage) {
   }
}
