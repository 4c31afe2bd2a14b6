/*
 * Shows the details of one item, read from the content provider by a CursorLoader for a single
 * item URI stored in the fragment arguments. All three newInstance overloads end in the Uri
 * variant, which puts that URI in the arguments. onCreateView reads the URI back for the favorite
 * button and passes the same arguments to the loader. Each loaded cursor goes to updateUI, which
 * fills the views, rebinds the navigate button and sets the share intent once the menu exists. The
 * favorite button writes through the ContentResolver directly and updates its own label and icon
 * straight away.
 */
package net.melneren.android.besen.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.regex.Pattern;

import net.melneren.android.besen.R;
import net.melneren.android.besen.data.DBHelper;
import net.melneren.android.besen.data.ItemContentProvider;

public final class ItemDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id, unique only within this fragment's LoaderManager.
     */
    private static final int ITEM_LOADER = 1;

    /**
     * Argument key under which the item's content URI is stored and later read by onCreateView and
     * onCreateLoader.
     */
    private static final String EXTRA_ITEM_URI = "extra.item.uri";

    public static final String TAG_DETAILS = "tag.details";

    /**
     * Convenience overload, for example id 42 becomes "42" and then the path segment of the item
     * URI.
     */
    public static ItemDetailsFragment newInstance(int itemId) {
        return newInstance(String.valueOf(itemId));
    }

    /** @param itemId Item database ID ({@code Item._ID}) */
    public static ItemDetailsFragment newInstance(String itemId) {
        // Appends the id as the last path segment of the item content URI, so id "42" gives
        // CONTENT_URI/42.
        return newInstance(Uri.withAppendedPath(ItemContentProvider.Item.CONTENT_URI, itemId));
    }

    public static ItemDetailsFragment newInstance(Uri itemUri) {
        final ItemDetailsFragment f = new ItemDetailsFragment();
        final Bundle b = new Bundle();
        // Kept in the arguments bundle so the framework restores it when it recreates the
        // fragment.
        b.putParcelable(EXTRA_ITEM_URI, itemUri);
        f.setArguments(b);
        return f;
    }

    /**
     * Set only in onCreateOptionsMenu and null before that, which is why updateUI checks it before
     * setting the share intent.
     */
    private ShareActionProvider mShareActionProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the share provider stays null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.item_details, menu);
        final MenuItem shareItem = menu.findItem(R.id.action_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // The provider ranks chosen share targets and stores that history in a file of this name.
        mShareActionProvider.setShareHistoryFileName("share_history.xml");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        final View view = inflater.inflate(R.layout.fragment_item_details, container, false);
        // Captured here so the click listener below updates the same row the loader shows.
        final Uri uri = getArguments().getParcelable(EXTRA_ITEM_URI);

        view.findViewById(R.id.favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state is read from the provider at click time, not from the loaded
                // cursor, so the toggle always starts from the stored value.
                final ContentResolver cr = getActivity().getContentResolver();
                boolean wasFavorite = false;
                final Cursor c = cr.query(uri, null, null, null, null);
                // A row whose favorite value is anything other than 1 counts as not favorite, so
                // the click writes 1.
                if (c.moveToFirst() && c.getInt(c.getColumnIndex("favorite")) == 1) {
                    wasFavorite = true;
                }
                c.close();

                final ContentValues values = new ContentValues();
                // Inverts the stored value, for example a stored 1 writes 0.
                values.put("favorite", wasFavorite ? 0 : 1);
                cr.update(uri, values, null, null);

                // Label and icon are set to the new state with the same mapping updateUI uses, so
                // the button does not have to wait for a reload.
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                ((Button) v).setText(wasFavorite ? R.string.action_favorite_add : R.string.action_favorite_remove);
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, !wasFavorite ? R.drawable.icon_fav_a_liste_sp
                        : R.drawable.icon_fav_ia_liste_sp, 0);
            }
        });

        // Passes the arguments so onCreateLoader reads the same URI, and initLoader reuses an
        // existing loader when the view is recreated.
        getLoaderManager().initLoader(ITEM_LOADER, getArguments(), this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        final Uri uri = b.getParcelable(EXTRA_ITEM_URI);
        // A null projection returns all columns, which updateUI reads by name.
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        updateUI(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void updateUI(Cursor cursor) {
        if (cursor != null && (cursor.moveToFirst() || cursor.isClosed())) {
            final View view = getView();

            final ImageView headerImageView = (ImageView) view.findViewById(R.id.header_image);
            // The provider helper derives the header image URI from the row, and when it is null
            // the header keeps its layout image.
            final Uri imageUri = ItemContentProvider.Items.getDetailsImageUri(cursor);
            if (imageUri != null) {
                final Picasso picasso = Picasso.with(getActivity());
                picasso.load(imageUri).placeholder(R.drawable.details_ph).into(headerImageView);
            }

            final TextView titleView = (TextView) view.findViewById(R.id.restaurant);
            // The title is also used later as the share subject.
            String title = cursor.getString(cursor.getColumnIndex("title"));
            setTextWithFallback(titleView, title);

            final TextView openingsView = (TextView) view.findViewById(R.id.openings);
            final String openings = cursor.getString(cursor.getColumnIndex("oeffnungszeiten"));
            setTextWithFallback(openingsView, openings);

            final TextView infoView = (TextView) view.findViewById(R.id.informations);
            final String info = cursor.getString(cursor.getColumnIndex("description"));
            setTextWithFallback(infoView, info);
            // Web and mail links go in one pass, as a mask pass drops the links of earlier ones;
            // the pattern pass below keeps them.
            Linkify.addLinks(infoView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            // Matches "Tel.", any one character, digits, any one character and digits, so "Tel.
            // 0711/123" becomes a link whose URL is the matched text with "tel:" put in front.
            Linkify.addLinks(infoView, Pattern.compile("Tel\\..[0-9]*.[0-9]*"), "tel:");

            final TextView foodOfferView = (TextView) view.findViewById(R.id.food_offer);
            final String foodOffer = cursor.getString(cursor.getColumnIndex("angebot"));
            setTextWithFallback(foodOfferView, foodOffer);

            final TextView approachView = (TextView) view.findViewById(R.id.approach);
            // Public transport and footpath text joined on separate lines, falling back to the
            // not-available text when both are empty.
            final CharSequence approach = readApproachFromCursor(cursor);
            setTextWithFallback(approachView, approach);

            final Button favorite = (Button) view.findViewById(R.id.favorite);
            // The button shows the action that flips the state, so a favorite offers "remove".
            final boolean isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
            favorite.setText(isFavorite ? R.string.action_favorite_remove : R.string.action_favorite_add);
            favorite.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    isFavorite ? R.drawable.icon_fav_a_liste_sp : R.drawable.icon_fav_ia_liste_sp, 0);

            final TextView stateView = (TextView) view.findViewById(R.id.state);
            // DBHelper derives the state from the row, and any state other than OPENED or CLOSED
            // falls into the unknown icon, label and color.
            final ItemContentProvider.Item.Filter state = DBHelper.getStatus(cursor);
            int stateImg, stateLabel, stateColor;
            switch (state) {
                case OPENED:
                    stateImg = R.drawable.icon_geoef_detail;
                    stateLabel = R.string.state_open;
                    stateColor = R.color.stateOpened;
                    break;
                case CLOSED:
                    stateImg = R.drawable.icon_geschl_detail;
                    stateLabel = R.string.state_closed;
                    stateColor = R.color.stateClosed;
                    break;
                default:
                    stateImg = R.drawable.icon_unknown_detail;
                    stateLabel = R.string.state_unknown;
                    stateColor = R.color.stateUnknown;
                    break;
            }
            stateView.setText(stateLabel);
            stateView.setTextColor(getResources().getColor(stateColor));
            // A medal adds a right-hand drawable next to the state text.
            final boolean hasMedal = cursor.getInt(cursor.getColumnIndex("medal")) == 1;
            stateView.setCompoundDrawablesWithIntrinsicBounds(stateImg, 0, hasMedal ? R.drawable.details_medaile : 0, 0);

            final TextView addressView = (TextView) view.findViewById(R.id.address);
            final CharSequence address = readAddressFromCursor(cursor);
            setTextWithFallback(addressView, address);

            final TextView phoneView = (TextView) view.findViewById(R.id.phone);
            final String phone = cursor.getString(cursor.getColumnIndex("tele"));
            setTextWithFallback(phoneView, phone);

            // The listener is replaced on every load so that it captures the address of the latest
            // row.
            view.findViewById(R.id.navigate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A two-line address such as "Hauptstr 5\n70173 Stuttgart" becomes "Hauptstr
                    // 5, 70173 Stuttgart" and is then URL-encoded as the Google Maps destination
                    // parameter.
                    final String oneLineAddress = String.valueOf(address).replace("\n", ", ");
                    final String url = "http://maps.google.com/maps?&daddr=" + Uri.encode(oneLineAddress);
                    // ACTION_VIEW on the web URL lets the system choose a maps app or a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });

            // Populate share intent data
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.news-portal.example/service/besenkalender");
            // The subject is a string template formatted with the item title, while the text is a
            // fixed address.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_twitter_template_text, title));
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareIntent(shareIntent);
            }
        }
    }

    /**
     * A null or empty value is replaced by the not-available string, so no field is left blank.
     */
    private void setTextWithFallback(TextView textView, CharSequence text) {
        textView.setText(TextUtils.isEmpty(text) ? getString(R.string.not_available) : text);
    }

    /**
     * Joins "offentliche" and "fussweg" with a newline, so only the first present leaves a
     * trailing newline, and neither present gives an empty result that triggers the fallback.
     */
    private CharSequence readApproachFromCursor(Cursor c) {
        final StringBuilder b = new StringBuilder(50);

        String str = c.getString(c.getColumnIndex("offentliche"));
        if (!TextUtils.isEmpty(str)) {
            b.append(str).append('\n');
        }
        str = c.getString(c.getColumnIndex("fussweg"));
        if (!TextUtils.isEmpty(str)) {
            b.append(str);
        }
        return b;
    }

    /**
     * Builds "street number\npostcode place", for example "Hauptstr", "5", "70173", "Stuttgart"
     * gives "Hauptstr 5\n70173 Stuttgart". Only null is skipped, so empty strings are still
     * appended, and the house number is added only when a street exists.
     */
    private CharSequence readAddressFromCursor(Cursor c) {
        final StringBuilder b = new StringBuilder(50);

        String str = c.getString(c.getColumnIndex("strasse"));
        if (str != null) {
            b.append(str);
            str = c.getString(c.getColumnIndex("hausnummer"));
            if (str != null) {
                b.append(' ').append(str);
            }
            b.append('\n');
        }
        str = c.getString(c.getColumnIndex("plz"));
        if (str != null) {
            b.append(str).append(' ');
        }
        str = c.getString(c.getColumnIndex("ort"));
        if (str != null) {
            b.append(str);
        }
        return b;
    }
}
