/*
 * Lets the user pick a search place and a radius, turns the typed place into coordinates with the
 * platform Geocoder, and returns the result as SearchParams to the target fragment, which must
 * implement Callback. onCreate puts a custom done/cancel view into the action bar, and onDestroy
 * restores the usual bar. onCreateView pre-fills the input and the seek bar from any SearchParams
 * in the arguments. A GoogleApiClient, connected from onAttach to onDetach, supplies the last
 * known location, which the my-position button reverse geocodes into a town name. Both lookups run
 * in AsyncTasks and update the views back on the main thread.
 */
package net.melneren.android.besen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import net.melneren.android.besen.R;

/**
 * Subpage for User Search
 */
public final class SearchFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Bundle key under which SearchParams are read from the arguments; SearchResultListfragment
     * stores and reads the current search under the same key.
     */
    public static final String EXTRA_SEARCH_PARAMS = "extra.search.params";

    /**
     * Radius in km used for a first search, when the arguments hold no SearchParams.
     */
    private static final int DEF_SEARCH_KM = 5;
    private static final int MAX_SEARCH_KM = 25;
    /**
     * Smallest radius in km, added to the zero-based seek bar progress whenever a radius is read
     * from the bar.
     */
    private static final int MIN_SEARCH_KM = 1;

    /**
     * The done button of the custom action bar view, created in onCreate. onCreate runs before
     * onCreateView, so the text watcher and the initial visibility step can use it. It is visible
     * only while the input holds text.
     */
    private View mBtnSearch;
    private EditText mSearchInput;
    /**
     * Built and connected in onAttach and disconnected in onDetach; the my-position button checks
     * it for a connection before asking for the last location.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Radius selector; its progress plus MIN_SEARCH_KM is the radius in km that is read when a
     * search is confirmed.
     */
    private SeekBar mSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs, which empties the menu while this page is
        // shown.
        setHasOptionsMenu(true);

        // get possible arguments
        Bundle extras = getArguments();
        // Params of an earlier search, or null on a first search or when there are no arguments;
        // they pre-fill the place input and the radius.
        SearchParams params = extras == null ? null : extras.getParcelable(EXTRA_SEARCH_PARAMS);

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        final View btnClear = view.findViewById(R.id.clear_input);
        View btnMyPos = view.findViewById(R.id.btn_my_position);
        btnMyPos.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        mSearchInput = (EditText) view.findViewById(R.id.search_input);
        // With no earlier search the input starts empty.
        mSearchInput.setText(params != null ?
                params.place :
                null);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear and done buttons both follow the text: an empty input hides them, and
                // an invisible view receives no clicks, so an empty place name can't be confirmed.
                boolean hideClearBtn = TextUtils.isEmpty(s);
                btnClear.setVisibility(hideClearBtn ? View.INVISIBLE : View.VISIBLE);
                mBtnSearch.setVisibility(hideClearBtn ? View.INVISIBLE : View.VISIBLE);
                // Any earlier lookup error goes away as soon as the text changes.
                mSearchInput.setError(null);
            }
        });
        mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard when the input loses focus or is no longer on screen.
                if (!hasFocus || !v.isShown()) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // setText ran before the text watcher was added and so did not trigger it; the initial
        // button state for the pre-filled text is therefore set here by hand.
        boolean hideClearBtn = TextUtils.isEmpty(mSearchInput.getText());
        btnClear.setVisibility(hideClearBtn ? View.INVISIBLE : View.VISIBLE);
        mBtnSearch.setVisibility(!hideClearBtn ? View.VISIBLE : View.INVISIBLE);

        // initialize seek bar and connected label indicator
        final TextView seekBarLabel = (TextView) view.findViewById(R.id.seekbar_label);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar_radius);
        // The bar's progress is zero-based, so the stored radius in km is shifted down by
        // MIN_SEARCH_KM; a radius of 5 km becomes progress 4. MAX_SEARCH_KM is not applied here,
        // so the bar's own max decides the upper limit.
        mSeekBar.setProgress((params == null ? DEF_SEARCH_KM : params.radius) - MIN_SEARCH_KM);
        SeekBar.OnSeekBarChangeListener listener;
        // The listener is kept in a local so it can be called once by hand below.
        mSeekBar.setOnSeekBarChangeListener(listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the radius in km, not the raw progress; for example, progress 4
                // shows 5.
                String km = String.valueOf(seekBar.getProgress() + MIN_SEARCH_KM);
                seekBarLabel.setText(getString(R.string.geo_range_info_format, km));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // setProgress ran before the listener was attached, so the label is filled here by calling
        // the listener directly with the current progress.
        listener.onProgressChanged(mSeekBar, mSeekBar.getProgress(), false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is an ActionBarActivity with a support action bar; the cast fails for
        // any other activity.
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(actionBar.getThemedContext());
        // Inflated from the action bar's themed context with no parent, because the action bar
        // takes the view through setCustomView below.
        @SuppressLint("InflateParams") View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
        (mBtnSearch = customActionBarView.findViewById(R.id.actionbar_done)).setOnClickListener(this);
        // Done and cancel both go to onClick, which tells them apart by view id.
        customActionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(this);

        // Show the custom action bar view and hide the normal Home icon and title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // MATCH_PARENT on both axes lets the done/cancel view fill the whole bar.
        actionBar.setCustomView(customActionBarView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turns the title, home icon and up arrow back on and drops the custom view, undoing what
        // onCreate changed.
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Connects to location services as soon as the fragment is attached; the callbacks below
        // learn when the connection comes up or is lost.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with connect in onAttach, so the client is released when the fragment leaves the
        // activity.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items already placed in the menu, so this page shows only its custom action
        // bar view.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A connection change only rebuilds the options menu, which onCreateOptionsMenu empties
        // again.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onClick(View v) {
        // One handler for the four buttons wired up in onCreate and onCreateView, told apart by
        // view id.
        switch (v.getId()) {
        case R.id.actionbar_cancel:
            // Leaves the page without a result; the target fragment is not called.
            getActivity().onBackPressed();
            break;
        case R.id.actionbar_done:
            mSearchInput.setError(null);
            // fetch latitude/longitude for place via named location, off the main thread
            final Geocoder geocoder = new Geocoder(getActivity());
            // The text is read on the main thread before the task starts, so the background step
            // never touches the view.
            final String locationName = String.valueOf(mSearchInput.getText());
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... none) {
                    // the addresses found, or what the lookup failed with
                    try {
                        // Asks for at most one match; when nothing matches, the result may be null
                        // or an empty list.
                        return geocoder.getFromLocationName(locationName, 1);
                    } catch (Exception e) {
                        // The exception is returned as the value instead of being thrown, so that
                        // onPostExecute, on the main thread, can choose the error text.
                        return e;
                    }
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void onPostExecute(Object found) {
                    // the page may have been left while the lookup ran
                    if (getActivity() == null) {
                        return;
                    }
                    double latitude, longitude;
                    String place;
                    try {
                        // A failure from the background step is rethrown here so it reaches the
                        // catch blocks below.
                        if (found instanceof Exception) {
                            throw (Exception) found;
                        }
                        List<Address> result = (List<Address>) found;
                        // No match is handled like a failed lookup and ends in the
                        // location-not-found message.
                        if (result == null || result.isEmpty()) {
                            throw new Exception("No result!");
                        }
                        Address address = result.get(0);
                        // The place stored is the feature name of the first match, not the typed
                        // text; the result list header shows it later.
                        place = address.getFeatureName();
                        latitude = address.getLatitude();
                        longitude = address.getLongitude();
                        LatLng latLng = new LatLng(latitude, longitude);
                        // Turns progress back into km by adding MIN_SEARCH_KM, so progress 0 gives
                        // 1 km and the radius is never zero.
                        int radius = mSeekBar.getProgress() + MIN_SEARCH_KM;
                        SearchParams params = new SearchParams(place, latLng, radius);
                        // The list page that opened this one sets itself as the target; with no
                        // target the result is dropped, but the page still closes.
                        Callback callback = (Callback) getTargetFragment();
                        if (callback != null) {
                            callback.onSearchParamsChanged(params);
                        }
                        // Closes this page, which the list put on the back stack when opening it.
                        getActivity().onBackPressed();
                    } catch (IOException e) {
                        // An IOException shows the general I/O message; any other failure,
                        // including no match, shows the not-found message.
                        mSearchInput.setError(getString(R.string.err_general_io));
                    } catch (Exception e) {
                        mSearchInput.setError(getString(R.string.error_message_location_not_found));
                    }
                }
            }.execute();
            break;
        case R.id.btn_my_position:
            // Without a connected client or a last known location, this button does nothing and
            // shows no message.
            final Geocoder reverseGeocoder = new Geocoder(getActivity());
            if (mGoogleApiClient.isConnected()) {
                final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (lastLocation != null) {
                    // the reverse lookup runs off the main thread
                    new AsyncTask<Void, Void, List<Address>>() {
                        @Override
                        protected List<Address> doInBackground(Void... none) {
                            List<Address> result;
                            try {
                                double latitude = lastLocation.getLatitude();
                                double longitude = lastLocation.getLongitude();
                                // Reverse lookup of the last fix, limited to one address; any
                                // failure is logged and becomes null.
                                result = reverseGeocoder.getFromLocation(latitude, longitude, 1);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            } catch (Throwable t) {
                                t.printStackTrace();
                                return null;
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(List<Address> result) {
                            // A null or empty result leaves the input unchanged.
                            if (result != null && !result.isEmpty()) {
                                Address address = result.get(0);
                                if (address != null) {
                                    // Uses the locality rather than the street. setText fires the
                                    // text watcher, which sets the clear and done buttons to
                                    // match; a null locality empties the input.
                                    String place = address.getLocality();
                                    mSearchInput.setText(place);
                                }
                            }
                        }
                    }.execute();
                }
            }
            break;
        case R.id.clear_input:
            // Clearing the text fires the text watcher, which hides the clear and done buttons
            // again.
            mSearchInput.setError(null);
            mSearchInput.setText(null);
            break;
        }
    }

    /**
     * Result of a search: a place label, its coordinates and the radius in km. It is parcelable so
     * it can be kept in fragment arguments.
     */
    public static final class SearchParams implements Parcelable {

        public final String place;
        public final LatLng latLng;
        public final int radius;

        public SearchParams(String place, LatLng latLng, int radius) {
            this.place = place;
            this.latLng = latLng;
            this.radius = radius;
        }

        /**
         * Reads the fields in the order writeToParcel writes them (place, coordinates, radius);
         * any change to one side needs the same change on the other.
         */
        private SearchParams(Parcel in) {
            place = in.readString();
            latLng = in.readParcelable(LatLng.class.getClassLoader());
            radius = in.readInt();
        }

        @Override
        public int describeContents() {
            // Nothing special such as a file descriptor is written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(place);
            out.writeParcelable(latLng, flags);
            out.writeInt(radius);
        }

        /**
         * Used by Bundle.getParcelable to rebuild instances from a parcel.
         */
        public static final Creator<SearchParams> CREATOR = new Creator<SearchParams>() {
            @Override
            public SearchParams createFromParcel(Parcel in) {
                return new SearchParams(in);
            }

            @Override
            public SearchParams[] newArray(int size) {
                return new SearchParams[size];
            }
        };

    }

    /**
     * Implemented by the page that receives a confirmed search; it is called on the main thread
     * after a successful lookup, just before this page closes.
     */
    public interface Callback {
        void onSearchParamsChanged(SearchParams params);
    }

}
