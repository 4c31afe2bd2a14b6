/*
 * Callback the map's host activity implements to receive a tapped item's URI.
 */
package net.melneren.android.besen.ui;

import android.net.Uri;

public interface OnItemSelectedListener {
    void onItemSelected(Uri uri);
}
