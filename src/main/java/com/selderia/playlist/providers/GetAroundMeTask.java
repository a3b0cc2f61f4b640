/*
 * Fetches the users near the last stored location, within the configured radius, from a remote web
 * service on a background thread, and passes the parsed list to onSuccess on the UI thread. The
 * constructor reads the radius and preferences, and onPreExecute creates the list. doInBackground
 * fills the list through Statics.getDataFromJSON. onPostExecute shows any error text as a toast
 * and then always calls onSuccess, so the list may be empty when the request was skipped or
 * failed.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.SettingsManager;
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

public class GetAroundMeTask extends AsyncTask<Void, Void, String> {
	public static boolean ALL_USER = true;
	public static boolean WITHOUT_FOLLOW = false;

	private final String TAG = "GetAroundMeTask";
	private Activity activity;
	private ArrayList<User> users;
	private int radius;
	/**
	 * Supplies the stored FB_ID and last latitude and longitude used as request parameters.
	 */
	private SharedPreferences prefs;

	public GetAroundMeTask(Activity activity, boolean type, boolean byFB) {
		this.activity = activity;
		// The radius is read once here, so a settings change after construction does not affect
		// this task.
		radius = SettingsManager.getInstance(activity).getAroundMeRadius();
		prefs = Statics.getMusicMapPrefs(activity);
		Log.d(TAG, "GetAroundMeTask()");
	}

	protected void onPreExecute() {
		// Created before doInBackground runs, so onPostExecute always hands onSuccess a non-null
		// list, even after an error.
		users = new ArrayList<User>();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Null means no error to show; any non-null text becomes a toast in onPostExecute.
		String err = null;
		try {
			if(!Statics.isNetworkConnected(activity))
				err = "Network unavaiable!";
			else {
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect and the read timeouts are 20000 ms, that is 20 seconds each.
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				String fbid = prefs.getString("FB_ID", "");
				// With no stored location both coordinates default to "0", so the search is then
				// centred at 0,0.
				String lastLat = prefs.getString("LAST_LATITUDE", "0");
				String lastLong = prefs.getString("LAST_LONGITUDE", "0");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("function", "getNearByUsers"));
				nvps.add(new BasicNameValuePair("fbid", fbid));
				nvps.add(new BasicNameValuePair("lat", lastLat));
				nvps.add(new BasicNameValuePair("long", lastLong));
				nvps.add(new BasicNameValuePair("radius", radius + ""));

				String paramString = "";
				if (nvps != null) {
					// Produces a query such as
					// function=getNearByUsers&fbid=...&lat=...&long=...&radius=5, with values
					// URL-encoded as UTF-8.
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				}

				Log.i(TAG, "getNearByUsers FinalLink: http://203.0.113.10/api/users.php?" + paramString);
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramString);

				// When the task is cancelled or the activity is finishing, no request is sent; err
				// stays null, so no toast appears and the list stays empty.
				if(!isCancelled() && !activity.isFinishing()) {
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
						String line = null;
						StringBuilder sb = new StringBuilder("");

						// Joins the whole body with newline separators; the trailing newline is
						// removed by trim before parsing.
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so
						// the returned null never reaches the toast.
						if(isCancelled())
							return null;
						// Adds the users parsed from the JSON body to the users list, passing this
						// task and an empty fbid.
						Statics.getDataFromJSON(this, sb.toString().trim(), "", users, null);
						Log.i(TAG, "users size: " + users.size());
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException" + e.getMessage());
			err = e.getMessage();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException" + e.getMessage());
			err = e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, "IOException" + e.getMessage());
			e.printStackTrace();
			err = e.getMessage();
		}

		return err;
	}

	protected void onPostExecute(String err) {
		if(err != null)
			Toast.makeText(activity, ""+err, Toast.LENGTH_LONG).show();
		// Called even after an error, with whatever users were collected before it.
		onSuccess(users);
	}

	/**
	 * Empty hook for callers to override to receive the users.
	 */
	public void onSuccess(ArrayList<User> users) {
	}
}
