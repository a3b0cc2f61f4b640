package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (a video renderer):
 * called members only. Its view is a black box. initialize() accepts any key and, once the view
 * exists, calls onInitializationSuccess on the main thread with a PlayerStandIn, as the real
 * fragment does after its player service connects.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private YouTubePlayer.OnInitializedListener pendingListener;

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		pendingListener = listener;
		if (getView() != null) {
			initializePending();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.BLACK);
		initializePending();
		return view;
	}

	private void initializePending() {
		final YouTubePlayer.OnInitializedListener listener = pendingListener;
		pendingListener = null;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// wasRestored is always false and each initialize gets a fresh player; the real
				// fragment passes true when it restores its player after being recreated.
				listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new PlayerStandIn(), false);
			}
		});
	}
}
