/*
 * Fetches the users tied to a given user id and artist from the getGlobalPlaylistUsers service,
 * parses them through Statics.getDataFromJSON into globalUsers, and delivers that list to
 * onSuccess. When MainActivity has a live instance, it shows a toast as the request starts.
 * onPostExecute passes the list on whatever doInBackground returned, so after an error or skip the
 * list is empty or partial.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class GetGlobalUserTask extends AsyncTask<Void, Void, String> {
	private final String TAG = "GetGlobalUserTask";

	private Activity activity;
	private ArrayList<User> globalUsers;
	private int userId;
	/**
	 * The constructor does not set this field, so it holds null when it is passed to
	 * getDataFromJSON.
	 */
	private String fbid;
	private Artist artist;

	public GetGlobalUserTask(Activity activity, int userId, Artist artist) {
		this.activity = activity;
		this.userId = userId;
		this.artist = artist;
		Log.i(TAG, "GetGlobalUserTask()");
	}

	protected void onPreExecute() {
		// Created before doInBackground so that onPostExecute always passes a non-null list.
		globalUsers = new ArrayList<User>();
	}

	@Override
	protected String doInBackground(Void... params) {
		String err = null;
		try {
			// With no network or no artist the task returns at once, and onSuccess later gets the
			// empty list.
			if(!Statics.isNetworkConnected(activity) || artist == null)
				return null;

			// mainActivity is a static reference and may be null, so the toast is shown only when
			// an instance exists.
			if(MainActivity.mainActivity != null)
				MainActivity.mainActivity.showToastOnUiThread("Starting web service getGlobalPlaylistUsers");

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("function", "getGlobalPlaylistUsers"));
			nvps.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
			// The artist is sent by its numeric id, turned into a string by concatenation.
			nvps.add(new BasicNameValuePair("artist_id", artist.getID() + ""));

			String paramString = "";
			if (nvps != null) {
				paramString = URLEncodedUtils.format(nvps, "UTF-8");
			}

			Log.i(TAG, "getUserByType FinalLink: http://203.0.113.10/api/artists.php?" + paramString);
			HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
				String line = null;
				StringBuilder sb = new StringBuilder("");

				// Builds the full body with newline separators, which trim then removes from the
				// end.
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				// A cancel after the download skips parsing, and AsyncTask then skips
				// onPostExecute.
				if(isCancelled())
					return null;

				// Adds the users parsed from the body to globalUsers, using this task and the fbid
				// field.
				Statics.getDataFromJSON(this, sb.toString().trim(), fbid, globalUsers, null);
			}
			// Set to "OK" even when the response had no entity and nothing was parsed.
			err = "OK";
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
			err = e.getMessage();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: " + e.getMessage());
			err = e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
			e.printStackTrace();
			err = e.getMessage();
		}

		return err;
	}

	protected void onPostExecute(String err) {
		// err is not passed on, so callers only see the list.
		onSuccess(globalUsers);
	}

	/**
	 * Empty hook for callers to override to receive the users.
	 */
	public void onSuccess(ArrayList<User> users) {
	}
}
