/*
 * Asks the server to delete one playlist by ID while a non-cancelable progress dialog is shown.
 * doInBackground can return the message field of the JSON reply, or a fixed connection-error
 * string when offline. If the reply cannot be parsed or lacks a message, it returns the raw body.
 * It returns null when the request itself fails. onPostExecute only closes the dialog.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.app.ProgressDialog;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeletePlaylistTask extends AsyncTask<Void, Void, String> {
	private int _playlistId;
	private Activity act;
	private ProgressDialog dialog;

	public DeletePlaylistTask(Activity act,int playlistId) {
		Log.i("check", "In " + "DeletePlaylistTask");
		this.act = act;
		this._playlistId = playlistId;
		// The dialog is always built and cannot be cancelled, so it stays on screen until
		// onPostExecute closes it.
		dialog = new ProgressDialog(act);
		dialog.setMessage("Loading...");
		dialog.setCancelable(false);
	}

	@Override
	protected String doInBackground(Void... params) {
		String res = null;
		try {
			if (!Statics.isNetworkConnected(act)) {
				res ="INTERNET CONNECTION ISSUE";
			} else {

				// No timeouts are set here, unlike the other tasks, so the client's own defaults
				// apply.
				HttpClient httpclient = new DefaultHttpClient();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				nvps.add(new BasicNameValuePair("function", "deletePlayList"));
				nvps.add(new BasicNameValuePair("playlist_id", _playlistId+""));
				String paramString = "";
				if (nvps != null) {
					paramString = URLEncodedUtils.format(nvps, HTTP.UTF_8);
				}
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?") + paramString);
				HttpResponse response = httpclient.execute(httpget);

				res = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

				JSONObject json;

				
				json = new JSONObject(res);
				 // res is reused: if parsing or the message lookup throws, it still holds the raw
				 // response body, and that is what is returned.
				 res = json.getString("message");
				

			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPostExecute(String response) {
		// The isShowing check avoids dismissing a dialog that is already closed.
		if (dialog != null ){
			if (dialog.isShowing())
				dialog.dismiss();
		}
		super.onPostExecute(response);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog.show();
	}

	



}
