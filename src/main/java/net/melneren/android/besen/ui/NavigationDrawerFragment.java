/*
 * Keeps the chosen screen position across recreation and hands each pick to the host activity
 * through the callback captured in onAttach. The list is built in onCreateView. Drawer handling
 * stays inert until the host calls setUp with the drawer layout and the container id. Clicks and
 * the first setUp both go through selectItem, which stores the position, checks the row, closes
 * the drawer and then notifies the host.
 */
package net.melneren.android.besen.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.melneren.android.besen.R;

/**
 * Lists the screens at BaseActivity's POS_ positions below a header row that cannot be picked,
 * selects the list when the app first starts, and opens and closes the drawer with the home button
 * while the drawer indicator is enabled.
 */
public final class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Implemented by the host activity; onAttach casts the activity to this type, so a host
	 * without it fails with a ClassCastException on attach.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Receives the list position exactly as selectItem got it, with the header counted as 0.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Bundle key under which onSaveInstanceState stores the position and onCreate reads it back.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Row checked when there is no saved state; setUp also reports it to the host on first start.
	 */
	private int mCurrentSelectedPosition = BaseActivity.POS_LIST;
	/**
	 * Set only when state was restored, so setUp does not run the first selection again after
	 * recreation.
	 */
	private boolean mFromSavedInstanceState;
	/**
	 * Read by onOptionsItemSelected; while false the home button falls through to super.
	 */
	private boolean mDrawerIndicatorEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
		// Without this the fragment's onOptionsItemSelected is not called for the home button.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(Color.WHITE);
		// Single choice means each setItemChecked call replaces the previously checked row.
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The header takes position 0, so the rows stand at the POS_ positions.
		TextView header = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, mDrawerListView, false);
		header.setText(R.string.app_name);
		// The header is added as not selectable, so onItemClick never receives position 0.
		mDrawerListView.addHeaderView(header, null, false);
		// The label order must follow the POS_ constants: the first label is at position 1 and the
		// fourth at position 4.
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, new String[]{
						getString(R.string.screen_besen_list),
						getString(R.string.screen_geo_search),
						getString(R.string.screen_favorites),
						getString(R.string.screen_information)
				});
		mDrawerListView.setAdapter(mAdapter);
		mDrawerListView.setOnItemClickListener(this);
		// Re-checks the stored position, whether it is the default or was restored in onCreate, on
		// every view creation.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The container view is what the DrawerLayout opens and closes. isDrawerOpen passes it on
		// each call.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (!mFromSavedInstanceState) {
			// On a fresh start this checks the default row and reports it to the host as a click
			// would.
			selectItem(mCurrentSelectedPosition);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectItem(position);
	}

	/**
	 * The position is stored before the callback, so a host reading getSelectedItemPosition inside
	 * the callback already sees the new value.
	 */
	private void selectItem(int position) {
		setSelectedItemPosition(position);
		// Before setUp, or with the drawer closed, this returns false and changes nothing.
		closeDrawer();
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	public boolean isDrawerOpen() {
		// False before setUp, while the layout is still null.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Returns true when it closed an open drawer.
	 */
	public boolean closeDrawer() {
		if (!isDrawerOpen()) {
			return false;
		}
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		// Invalidates the options menu so the host can rebuild it for the closed drawer.
		getActivity().supportInvalidateOptionsMenu();
		return true;
	}

	public boolean isDrawerIndicatorEnabled() {
		return mDrawerIndicatorEnabled;
	}

	public void setDrawerIndicatorEnabled(boolean enabled) {
		// Only stores the flag; the action bar is not touched here.
		mDrawerIndicatorEnabled = enabled;
	}

	public int getSelectedItemPosition() {
		return mCurrentSelectedPosition;
	}

	public void setSelectedItemPosition(int position) {
		mCurrentSelectedPosition = position;
		// Before onCreateView the position is only stored; onCreateView checks that row later.
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
	}

	public void notifyDataSetChanged() {
		// mAdapter is assigned only in onCreateView, so this needs the view to exist.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selections after detach notify no one.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer only while the indicator is enabled; otherwise
		// BaseActivity takes it as Up.
		if (item.getItemId() == android.R.id.home && mDrawerIndicatorEnabled && mDrawerLayout != null) {
			// closeDrawer returns true when it closed the drawer; otherwise the drawer was closed
			// and is opened here.
			if (!closeDrawer()) {
				mDrawerLayout.openDrawer(mFragmentContainerView);
				getActivity().supportInvalidateOptionsMenu();
			}
			// Consumed, so the home press does not also reach the host's handling.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
