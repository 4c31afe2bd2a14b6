/*
 * Hosts every screen as a fragment in one container and switches between them from the navigation
 * drawer and from item selection. onNavigationDrawerItemSelected builds the fragment for a
 * position and adds it under a tag, hiding the previous one and pushing a back-stack entry.
 * onBackStackChanged then reads the tag of the fragment now on top to set the title, the drawer
 * indicator, the drawer selection and the purchase container. The chosen item's Uri lives in
 * mSelectedItem and survives recreation under "item.uri". Back first closes the drawer, then pops
 * the stack, and at the root needs a second press within two seconds to leave.
 */
package net.melneren.android.besen.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.concurrent.TimeUnit;

import net.melneren.android.besen.R;
import net.melneren.android.besen.data.ItemContentProvider;

public final class BaseActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, FragmentManager.OnBackStackChangedListener,
		OnItemSelectedListener {

	/**
	 * Drawer positions, used both by the switch that builds fragments and by onBackStackChanged to
	 * keep the drawer selection in step; onItemSelected opens POS_DETAILS.
	 */
	public static final int POS_LIST = 1;
	public static final int POS_MAP = 2;
	public static final int POS_FAVORITES = 3;
	public static final int POS_INFO = 4;
	public static final int POS_DETAILS = 6;

	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Must be set before POS_DETAILS is built, because the details fragment is created from this
	 * value at that moment; null when nothing has been picked yet.
	 */
	private Uri mSelectedItem;

	/**
	 * Message code used only as a marker: while a message with this code is pending, a second back
	 * press is allowed to exit.
	 */
	private static final int SHOW_TOAST_ON_BACK = 1;
	private static final boolean ADD_TO_BACKSTACK = true;
	private static final boolean CLEAR_BACKSTACK = true;

	/**
	 * The handler has no callback, so a queued marker does nothing when it is delivered;
	 * hasMessages only tells whether the two-second window is still open.
	 */
	private final Handler backHandler = new Handler();
	/**
	 * Kept so that the next back press can cancel a toast that is still showing.
	 */
	private Toast lastToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.white);
		if (savedInstanceState != null) {
			// Uses the same key that onSaveInstanceState writes and onRestoreInstanceState reads.
			mSelectedItem = savedInstanceState.getParcelable("item.uri");
		}
		setContentView(R.layout.activity_base);

		// The drawer fragment comes from the layout, so it can only be looked up after
		// setContentView.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		FragmentManager fm = getSupportFragmentManager();
		// With this registered, every push or pop re-syncs the title and the drawer through
		// onBackStackChanged.
		fm.addOnBackStackChangedListener(this);

		final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		// The resource boolean locks tablets to landscape and phones to portrait.
		setRequestedOrientation(isTablet ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		updateDataIfRequired();
	}

	private void updateDataIfRequired() {
		// Runs on every onCreate, recreation included; the three-hour check keeps reloads from
		// repeating.
		if (ItemContentProvider.isLastUpdateOlderThan(TimeUnit.HOURS, 3)) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Uri.Builder uri = ItemContentProvider.Item.CONTENT_URI.buildUpon();
					uri.appendQueryParameter(ItemContentProvider.Item.PARAM_LOAD, ItemContentProvider.Item.LOAD_ALL);
					ContentResolver cr = getContentResolver();
					// The query runs for its effect on the provider. It asks only for _id, and the
					// cursor is closed without any row being read.
					cr.query(uri.build(), new String[]{
							"_id"
					}, null, null, null).close();
					return null;
				}
			}.execute();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		// mSelectedItem may be null here; restoring then gives null again.
		out.putParcelable("item.uri", mSelectedItem);
		super.onSaveInstanceState(out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		mSelectedItem = in.getParcelable("item.uri");
		super.onRestoreInstanceState(in);
	}

	@Override
	public void onItemSelected(Uri itemUri) {
		mSelectedItem = itemUri;
		// Does not clear the stack, so the details screen is pushed on top of the list it was
		// picked from, and Back returns to that list.
		onNavigationDrawerItemSelected(POS_DETAILS, ADD_TO_BACKSTACK, false);

	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// A drawer tap clears the stack first, so a drawer choice replaces whatever screens were
		// stacked.
		onNavigationDrawerItemSelected(position, ADD_TO_BACKSTACK);
	}

	public void onNavigationDrawerItemSelected(int position, boolean addToBackStack) {
		onNavigationDrawerItemSelected(position, addToBackStack, CLEAR_BACKSTACK);
	}

	/**
	 * Ignores a selection whose tag matches the fragment already shown, or the root fragment left
	 * once the back stack is cleared, so tapping the current drawer entry twice or picking the list
	 * from another screen adds nothing; the default case has a null tag and is always added.
	 */
	public void onNavigationDrawerItemSelected(int position, boolean addToBackStack, boolean clearBackStack) {
		final Fragment fragment;
		final String tag;
		switch (position) {
			case POS_LIST:
				fragment = ItemListFragment.newInstance();
				tag = ItemListFragment.TAG_ITEMS;
				break;
			case POS_MAP:
				fragment = ItemMapFragment.newInstance(true);
				tag = ItemMapFragment.TAG_MAP;
				// The fragment is built before this check. When Play services reports anything
				// other than SUCCESS, an error dialog is shown and the method returns before any
				// transaction, so the current screen stays.
				int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				// If Google Play services is available
				if (res != ConnectionResult.SUCCESS) {
					GooglePlayServicesUtil.showErrorDialogFragment(res, this, 0);
					return;
				}
				break;
			case POS_FAVORITES:
				String[] selectionArgs = new String[]{
						"1"
				};
				// Favorites are the plain list filtered to rows whose favorite column equals "1".
				fragment = ItemListFragment.newInstance("favorite=?", selectionArgs);
				tag = ItemListFragment.TAG_FAVORITES;
				break;
			case POS_INFO:
				fragment = new InfoFragment();
				tag = InfoFragment.TAG_INFO;
				break;
			case POS_DETAILS:
				fragment = ItemDetailsFragment.newInstance(mSelectedItem);
				tag = ItemDetailsFragment.TAG_DETAILS;
				break;
			default:
				// An unknown position shows the unfiltered list with a null tag. The tag check
				// below never skips it, and onBackStackChanged falls through to its last branch.
				fragment = ItemListFragment.newInstance();
				tag = null;
				break;
		}

		final FragmentManager fm = getSupportFragmentManager();
		final Fragment currentFragment = fm.findFragmentById(R.id.container);

		if (tag == null || currentFragment == null || !tag.equals(currentFragment.getTag())) {
			// flush the stack

			if (clearBackStack) {
				// popBackStackImmediate returns true while it pops something, so this empties the
				// stack at once and the lookup below sees the root fragment.
				while (fm.popBackStackImmediate()) {}
				// The root fragment left on top may already be the one asked for.
				final Fragment rootFragment = fm.findFragmentById(R.id.container);
				if (tag != null && rootFragment != null && tag.equals(rootFragment.getTag())) {
					return;
				}
			}

			final FragmentTransaction fragmentTransaction = fm.beginTransaction();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The four resources are enter, exit, pop-enter and pop-exit animations, so Back
				// slides the other way.
				fragmentTransaction.setCustomAnimations(
						R.anim.slide_in_right, R.anim.slide_out_left,
						R.anim.slide_in_left, R.anim.slide_out_right
				);
			}
			// The fragment is added rather than replaced, so the previous fragment stays in place,
			// hidden, and shows again when the entry is popped.
			fragmentTransaction.add(R.id.container, fragment, tag);

			// An empty container gets its first fragment with no hide and no entry, which makes it
			// the root that clearing returns to. Example: with the list at the root, picking the
			// map hides the list and pushes an entry, and Back removes the map and shows the list
			// again. For POS_LIST nothing is hidden or pushed.
			if (fm.findFragmentById(R.id.container) != null) {
				if (position != POS_LIST) {
					fragmentTransaction.hide(fm.findFragmentById(R.id.container));
					fragmentTransaction.addToBackStack(null);
				}
			}
			fragmentTransaction.commit();
		}
	}


	public void restoreActionBar() {
		// With the drawer open the title is the app name; otherwise onBackStackChanged recomputes
		// everything from the top fragment.
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			actionBar.setTitle(R.string.app_name);
		} else {
			onBackStackChanged();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
			// Returns true without inflating a menu, so the menu still shows while the drawer is
			// closed.
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle home button
		switch (item.getItemId()) {
			case android.R.id.home:
				// When the drawer indicator is off, home acts as up. It pops the whole stack back
				// to the root, not just one level, and consumes the event.
				if (mNavigationDrawerFragment.isDrawerIndicatorEnabled()) {
					return super.onOptionsItemSelected(item);
				} else {
					FragmentManager fm = getSupportFragmentManager();
					while (fm.popBackStackImmediate()) {
					}
					return true;
				}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackStackChanged() {
		final FragmentManager fm = getSupportFragmentManager();
		// This is the most recently added fragment still in the container, which is the one just
		// shown after a push or a pop.
		final Fragment currentFragment = fm.findFragmentById(R.id.container);
		if (currentFragment != null) {
			final String tag = currentFragment.getTag();
			boolean homeAsUp;
			CharSequence title;
			int position;
			boolean hasPromotedItems;
			// Maps the tag to a title, a drawer position, whether the purchase container shows and
			// whether home acts as up. Only the list keeps the drawer indicator, and only details
			// shows the purchase container. Search results share the map's entry, and imprint and
			// licenses keep Info selected.
			if (ItemListFragment.TAG_ITEMS.equals(tag)) {
				title = getString(R.string.screen_besen_list);
				position = POS_LIST;
				hasPromotedItems = false;
				homeAsUp = false;
			} else if (ItemDetailsFragment.TAG_DETAILS.equals(tag)) {
				title = getString(R.string.screen_details);
				position = POS_DETAILS;
				hasPromotedItems = true;
				homeAsUp = true;
			} else if (ItemMapFragment.TAG_MAP.equals(tag)) {
				title = getString(R.string.screen_geo_search);
				position = POS_MAP;
				hasPromotedItems = false;
				homeAsUp = true;
			} else if (SearchResultListfragment.TAG_RESULT_LIST.equals(tag)) {
				title = getString(R.string.screen_geo_search);
				position = POS_MAP;
				hasPromotedItems = false;
				homeAsUp = true;
			} else if (ItemListFragment.TAG_FAVORITES.equals(tag)) {
				title = getString(R.string.screen_favorites);
				position = POS_FAVORITES;
				hasPromotedItems = false;
				homeAsUp = true;
			} else if (InfoFragment.TAG_INFO.equals(tag)) {
				title = getString(R.string.screen_information);
				position = POS_INFO;
				hasPromotedItems = false;
				homeAsUp = true;
			} else if (WebViewFragment.TAG_IMPRINT.equals(tag)) {
				title = getString(R.string.screen_impressum);
				position = POS_INFO;
				hasPromotedItems = false;
				homeAsUp = true;
			} else if (WebViewFragment.TAG_LICENSES.equals(tag)) {
				title = getString(R.string.screen_license);
				position = POS_INFO;
				hasPromotedItems = false;
				homeAsUp = true;
			} else {
				// An unknown or null tag keeps the activity title and the drawer's current
				// selection.
				title = getTitle();
				position = mNavigationDrawerFragment.getSelectedItemPosition();
				hasPromotedItems = false;
				homeAsUp = true;
			}

			getSupportActionBar().setTitle(title);
			// Turning the indicator off hands the home button to the up branch in
			// onOptionsItemSelected.
			mNavigationDrawerFragment.setDrawerIndicatorEnabled(!homeAsUp);
			mNavigationDrawerFragment.setSelectedItemPosition(position);

			int visibility = hasPromotedItems ? View.VISIBLE : View.GONE;
			findViewById(R.id.purchase_container).setVisibility(visibility);
		}
	}

	@Override
	public void onBackPressed() {
		if (lastToast != null) {
			// Cancelled first so that an earlier warning does not linger over the next screen.
			lastToast.cancel();
			lastToast = null;
		}

		// The press goes on to fragments or exit only when closeDrawer returns false.
		if (!mNavigationDrawerFragment.closeDrawer()) {
			FragmentManager fm = getSupportFragmentManager();
			int backStackCount = fm.getBackStackEntryCount();

			// Example at the root: a press at 0 s queues the marker for 2000 ms and shows the
			// toast. A press at 1.5 s finds it pending, and super finishes the activity. A press
			// at 3 s finds none and warns again. With a non-empty stack, super pops one entry.
			if (backStackCount == 0 && !backHandler.hasMessages(SHOW_TOAST_ON_BACK)) {
				// back stack is empty, first warning
				backHandler.sendEmptyMessageDelayed(SHOW_TOAST_ON_BACK, 2000);
				lastToast = Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT);
				lastToast.show();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results reach only the fragment tagged "iap"; when it is absent they are dropped.
		Fragment f = getSupportFragmentManager().findFragmentByTag("iap");
		if (f != null) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void updateNavigationDrawer() {
		// Asks the drawer fragment to refresh its entries.
		mNavigationDrawerFragment.notifyDataSetChanged();
	}

}
