/*
 * Sends a follow or unfollow request for a pair of user IDs and then starts a data refresh.
 * doInBackground sends a follow GET request with follower_id, followed_id and the followed status.
 * It returns the raw response body, a no-connection message when offline, or null when the request
 * fails with an I/O-related error. onPostExecute closes the optional dialog, starts a new
 * UpdateLastestDataTask, and calls the overridable onSuccess whenever the result is non-null. If
 * this task is cancelled, onCancelled cancels the refresh and closes the dialog instead.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FollowUserTask extends AsyncTask<Void, Void, String> {
	private final String TAG = "FollowUserTask";
	private Context context;
	private ProgressDialog dialog;
	/**
	 * Set in onPostExecute; onCancelled cancels it if it was started.
	 */
	private UpdateLastestDataTask updateLastestDataTask;
	private int followerId;
	private int followedId;
	private int followStatus;

	public FollowUserTask(Context context, int followerId, int followedId, int followStatus, boolean bShowDialog) {
		Log.d(TAG, "FollowUserTask()");
		this.context = context;
		this.followerId = followerId;
		this.followedId = followedId;
		this.followStatus = followStatus;
		if (bShowDialog){
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
		}
		
	}

	@Override
	protected String doInBackground(Void... params) {
		String res = null;
		try {
			if (!Statics.isNetworkConnected(context)) {
				// This string is non-null, so onPostExecute still calls onSuccess when the device
				// is offline.
				res = "No Internet Connection!";
			} else {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				nvps.add(new BasicNameValuePair("function", "follow"));
				nvps.add(new BasicNameValuePair("follower_id",
						followerId+""));
				nvps.add(new BasicNameValuePair("followed_id",
						followedId+""));
				nvps.add(new BasicNameValuePair("followed",followStatus+""));

				String paramString = "";
				if (nvps != null) {
					paramString = URLEncodedUtils.format(nvps, HTTP.UTF_8);
				}
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramString);
				HttpResponse response = httpclient.execute(httpget);

				// The body is returned unparsed; unlike the playlist tasks, no message field is
				// checked here.
				res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}

		} catch (UnsupportedEncodingException e1) {
			// Each caught failure is only logged and res stays null, so onPostExecute skips
			// onSuccess but still starts the refresh.
			Log.e("Exception", "" + e1.getMessage());
		} catch (ClientProtocolException e1) {
			Log.e("ClientProtocolException", "" + e1.getMessage());
		} catch (IOException e1) {
			Log.e("IOException", "" + e1.getMessage());
			e1.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog!= null)
			dialog.show();
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog!= null)
			dialog.dismiss();
		
		if (updateLastestDataTask != null)
			updateLastestDataTask.cancel(true);
		// A new task object is needed for each refresh because an AsyncTask instance can be
		// executed only once.
		updateLastestDataTask = new UpdateLastestDataTask(context);
		updateLastestDataTask.execute();
		if (result != null)
			onSuccess();
	}
	
	public void onSuccess(){
		
	}
	
	@Override
	protected void onCancelled(String result) {
		// Runs instead of onPostExecute when this task is cancelled, so no new refresh starts and
		// onSuccess is not called.
		if (updateLastestDataTask != null)
			updateLastestDataTask.cancel(true);
		if (dialog!= null)
			dialog.dismiss();
	}

}
