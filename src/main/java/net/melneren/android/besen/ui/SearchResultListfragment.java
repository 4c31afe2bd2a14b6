/*
 * Lists the items of ItemContentProvider, each row showing a status panel, favorite and medal
 * marks, a photo and, once a search is set, the distance to the search point. A CursorLoader
 * fetches every item; when the arguments hold SearchParams, onLoadFinished passes the cursor
 * through DistanceSortedCursor before the adapter gets it. The search action opens SearchFragment
 * on top with this fragment as its target. onSearchParamsChanged then stores the new params in the
 * arguments, restarts the loader and refreshes the header. Row clicks go to the host activity,
 * which must implement OnItemSelectedListener.
 */
package net.melneren.android.besen.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.melneren.android.besen.R;
import net.melneren.android.besen.data.DBHelper;
import net.melneren.android.besen.data.ItemContentProvider;

public class SearchResultListfragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchFragment.Callback {
    /**
     * Tag used to identify the fragment.
     */
    public static final String TAG_RESULT_LIST = "tag.result.list";

    /* Id of the cursor loader for the item list */
    final int ITEMS_LOADER = 1;
    /**
     * Set in onAttach and cleared in onDetach; it is null-checked before each click is passed on.
     */
    private OnItemSelectedListener mListener;

    public SearchResultListfragment() {
        super();
    }

    /**
     * Starts with an empty arguments Bundle, so onSearchParamsChanged can always put params into
     * getArguments().
     */
    public static SearchResultListfragment newInstance() {
        SearchResultListfragment fragment = new SearchResultListfragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with this id if there is one; onCreateLoader does
        // not read the Bundle passed here.
        loaderManager.initLoader(ITEMS_LOADER, getArguments(), this);
        String[] from = new String[]{"title",
                "oeffnungszeiten",
                "detailimg"};
        // Starts with no cursor, and one is swapped in when a load finishes. The title and
        // opening-hours columns fill the two text views; bindView fills the rest of the row.
        CursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.search_listitem, null, from,
                new int[]{R.id.title, R.id.subtitle}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // DBHelper derives the status from the row; any value other than OPENED or CLOSED
                // gets the unknown icon, text and color.
                ItemContentProvider.Item.Filter state = DBHelper.getStatus(cursor);

                int stateImg, stateStr, stateColor;
                switch (state) {
                case OPENED:
                    stateImg = R.drawable.icon_geoef_list;
                    stateStr = R.string.state_open;
                    stateColor = R.color.stateOpened;
                    break;
                case CLOSED:
                    stateImg = R.drawable.icon_geschl_list;
                    stateStr = R.string.state_closed;
                    stateColor = R.color.stateClosed;
                    break;
                default:
                    stateImg = R.drawable.icon_unknown_list;
                    stateStr = R.string.state_unknown;
                    stateColor = R.color.stateUnknown;
                    break;
                }
                View rightPanelView = view.findViewById(R.id.right_panel);
                int bgColor = getResources().getColor(stateColor);
                rightPanelView.setBackgroundColor(bgColor);
                TextView stateView = (TextView) rightPanelView.findViewById(R.id.state);
                stateView.setText(stateStr);
                stateView.setCompoundDrawablesWithIntrinsicBounds(stateImg, 0, 0, 0);

                // fav indicator
                boolean fav = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
                // Any non-zero favorite value counts as a favorite; a drawable id of 0 removes the
                // icon.
                int favImg = fav ? R.drawable.icon_fav_a_liste_bes : 0;
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, favImg, 0);

                // distance label
                TextView distanceView = (TextView) view.findViewById(R.id.distance);
                // Read on each bind, so rows follow the latest params that onSearchParamsChanged
                // stored.
                SearchFragment.SearchParams p = getSearchParams();
                view.findViewById(R.id.distance).setVisibility(p == null ? View.INVISIBLE : View.VISIBLE);
                view.findViewById(R.id.distance_label).setVisibility(p == null ? View.INVISIBLE : View.VISIBLE);
                // Cleared first, because row views are recycled and could still show another row's
                // distance.
                distanceView.setText(null);
                if (p != null) {
                    Location searchLocation = new Location("");
                    searchLocation.setLatitude(p.latLng.latitude);
                    searchLocation.setLongitude(p.latLng.longitude);

                    Location loc = new Location("");
                    loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    float distInMeters = loc.distanceTo(searchLocation);
                    // distanceTo returns meters, so 2345 m shows as 2.3 km. String.format uses the
                    // default locale, so the decimal separator may be a comma.
                    distanceView.setText(String.format("%1$.1f km", distInMeters / 1000.0f));
                }

