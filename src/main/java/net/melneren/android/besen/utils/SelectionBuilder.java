package net.melneren.android.besen.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Joins selection clauses with AND, each in parentheses, and collects their arguments in the same
 * order.
 */
public final class SelectionBuilder
{
	private final StringBuilder mSelection = new StringBuilder();
	private final List<String> mSelectionArgs = new ArrayList<String>();

	/**
	 * An empty selection adds nothing, not even its arguments; null arguments add none.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection))
			return this;
		if (mSelection.length() > 0)
			mSelection.append(" AND ");
		// The parentheses keep an OR inside one clause from joining the others: "a OR b" then "c"
		// give "(a OR b) AND (c)".
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null)
			Collections.addAll(mSelectionArgs, selectionArgs);
		return this;
	}

	public String getSelection() {
		return mSelection.toString();
	}

	public String[] getSelectionArgs() {
		// Arguments keep the order of the where calls, matching the ? placeholders in the joined
		// selection. Each call returns a new array.
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}
}
