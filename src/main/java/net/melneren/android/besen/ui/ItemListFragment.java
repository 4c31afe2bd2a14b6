/*
 * Lists items from the content provider, with filter tabs, a search field, pull-to-refresh and
 * round thumbnails. A CursorLoader queries the auto-filter URI with a selection built from the
 * creation arguments plus the current search text, and every text change restarts that loader. A
 * tab press only passes its filter to ItemContentProvider.setFilter and does not restart the
 * loader here. Pull-to-refresh runs a background query with a load parameter, and the refresh
 * indicator is reset from ItemContentProvider.isLoading whenever results arrive. Tapping a row
 * builds an item URI from the row id and passes it to the host activity, which must implement
 * OnItemSelectedListener.
 */
package net.melneren.android.besen.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.melneren.android.besen.R;
import net.melneren.android.besen.data.DBHelper;
import net.melneren.android.besen.data.ItemContentProvider;
import net.melneren.android.besen.utils.CircleTransform;
import net.melneren.android.besen.utils.SelectionBuilder;

public final class ItemListFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument keys for the base selection and its arguments, reread on every loader creation so
     * restarts keep them.
     */
    private static final String EXTRA_SELECTION = "extra.selection";
    private static final String EXTRA_SELECTION_ARGS = "extra.selection.args";

    public static final String TAG_ITEMS = "tag.items";
    public static final String TAG_FAVORITES = "tag.favorites";

    /**
     * Loader id, used by both initLoader and the restart on search changes.
     */
    private final int ITEMS_LOADER = 1;

    /**
     * Stores a null selection and null arguments.
     */
    public static ItemListFragment newInstance() {
        return newInstance(null, null);
    }

    /**
     * Stored in the arguments rather than in fields, so the selection survives fragment recreation
     * and each restarted loader sees it.
     */
    public static ItemListFragment newInstance(String selection, String[] selectionArgs) {
        final ItemListFragment f = new ItemListFragment();
        final Bundle b = new Bundle();
        b.putString(EXTRA_SELECTION, selection);
        b.putStringArray(EXTRA_SELECTION_ARGS, selectionArgs);
        f.setArguments(b);
        return f;
    }

    private View mContent;
    private OnItemSelectedListener mListener;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RadioGroup mTabs;
    private EditText mSearchInput;
    private ImageButton mClearInputButton;
    private SimpleCursorAdapter mListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);

        // Kept so onLoadFinished can find the empty view.
        mContent = view;
        mListView = (ListView) view.findViewById(R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_container);
        // Starts in step with the provider's loading flag, so a load still running when the view
        // is recreated keeps the indicator visible.
        mSwipeRefreshLayout.setRefreshing(ItemContentProvider.isLoading());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task is made for each refresh, because an AsyncTask instance can run only
                // once.
                new RefreshDataTask().execute();
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only while row 0 is at least partly visible, so
                // scrolling back up inside the list is not taken as a refresh.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0);
            }
        });
        mTabs = (RadioGroup) view.findViewById(R.id.tabbar);
        int active;
        // Checks the tab matching the provider's current filter, and any filter other than the
        // three tabs throws.
        switch (ItemContentProvider.getFilter()) {
            case ALL:
                active = R.id.tabbar_all;
                break;
            case OPENED:
                active = R.id.tabbar_opened;
                break;
            case CLOSED:
                active = R.id.tabbar_closed;
                break;
            default:
                throw new IllegalStateException("invalid filter state!");
        }
        ((RadioButton) view.findViewById(active)).setChecked(true);
        // One listener serves all tabs and dispatches on the view id, and ids that match no case
        // do nothing.
        final View.OnClickListener onTabPressedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tabbar_all:
                        ItemContentProvider.setFilter(ItemContentProvider.Item.Filter.ALL, getActivity());
                        break;
                    case R.id.tabbar_opened:
                        ItemContentProvider.setFilter(ItemContentProvider.Item.Filter.OPENED, getActivity());
                        break;
                    case R.id.tabbar_closed:
                        ItemContentProvider.setFilter(ItemContentProvider.Item.Filter.CLOSED, getActivity());
                        break;
                }
            }
        };
        // Attaches the listener to each child of the tab group.
        for (int i = 0; i < mTabs.getChildCount(); ++i) {
            mTabs.getChildAt(i).setOnClickListener(onTabPressedListener);
        }

        mSearchInput = (EditText) view.findViewById(R.id.search_input);
        // The same watcher instance is removed in onDestroyView, pairing each add done when a view
        // is created.
        mSearchInput.addTextChangedListener(mSearchInputWatcher);
        // hide the keyboard when the input loses focus or is no longer shown
        mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus || !v.isShown()) {
                    final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Its visibility is managed by the search watcher, shown only while there is input.
        mClearInputButton = (ImageButton) view.findViewById(R.id.clear_input);
        mClearInputButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // clear input
                mSearchInput.setText(null);
            }
        });

        // hook up list
        final String[] from = { "title", "oeffnungszeiten" };
        // SimpleCursorAdapter binds only title and subtitle, and getView sets the other row parts
        // by hand.
        final int[] to = { R.id.title, R.id.subtitle };

        // One Picasso instance is shared by all rows.
        final Picasso picasso = Picasso.with(getActivity());

        // The adapter starts without a cursor until the first load is swapped in, and the flag
        // makes it observe content changes on the cursor.
        mListAdapter = new SimpleCursorAdapter(getActivity(), R.layout.besen_listitem, null, from, to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public View getView(int position, View convertedView, ViewGroup parent) {
                // The base getView binds title and subtitle and moves the cursor to this position,
                // so the getCursor reads below refer to this row.
                final View view = super.getView(position, convertedView, parent);
                final Cursor cursor = getCursor();

                // Thumbnail
                final ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
                // The row state picks both the placeholder image and the border color of the round
                // thumbnail.
                final ItemContentProvider.Item.Filter state = DBHelper.getStatus(cursor);
                int imgPlaceholder, borderColor;
                switch (state) {
                    case CLOSED:
                        imgPlaceholder = R.drawable.results_list_closed_placeholder;
                        borderColor = R.color.stateClosed;
                        break;
                    case OPENED:
                        imgPlaceholder = R.drawable.results_list_open_placeholder;
                        borderColor = R.color.stateOpened;
                        break;
                    default:
                        imgPlaceholder = R.drawable.results_list_unknown_placeholder;
                        borderColor = R.color.stateUnknown;
                        break;
                }
                // The placeholder is set and any pending request is cancelled first, so a recycled
                // view does not later receive an image meant for an earlier row.
                thumbnailView.setImageResource(imgPlaceholder);
                picasso.cancelRequest(thumbnailView);
                final Uri previewImageUri = ItemContentProvider.Items.getPreviewImageUri(cursor);
                if (previewImageUri != null) {
                    // load image into view
                    final int strokeWidth = (int) getResources().getDimension(R.dimen.thumbnail_stroke_width);
                    final int strokeColor = getResources().getColor(borderColor);
                    // Resized to the square thumbnail size, center-cropped and drawn as a circle
                    // with a border in the state color.
                    picasso.load(previewImageUri)
                            .resizeDimen(R.dimen.thumbnail_size, R.dimen.thumbnail_size)
                            .centerCrop()
                            .transform(new CircleTransform(strokeWidth, strokeColor))
                            .placeholder(imgPlaceholder)
                            .into(thumbnailView);
                }

                // Any nonzero value counts as favorite here.
                final boolean isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
                final int drawableRight = isFavorite ? R.drawable.icon_fav_a_liste_bes : 0;
                final TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);

                // Optional: subtitle
                final String subtitle = cursor.getString(cursor.getColumnIndex("oeffnungszeiten"));
                final View subtitleView = view.findViewById(R.id.subtitle);
                // Hides the subtitle line when there are no opening hours, and the base adapter
                // has already set its text.
                subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

                // address
                final TextView addressView = (TextView) view.findViewById(R.id.address);
                final String postcode = cursor.getString(cursor.getColumnIndex("plz"));
                final String place = cursor.getString(cursor.getColumnIndex("ort"));
                // For example "70173" and "Stuttgart" give "70173 Stuttgart", and a missing place
                // leaves only the postcode.
                addressView.setText(postcode);
                if (!TextUtils.isEmpty(place)) {
                    addressView.append(" ");
                    addressView.append(place);
                }

                return view;
            }
        };
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);

        // Null arguments are fine here, because onCreateLoader reads getArguments and the search
        // field instead.
        getLoaderManager().initLoader(ITEMS_LOADER, null, this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSearchInput.removeTextChangedListener(mSearchInputWatcher);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, and otherwise attaching fails with a
            // message naming the activity.
            mListener = (OnItemSelectedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so row taps after detaching are ignored by the null check in onItemClick.
        mListener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        Uri uri = ItemContentProvider.Item.CONTENT_URI_AUTO_FILTER;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;

        // build selection
        final SelectionBuilder builder = new SelectionBuilder();
        { // scope local selection
            final Bundle args = getArguments();
            // The base selection from the creation arguments is added first, before any search
            // clause.
            builder.where(args.getString(EXTRA_SELECTION), args.getStringArray(EXTRA_SELECTION_ARGS));
        }

        final CharSequence searchInput = mSearchInput.getText();
        if (!TextUtils.isEmpty(searchInput)) {
            // The title may contain the input anywhere, while postcode and place must start with
            // it, so input "70" gives the arguments "%70%", "70%" and "70%".
            builder.where("(title like ? OR plz like ? OR ort like ?)", "%" + searchInput + "%", searchInput + "%",
                    searchInput + "%");
        }

        // The builder's combined clause and argument array are handed to the loader unchanged.
        selection = builder.getSelection();
        selectionArgs = builder.getSelectionArgs();

        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Resyncs the indicator with the provider's loading flag on each delivery.
        mSwipeRefreshLayout.setRefreshing(ItemContentProvider.isLoading());
        // swapCursor does not close the old cursor, which the loader owns and manages.
        mListAdapter.swapCursor(cursor);
        if (mContent != null && cursor != null) {
            final int count = cursor.getCount();
            // The empty view is shown only when the query returned zero rows.
            final int visibility = count == 0 ? View.VISIBLE : View.GONE;
            mContent.findViewById(android.R.id.empty).setVisibility(visibility);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        mListAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Cursor cursor = mListAdapter.getCursor();
        // The id passed in is the row _id from the adapter, and the position check makes sure the
        // cursor still has that row.
        if (cursor != null && cursor.moveToPosition(position)) {
            if (mListener != null) {
                mListener.onItemSelected(Uri.withAppendedPath(ItemContentProvider.Item.CONTENT_URI, String.valueOf(id)));
            }
        }
    }

    /**
     * Created as a field so the same instance is added in onCreateView and removed in
     * onDestroyView.
     */
    private final TextWatcher mSearchInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final boolean hasInput = !TextUtils.isEmpty(s);
            mClearInputButton.setVisibility(hasInput ? View.VISIBLE : View.INVISIBLE);

            // update the list since search input changed.
            getLoaderManager().restartLoader(ITEMS_LOADER, null, ItemListFragment.this);
        }
    };

    /**
     * Runs the full load request off the main thread while the swipe indicator is shown.
     */
    private final class RefreshDataTask extends AsyncTask<Void, Void, String[]> {
        // Taken on the main thread while the fragment is attached; the worker may run after it
        // has detached.
        private final ContentResolver mResolver = getActivity().getContentResolver();

        @Override
        protected void onPreExecute() {
            // show refresh indicator while reloading
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // The item content URI with the load parameter set to LOAD_ALL.
            final Uri.Builder uri = ItemContentProvider.Item.CONTENT_URI.buildUpon();
            uri.appendQueryParameter(ItemContentProvider.Item.PARAM_LOAD, ItemContentProvider.Item.LOAD_ALL);

            // The cursor is closed unread, so the call is made only for what the provider does on
            // a load request, and projecting only _ID keeps the result small.
            mResolver.query(uri.build(), new String[]{ BaseColumns._ID }, null, null, null).close();
            // There is no result to return, and onPostExecute ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Hides the indicator once the request returns.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
