/*
 * Presents the rows of a wrapped cursor in order of increasing distance from a center point,
 * without copying any row data. The constructor resolves the latitude and longitude columns, then
 * calculateMapping reads every row once, measures its distance in whole metres and sorts an index
 * array along with the distances. All navigation goes through moveToPosition, which turns the
 * virtual position into a wrapped-cursor row. The inherited getters then read that row. The
 * mapping is built once, in the constructor.
 */
package net.melneren.android.besen.ui;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

final class DistanceSortedCursor extends CursorWrapper {

	private final Cursor mCursor;
	private final LatLng mCenter;
	/**
	 * Resolved once; the constructor throws IllegalArgumentException when either column is
	 * missing.
	 */
	private final int mIdxLat;
	private final int mIdxLng;
	private int mVirtualPosition = -1;
	/**
	 * mPositions[k] is the wrapped-cursor row of the k-th nearest item; its length is the row
	 * count at construction.
	 */
	private int[] mPositions;

	public DistanceSortedCursor(final Cursor cursor, final LatLng center, final String latColName, final String lngColName) {
		super(cursor);
		mCursor = cursor;

		if (cursor == null) {
			throw new NullPointerException("Cursor == null!");
		}

		mIdxLat = cursor.getColumnIndex(latColName);
		if (mIdxLat < 0) {
			throw new IllegalArgumentException("Unknown columns: "+latColName);
		}
		mIdxLng = cursor.getColumnIndex(lngColName);
		if (mIdxLng < 0) {
			throw new IllegalArgumentException("Unknown columns: "+lngColName);
		}
		mCenter = center;

		calculateMapping();
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		// With no rows this asks for -1, which leaves the cursor before-first.
		return moveToPosition(mPositions.length - 1);
	}

	@Override
	public boolean moveToNext() {
		// Stepping goes through moveToPosition, so it follows the sorted order, not the wrapped
		// order.
		return moveToPosition(mVirtualPosition + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(mVirtualPosition - 1);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(mVirtualPosition + offset);
	}

	@Override
	public int getPosition() {
		return mVirtualPosition;
	}

	@Override
	public boolean isFirst() {
		// The length check matters because moveToPosition(0) on an empty cursor leaves the virtual
		// position at 0.
		return mVirtualPosition == 0 && mPositions.length != 0;
	}

	@Override
	public boolean isLast() {
		return mVirtualPosition == mPositions.length - 1 && mPositions.length != 0;
	}

	/**
	 * Virtual positions index mPositions; the stored value maps each to a row of the wrapped
	 * cursor, and -1 maps to before-first. Like a cursor's, the virtual position stays between -1
	 * and the count.
	 */
	@Override
	public boolean moveToPosition(int position) {
		// Example with 5 rows: moveToPosition(9) sets the virtual position to 5 and the wrapped
		// cursor reports 9 as invalid; moveToPosition(-4) gives -1.
		mVirtualPosition = Math.max(-1, Math.min(position, mPositions.length));
		if (position >= mPositions.length) {
			// past the end: let the wrapped cursor report it
			return super.moveToPosition(position);
		}
		return super.moveToPosition(position >= 0 ? mPositions[position] : -1);
	}

	private void calculateMapping() {
		final int count = mCursor.getCount();
		int[] distances = new int[count];

		float[] result = new float[1];
		// The loop stops at the first position the wrapped cursor rejects, normally the count.
		for (int pos = 0; mCursor.moveToPosition(pos); pos++) {
			Location.distanceBetween(mCenter.latitude, mCenter.longitude, mCursor.getDouble(mIdxLat), mCursor.getDouble(mIdxLng), result);
			// Truncated to whole metres, so 1234.9 m and 1234.1 m compare equal, and their
			// relative order is up to the sort.
			distances[pos] = (int)result[0];
		}
		// back to before-first, where the virtual position starts
		mCursor.moveToPosition(-1);

		int[] positions = new int[count];
		for (int i = 0; i < count; i++) positions[i] = i;
		// Sorts the distances ascending and applies every swap to positions too, so each index
		// travels with its distance.
		qSort(distances, positions);
		mPositions = positions;
	}

	private static void qSort(int[] array, int[] positions) {
		// An empty array gives right = -1, so nothing is sorted.
		qSort(array, positions, 0, array.length - 1);
	}

	private static void qSort(int[] array, int[] positions, int left, int right) {
		if(left < right) {
			int i = partition(array, positions, left, right);
			qSort(array, positions, left, i-1);
			qSort(array, positions, i+1, right);
		}
	}

	private static int partition(int[] array, int[] positions, int left, int right) {
		// The pivot is the last element. Larger values are swapped to the tail through j, and the
		// pivot ends at i. Example: [5,1,3] becomes [1,5,3], i moves to 1, then the pivot swap
		// gives [1,3,5] and returns 1.
		int pivot = array[right];
		int i = left;
		int j = right - 1;

		while(i <= j)
		{
			if(array[i] > pivot)
			{
				int help = array[i];
				array[i] = array[j];
				array[j] = help;
				help = positions[i];
				positions[i] = positions[j];
				positions[j] = help;
				j--;
			}else
			{
				i++;          
			}
		}
		int help = array[i];
		array[i] = array[right];
		array[right] = help;
		help = positions[i];
		positions[i] = positions[right];
		positions[right] = help;
		return i;
	}
}
