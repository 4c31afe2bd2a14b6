/*
 * Shows content-provider items as markers on a map inside a fragment, plus an optional search
 * circle taken from the fragment arguments. onActivityCreated sets up the map once and starts a
 * background loader that turns the item cursor into marker options. onLoadFinished clears the map
 * and posts the markers to the main thread one by one, recording which marker belongs to which
 * item. A content observer, registered only between onResume and onPause, restarts the loader when
 * items change. Search params live in the arguments Bundle, which is also handed to the search and
 * list fragments, and an info-window click is mapped back to its item and reported to the host
 * activity as an item URI.
 */
package net.melneren.android.besen.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import net.melneren.android.besen.R;
import net.melneren.android.besen.data.DBHelper;
import net.melneren.android.besen.data.ItemContentProvider.Item;
import net.melneren.android.besen.ui.SearchFragment.SearchParams;
import net.melneren.android.besen.utils.Locations;

/**
 * This fragment is made the target of the SearchFragment it opens and implements that fragment's
 * Callback; it also serves as loader callbacks for the marker list and as the map's info-window
 * click listener.
 */
public final class ItemMapFragment extends SupportMapFragment implements LoaderCallbacks<List<ExtendedMarkerOptions>>, OnInfoWindowClickListener,
        SearchFragment.Callback {

    public static final String TAG_MAP = "tag.map";

    public static final String EXTRA_START_SEARCH = "extra.start.search";

    private static final String TAG = "ItemMapFragment";

    /**
     * Single loader id used to init, restart and destroy the marker loader.
     */
    private static final int ITEMS_LOADER = 1;

    /**
     * Marker icons per item status, created on the first load and reused by later loads.
     */
    private BitmapDescriptor mBitmapOpened;

    private BitmapDescriptor mBitmapClosed;

    private BitmapDescriptor mBitmapUnknown;

    private LatLngBounds mBounds;

    /**
     * Host activity, cast in onAttach and cleared in onDetach; info-window clicks are ignored
     * while it is null.
     */
    private OnItemSelectedListener mListener;

    /**
     * A Handler made without a Looper binds to the thread that constructs the fragment, so
     * onChange runs on that thread.
     */
    private final ContentObserver mCursorObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            final LoaderManager lm = getLoaderManager();
            // Restarting drops the running load and starts a fresh one; forceLoad is needed
            // because the AsyncTaskLoader built in onCreateLoader does not start loading by
            // itself.
            lm.restartLoader(ITEMS_LOADER, null, ItemMapFragment.this).forceLoad();
        }
    };

    /**
     * Null until setUpMapIfNeeded obtains a map and again after onDestroyView;
     * onSearchParamsChanged and updateMap skip their work while it is null.
     */
    private GoogleMap mMap;

    /** Adds the markers of the last load one after another. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Circle and center pin of the current search, kept so the next drawSearchRadius can remove
     * them before drawing new ones.
     */
    private Circle mRadiusCircle;

    private Marker mRadiusMarker;

    // maps item ids to the ids of their map markers
    private final SparseArray<String> mIds = new SparseArray<>();

    /**
     * Stores the flag in a fresh arguments Bundle; the same Bundle later also carries the search
     * params.
     */
    public static ItemMapFragment newInstance(boolean startSearch) {
        final ItemMapFragment fragment = new ItemMapFragment();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_START_SEARCH, startSearch);
        fragment.setArguments(args);
        return fragment;
    }

    public ItemMapFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnItemSelectedListener, or this cast throws
        // ClassCastException.
        mListener = (OnItemSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the search and list actions.
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        if (args != null && args.getBoolean(EXTRA_START_SEARCH, false)) {
            // Removing the flag keeps a recreated fragment, which gets the same arguments back,
            // from opening the search a second time.
            args.remove(EXTRA_START_SEARCH);
            // Opens the search without a menu click by calling the int overload directly.
            onOptionsItemSelected(R.id.action_search);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_map, container, false);
        final ViewGroup mapContainer = (ViewGroup) view.findViewById(R.id.map_fragment_container);
        // The map view made by SupportMapFragment is placed inside the layout's container, so the
        // layout can show the search header around it.
        mapContainer.addView(super.onCreateView(inflater, container, bundle));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the loader destroyed, onActivityCreated takes the initLoader branch for the next
        // view.
        getLoaderManager().destroyLoader(ITEMS_LOADER);
        // The map goes with the view; a new view brings a new map, set up in onActivityCreated.
        mHandler.removeCallbacksAndMessages(null);
        mMap = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpMapIfNeeded();
        final LoaderManager lm = getLoaderManager();
        final Loader<List<ExtendedMarkerOptions>> loader = lm.getLoader(ITEMS_LOADER);
        // A loader that still exists and is not reset is restarted for a fresh result; otherwise
        // initLoader creates one. Either way forceLoad starts the background query.
        if (loader != null && !loader.isReset()) {
            lm.restartLoader(ITEMS_LOADER, null, this).forceLoad();
        } else {
            lm.initLoader(ITEMS_LOADER, null, this).forceLoad();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.item_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates to the int overload so onCreate can trigger the same actions without a
        // MenuItem.
        if (onOptionsItemSelected(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onOptionsItemSelected(int itemId) {
        switch (itemId) {
            case R.id.action_search:
                // Adds SearchFragment on top of this one with the same arguments Bundle and this
                // fragment as target, so results come back through onSearchParamsChanged; back
                // navigation removes it.
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                final SearchFragment fragment = new SearchFragment();
                fragment.setArguments(getArguments());
                fragment.setTargetFragment(this, 0);
                ft.add(R.id.container, fragment);
                ft.addToBackStack(null);
                ft.commit();
                return true;
            case R.id.action_as_list:
                final FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                // Swaps this map for the result list, handing over the same arguments so the list
                // sees the current search params; back navigation returns to the map.
                final Fragment listFragment = SearchResultListfragment.newInstance();
                listFragment.setArguments(getArguments());
                ft2.remove(this);
                ft2.add(R.id.container, listFragment, SearchResultListfragment.TAG_RESULT_LIST);
                ft2.addToBackStack(null);
                ft2.commit();
                return true;
        }
        return false;
    }

    @Override
    public void onSearchParamsChanged(SearchParams searchParams) {
        // Writes into the arguments Bundle, so getSearchParams and the fragments given this Bundle
        // see the new params, then refreshes the view.
        getArguments().putParcelable(SearchFragment.EXTRA_SEARCH_PARAMS, searchParams);
        onSearchParamsChanged(getView());
    }

    /**
     * Shows or hides the header for the current params and redraws the search circle; called from
     * the search callback and at the end of setUpMap.
     */
    private void onSearchParamsChanged(View content) {
        // nothing to update without a view or before the map has been set up
        if (content != null && mMap != null) {
            final View header = content.findViewById(R.id.header);
            final SearchParams p = getSearchParams();
            if (p == null) {
                header.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);

                final TextView placeView = (TextView) header.findViewById(R.id.place);
                placeView.setText(getString(R.string.geo_location_info_format, p.place));

                final TextView radiusView = (TextView) header.findViewById(R.id.radius);
                radiusView.setText(getString(R.string.geo_range_info_format, String.valueOf(p.radius)));
            }
            // For null params drawSearchRadius does nothing.
            drawSearchRadius(p);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Goes through the public callback, which stores the current params again and refreshes
        // header and circle for this view.
        onSearchParamsChanged(getSearchParams());
        final ContentResolver cr = getActivity().getContentResolver();
        // true also reports changes to URIs below the item URI, such as single items.
        cr.registerContentObserver(Item.CONTENT_URI, true, mCursorObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        final ContentResolver cr = getActivity().getContentResolver();
        // Paired with onResume, so item changes trigger no reloads while the fragment is paused.
        cr.unregisterContentObserver(mCursorObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sets up the map if it has not been set up yet and the map is available.
     * {@link #setUpMap(GoogleMap)} is then called once to apply the map settings.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            MapsInitializer.initialize(getActivity());
            // getMap may return null while the map is not ready; mMap then stays null and the next
            // onActivityCreated tries again.
            mMap = getMap();
            if (mMap != null) {
                setUpMap(mMap);
            }
        }
    }

    private void setUpMap(GoogleMap map) {
        // default location is Heilbronn
        LatLng center = new LatLng(49.14269, 9.21087);
        
        // Params from the arguments replace the default center.
        final SearchParams p = getSearchParams();
        if (p != null) {
            center = p.latLng;
        }
        
        map.setMyLocationEnabled(true);
        // Zoom 11 around the center; with params, the onSearchParamsChanged call below then
        // animates the camera to the search bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 11));
        map.setOnInfoWindowClickListener(this);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(false);
        settings.setMapToolbarEnabled(true);
        onSearchParamsChanged(getView());
    }

    @Override
    public Loader<List<ExtendedMarkerOptions>> onCreateLoader(int id, Bundle bundle) {
        return new AsyncTaskLoader<List<ExtendedMarkerOptions>>(getActivity()) {

            @Override
            public List<ExtendedMarkerOptions> loadInBackground() {
                final ContentResolver cr = getContext().getContentResolver();
                final String[] projection = new String[] {
                        "_id", "title", "oeffnungszeiten", "latitude", "longitude", "open", "subtitle" };
                final Uri uri = Item.CONTENT_URI;

                Cursor cursor = cr.query(uri, projection, null, null, null);
                // The cursor is closed in finally whether marker building returns or throws.
                try {
                    return createMarkersFromCursor(cursor);
                } finally {
                    cursor.close();
                }
            }
        };
    }

    /**
     * Rows whose coordinates can't be read are skipped.
     */
    private List<ExtendedMarkerOptions> createMarkersFromCursor(Cursor cursor) {
        // Icons are built once here on the loader thread and cached in the fields for later loads.
        if (mBitmapOpened == null || mBitmapClosed == null || mBitmapUnknown == null) {
            mBitmapOpened = BitmapDescriptorFactory.fromResource(R.drawable.pin_geoef);
            mBitmapClosed = BitmapDescriptorFactory.fromResource(R.drawable.pin_geschl);
            mBitmapUnknown = BitmapDescriptorFactory.fromResource(R.drawable.pin_unbek);
        }
        final int count = cursor.getCount();
        // Sized for all rows; skipped rows leave capacity unused.
        final List<ExtendedMarkerOptions> result = new ArrayList<>(count);
        final int idxLat = cursor.getColumnIndex("latitude");
        final int idxLon = cursor.getColumnIndex("longitude");
        final int idxTitle = cursor.getColumnIndex("title");
        final int idxSubtitle = cursor.getColumnIndex("oeffnungszeiten");
        final int idxId = cursor.getColumnIndex("_id");
        // Each row with readable coordinates yields one marker options entry paired with the row's
        // _id.
        while (cursor.moveToNext()) {
            final MarkerOptions options = new MarkerOptions();
            try {
                final float lat = cursor.getFloat(idxLat);
                final float lon = cursor.getFloat(idxLon);
                final LatLng pos = new LatLng(lat, lon);
                options.position(pos);
            } catch (Throwable e) {
                continue;
            }
            final String title = cursor.getString(idxTitle);
            options.title(title);
            String snippet = cursor.getString(idxSubtitle);
            // don't show snippet if it is equal to title
            if (snippet != null && snippet.equals(title)) {
                snippet = null;
            }
            options.snippet(snippet);

            // DBHelper.getStatus reads the status from the current row; anything other than OPENED
            // or CLOSED gets the unknown pin.
            switch (DBHelper.getStatus(cursor)) {
                case OPENED:
                    options.icon(mBitmapOpened);
                    break;
                case CLOSED:
                    options.icon(mBitmapClosed);
                    break;
                default:
                    options.icon(mBitmapUnknown);
                    break;
            }
            final int id = cursor.getInt(idxId);
            result.add(new ExtendedMarkerOptions(options, id));
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<List<ExtendedMarkerOptions>> loader, List<ExtendedMarkerOptions> markers) {
        updateMap(markers);
    }

    /**
     * Rebuilds all markers from a load result; the old item-to-marker mapping is dropped together
     * with the old markers.
     */
    private void updateMap(List<ExtendedMarkerOptions> markers) {
        // skip when the map isn't set up or the fragment is detached
        if (mMap != null && !isDetached()) {
            // clear also removes the search circle and pin, so they are drawn again just below.
            mMap.clear();
            mIds.clear();
            final SearchParams p = getSearchParams();
            if (p != null) {
                drawSearchRadius(p);
            }
            // markers still pending from an earlier load would come on top of the cleared map
            mHandler.removeCallbacksAndMessages(null);
            int x = 0;
            final long DELAY = 10;
            // markers are added one after another with a small delay each
            for (final ExtendedMarkerOptions mapMarker : markers) {
                final Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        final Marker marker = mMap.addMarker(mapMarker.options);
                        // Records item id to marker id for onInfoWindowClick; a duplicate item id
                        // keeps only its last marker.
                        mIds.put(mapMarker.id, marker.getId());
                    }
                };
                // Marker n is added after n*10 ms, e.g. the 100th after 990 ms. This spreads the
                // work over main-thread frames.
                mHandler.postDelayed(runnable, x++ * DELAY);
            }
        }
    }

    /**
     * Replaces the previous circle and pin with ones for p and moves the camera to the search
     * area; does nothing for null p. Callers check that mMap is set.
     */
    private void drawSearchRadius(final SearchParams p) {
        if (p != null) {
            if (mRadiusCircle != null) {
                mRadiusCircle.remove();
            }

            if (mRadiusMarker != null) {
                mRadiusMarker.remove();
            }

            final LatLngBounds bounds = Locations.getBounds(p.latLng, p.radius);
            try {
                // newLatLngBounds throws IllegalStateException if the map view has not been laid
                // out yet; the camera then stays where it is.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            } catch (IllegalStateException e) {
                // ignored
            }

            // draw circle

            final int fillColor = getResources().getColor(R.color.map_search_circle);
            // radius is multiplied by 1000 because the circle takes metres, so a radius of 5 draws
            // a 5000 m circle.
            mRadiusCircle = mMap.addCircle(new CircleOptions().center(p.latLng).radius(p.radius * 1000).fillColor(fillColor)
                    .strokeColor(Color.GRAY).strokeWidth(2));

            // draw Pin
            final MarkerOptions centerPin = new MarkerOptions();
            centerPin.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_ortung));
            // Anchored at its center so the pin sits on the search point.
            centerPin.anchor(0.5f, 0.5f);
            centerPin.position(p.latLng);
            centerPin.title(p.place);
            // Shows the raw coordinates, e.g. "49.1, 9.2".
            centerPin.snippet(String.format("%s, %s", p.latLng.latitude, p.latLng.longitude));
            mRadiusMarker = mMap.addMarker(centerPin);
        }
    }

    private SearchParams getSearchParams() {
        // Null when there are no arguments or no params under the search key.
        return (getArguments() == null) ? null : getArguments().getParcelable(SearchFragment.EXTRA_SEARCH_PARAMS);
    }

    /**
     * Nothing to release: the markers live on the map, not in the loader.
     */
    @Override
    public void onLoaderReset(Loader<List<ExtendedMarkerOptions>> loader) {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Searches the values backwards for this marker id; markers missing from mIds, such as the
        // search center pin, find nothing and the click is ignored.
        final String markerId = marker.getId();
        int idx = -1;
        for (int index = mIds.size() - 1; index >= 0; index--) {
            if (markerId.equals(mIds.valueAt(index))) {
                idx = index;
                break;
            }
        }
        if (idx >= 0) {
            final int itemId = mIds.keyAt(idx);
            if (mListener != null) {
                // E.g. item id 42 gives the item content URI with "/42" appended.
                final Uri uri = Uri.withAppendedPath(Item.CONTENT_URI, String.valueOf(itemId));
                mListener.onItemSelected(uri);
            }
        }
    }

    /**
     * Moves or animates the camera, ignoring an IllegalStateException thrown by the map
     */
    @SuppressWarnings("unused")
    private void moveCamera(CameraUpdate cameraUpdate, boolean animated) {
        try {
            // Without a map the camera update is dropped.
            if (mMap != null) {
                if (animated) {
                    mMap.animateCamera(cameraUpdate);
                } else {
                    mMap.moveCamera(cameraUpdate);
                }
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}
