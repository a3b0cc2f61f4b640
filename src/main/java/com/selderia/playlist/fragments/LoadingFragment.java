/*
 * Placeholder page: an indeterminate progress wheel centered in a frame, built in code with no
 * layout file and no state.
 */
package com.selderia.playlist.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The page in frame_content while MainActivity loads the users: a spinning wheel.
 */
public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout v = new FrameLayout(getActivity());
		ProgressBar progress = new ProgressBar(getActivity());
		// WRAP_CONTENT with CENTER gravity keeps the wheel at its natural size in the middle of
		// the frame.
		v.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return v;
	}
}
