/*
 * Sends one song's buy data to the server on a background thread. The four String arguments are
 * read by position, so all four must be passed in order; passing fewer throws
 * ArrayIndexOutOfBoundsException inside doInBackground.
 */
package com.selderia.playlist.providers;

import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.ServerUtilities;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stores a song's 7digital track id and buy link for a country ("us" or "gb") on the server.
 * execute(songId, trackId, buyLink, country).
 */
public class SubmitSongBuyLink extends AsyncTask<String, Void, String> {

	private final String TAG = "SubmitSongBuyLink";

	@Override
	protected String doInBackground(String... params) {

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("function", "submitBuyLink"));
		nvps.add(new BasicNameValuePair("song_id", params[0]));
		nvps.add(new BasicNameValuePair("track_id", params[1]));
		nvps.add(new BasicNameValuePair("buy_link", params[2]));
		nvps.add(new BasicNameValuePair("country", params[3]));

		Log.i(TAG, "submitBuyLink :: song_id:" + params[0] + " track_id:" + params[1] + " country:" + params[3]);
		// The server's reply text becomes the task result; with no onPostExecute override, it can
		// be read only through get().
		return ServerUtilities.get(Statics.url("http://203.0.113.10/api/songs.php?"), nvps);
	}
}
