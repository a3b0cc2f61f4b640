/*
 * Shows a web page for buying a song in a WebView built in code. setUrl must be called before the
 * view is created, because onCreateView loads whatever url holds at that moment.
 */
package com.selderia.playlist.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the 7digital page where a song is bought, at the buy link given with setUrl.
 */
public class DigitalTrackFragment extends Fragment {

	private final String TAG = "DigitalTrackFragment";

	private String url;

	/**
	 * This only stores the link; nothing loads until onCreateView runs.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView :: url:" + url);
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// Pages the store opens from the buy page stay in this view.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		return webView;
	}
}
