package com.selderia.playlist.providers;

import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.Statics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Stores a song's 7digital track id and buy link for a country ("us" or "gb") on the server.
 * execute(songId, trackId, buyLink, country).
 */
public class SubmitSongBuyLink extends AsyncTask<String, Void, String> {

	private final String TAG = "SubmitSongBuyLink";

	@Override
	protected String doInBackground(String... params) {

		String res = "";

		try {
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("function", "submitBuyLink"));
			nvps.add(new BasicNameValuePair("song_id", params[0]));
			nvps.add(new BasicNameValuePair("track_id", params[1]));
			nvps.add(new BasicNameValuePair("buy_link", params[2]));
			nvps.add(new BasicNameValuePair("country", params[3]));

			String paramStr = URLEncodedUtils.format(nvps, "UTF-8");

			Log.i(TAG, "submitBuyLink :: song_id:" + params[0] + " track_id:" + params[1] + " country:" + params[3]);
			HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?") + paramStr);

			HttpResponse response = httpclient.execute(httpget);

			res = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
			e.printStackTrace();
		}

		return res;
	}
}