                // medal check
                View medalView = rightPanelView.findViewById(R.id.medal);
                // Unlike the favorite mark, only the exact value 1 shows the medal.
                boolean hasMedal = cursor.getInt(cursor.getColumnIndex("medal")) == 1;
                medalView.setVisibility(hasMedal ? View.VISIBLE : View.INVISIBLE);

                // photo
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                // Rows without a details image URI get the placeholder directly; otherwise Picasso
                // shows the placeholder until the image loads.
                Uri imageUri = ItemContentProvider.Items.getDetailsImageUri(cursor);
                if (imageUri != null) {
                    Picasso picasso = Picasso.with(getActivity());
                    picasso.load(imageUri).placeholder(R.drawable.details_ph).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.details_ph);
                }
            }
        };
        setListAdapter(adapter);
    }

    private SearchFragment.SearchParams getSearchParams() {
        Bundle extras = getArguments();
        // Null when there are no arguments or no search has been stored yet; the list then shows
        // no distances and no header.
        return extras == null ? null : extras.getParcelable(SearchFragment.EXTRA_SEARCH_PARAMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ListView) view.findViewById(android.R.id.list)).setDrawSelectorOnTop(true);
        view.setBackgroundColor(Color.WHITE);
        // The header is added to the ListFragment's root view and given a fixed id, so
        // updateSearchParamsView can find it later.
        View header = inflater.inflate(R.layout.search_result_header, container, false);
        header.setId(R.id.header);
        ((ViewGroup) view).addView(header);
        // Shows or hides the header for params already in the arguments, for example when the view
        // is recreated.
        updateSearchParamsView(view, getSearchParams());
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (null != mListener) {
            // The row id from the cursor is appended to the item URI; for example, id 42 gives
            // CONTENT_URI/42.
            mListener.onItemSelected(Uri.withAppendedPath(ItemContentProvider.Item.CONTENT_URI, String.valueOf(id)));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails with a ClassCastException naming the activity if the host does not
            // implement OnItemSelectedListener.
            mListener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.item_searchresult, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
        case R.id.action_search:
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The search page gets this fragment's arguments, so it opens pre-filled with the
            // current search, and gets this fragment as its target, so it can call
            // onSearchParamsChanged.
            SearchFragment fragment = new SearchFragment();
            // pass possible arguments on to new fragment
            fragment.setArguments(getArguments());
            // set callback
            fragment.setTargetFragment(this, 0);
            // add search fragment on top
            ft.add(R.id.container, fragment);
            // The back stack entry lets SearchFragment close itself with onBackPressed.
            ft.addToBackStack(null);
            ft.commit();
            break;
        case R.id.action_as_map:
            // return to the previous back stack entry
            getFragmentManager().popBackStack();
            break;
        default:
            processed = super.onOptionsItemSelected(item);
            break;
        }
        return processed;
    }

    @Override
    public void onSearchParamsChanged(SearchFragment.SearchParams params) {
        // Stores the params where getSearchParams reads them, so the cursor wrapping, the row
        // distances and the header all use the new search.
        getArguments().putParcelable(SearchFragment.EXTRA_SEARCH_PARAMS, params);
        // restartLoader discards the old loader and builds a new one through onCreateLoader;
        // forceLoad starts the query at once, and its cursor then passes through onLoadFinished.
        Loader<Cursor> loader = getLoaderManager().restartLoader(ITEMS_LOADER, null, this);
        loader.forceLoad();
        // getView may be null if the view doesn't exist yet; updateSearchParamsView then does
        // nothing.
        updateSearchParamsView(getView(), params);
    }

    private void updateSearchParamsView(View content, SearchFragment.SearchParams params) {
        if (content == null) return;
        View header = content.findViewById(R.id.header);
        // GONE rather than INVISIBLE, so the header takes no room when there is no search.
        header.setVisibility(params == null ? View.GONE : View.VISIBLE);
        if (params != null) {
            TextView placeView = (TextView) header.findViewById(R.id.place);
            placeView.setText(getString(R.string.geo_location_info_format, params.place));
            TextView radiusView = (TextView) header.findViewById(R.id.radius);
            // Radius in km as stored in SearchParams, for example 5.
            radiusView.setText(getString(R.string.geo_range_info_format, String.valueOf(params.radius)));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries all items and all columns, with no selection or sort order; any change for a
        // search is applied in onLoadFinished.
        return new CursorLoader(getActivity(), ItemContentProvider.Item.CONTENT_URI,
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        SearchFragment.SearchParams p = getSearchParams();
        if (p != null) {
            // Hands the cursor to DistanceSortedCursor along with the search point and the names
            // of the latitude and longitude columns; without a search the raw cursor goes to the
            // adapter.
            data = new DistanceSortedCursor(data, p.latLng, "latitude",
                    "longitude");
        }
        ((CursorAdapter) getListAdapter()).swapCursor(data);
    }

    /**
     * Drops the adapter's reference to the cursor that the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }
}
