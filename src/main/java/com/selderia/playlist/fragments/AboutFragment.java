/*
 * Builds the About page in code, with no layout file: a vertical, centered layout showing the
 * app's label in large text and, under it, the version name read from the package manager.
 */
package com.selderia.playlist.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The About page of the settings: the app's name and version.
 */
public class AboutFragment extends Fragment {

	private final String TAG = "AboutFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout v = new LinearLayout(getActivity());
		v.setOrientation(LinearLayout.VERTICAL);
		v.setGravity(Gravity.CENTER);

		PackageManager pm = getActivity().getPackageManager();
		TextView tvName = new TextView(getActivity());
		// Sized in sp, so the text follows the user's font size setting.
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tvName.setText(getActivity().getApplicationInfo().loadLabel(pm));
		v.addView(tvName);

		TextView tvVersion = new TextView(getActivity());
		try {
			PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
			tvVersion.setText("Version " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException: " + e.getMessage());
		}
		v.addView(tvVersion);
		return v;
	}
}
