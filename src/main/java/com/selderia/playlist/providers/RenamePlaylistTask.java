/*
 * Renames a playlist on the server while a cancelable progress dialog is shown. onPreExecute shows
 * the dialog, and doInBackground sends renamePlayList with the playlist id, the current user's id
 * and the new name. onPostExecute then dismisses the dialog. The returned text is not acted on
 * here.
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RenamePlaylistTask extends AsyncTask<Void, Void, String> {

	private ProgressDialog dialog;
	private int _playlistId;
    private Activity act; 
	private String _newName;
	
	/**
	 * The dialog is built here with the given Activity and only shown in onPreExecute.
	 */
	public RenamePlaylistTask(Activity act, int playlistId, String newName) {
		Log.i("check", "In RenamePlaylistTask");
		this.act = act;
		_playlistId = playlistId;
		dialog = new ProgressDialog(act);
		dialog.setMessage("Changing Playlist Name ...");
		// Cancelable lets the user close the dialog with back, but that does not stop the request,
		// which still runs to its end.
		dialog.setCancelable(true);
		_newName = newName;
	}

	@Override
	protected String doInBackground(Void... params) {
		// The result is "INTERNET CONNECTION ISSUE" offline, the JSON "message" on success, the
		// raw body if it is not an object with "message", or null if the request itself failed.
		String res = null;
		
		try {

			if(!Statics.isNetworkConnected(act)){
				res = "INTERNET CONNECTION ISSUE";
			}
			else{
                // No timeout params are passed, so the client's own defaults apply.
                HttpClient httpclient = new DefaultHttpClient();

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("function", "renamePlayList"));
                nvps.add(new BasicNameValuePair("playlist_id", _playlistId+""));
                // Statics.getCurrentUser() must be set; if it is null the exception is caught
                // below and the result stays null.
                nvps.add(new BasicNameValuePair("user_id", Statics.getCurrentUser().getID()+""));
                nvps.add(new BasicNameValuePair("playlist_name", _newName));

                String paramString = "";

                if (nvps != null) {
                    paramString = URLEncodedUtils.format(nvps, "UTF-8");
                }

                HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?") + paramString);

                HttpResponse response = httpclient.execute(httpget);

                String resp = EntityUtils.toString(response.getEntity(), "UTF-8");

                // The raw body is kept first so that a parse failure below still returns the
                // server's text.
                res = resp;
                
                JSONObject jObject = new JSONObject(resp);
                
                res = jObject.getString("message");
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return res;

	}

	@Override
	protected void onPostExecute(String result) {
		// isShowing is checked because the user may already have closed the cancelable dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		super.onPostExecute(result);
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog.show();
	}
	
}
