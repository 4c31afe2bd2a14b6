/*
 * Shows the app version and two buttons that open the imprint and the license pages, each loaded
 * as an HTML asset into a WebViewFragment. A click hides this fragment, adds the web view to the
 * same container BaseActivity uses and pushes a back-stack entry. Back therefore brings this
 * screen back, and BaseActivity titles the web view from its tag.
 */
package net.melneren.android.besen.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import net.melneren.android.besen.BuildConfig;
import net.melneren.android.besen.R;

public final class InfoFragment extends Fragment implements View.OnClickListener {

	/**
	 * The info screen's tag; "tag.imprint" is the separate imprint page opened from here.
	 */
	public static final String TAG_INFO = "tag.info";

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);

		final int delay_first = 0;
		final int delay_step = 64;
		int[] btnIds = {R.id.btn_imprint, R.id.btn_licenses};
		int delay = delay_first;
		for (int id : btnIds) {
			View v = view.findViewById(id);
			v.setOnClickListener(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				v.setTranslationY(800);
				// The delay is raised before use, so the first button starts sliding up from 800
				// pixels below after 64 ms and the second after 128 ms.
				v.animate().translationY(0).setInterpolator(new AccelerateDecelerateInterpolator())
						.setStartDelay(delay += delay_step).start();
			}
		}

		TextView appVersion = (TextView) view.findViewById(R.id.app_version);
		appVersion.setText(BuildConfig.VERSION_NAME);

		return view;
	}

	@Override
	public void onClick(View view) {
		final String tag;
		final Fragment fragment;
		switch (view.getId()) {
			case R.id.btn_imprint:
				tag = WebViewFragment.TAG_IMPRINT;
				fragment = WebViewFragment.fromAssetName("imprint.html");
				break;
			case R.id.btn_licenses:
				tag = WebViewFragment.TAG_LICENSES;
				fragment = WebViewFragment.fromAssetName("licenses.html");
				break;
			default:
				// Only the two buttons registered in onCreateView route here; any other id throws.
				throw new IllegalStateException();
		}
		final FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(this);
		transaction.add(R.id.container, fragment, tag);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
