/*
 * Sends the pending tracks of one playlist to the server and builds a short text summary of the
 * outcome. It loads the playlist's songs from the local database and issues an addTrackToPlaylist
 * GET request for each song flagged -1. On a success message it marks the song synced, sets the
 * current user's ID on it and saves it. Every other reply is counted as already present. The two
 * counters feed the string returned from doInBackground, which is empty when nothing was sent or
 * the device is offline.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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
import org.json.JSONObject;

public class AddSongToUserPlaylistTask extends
		AsyncTask<Void, Void,String> {
	private final String TAG = "AddSongToUserPlaylistTask";
	private Context context;
	private User user;
	private Playlist _playlist;
	/**
	 * The counters are read after the try block, so a failure partway through still reports the
	 * songs handled before it.
	 */
	private int successfullyAdded =0;
	private int alreadyExists=0;
	
	
	public AddSongToUserPlaylistTask(Context context,User user,Playlist pl) {
		Log.i(TAG, "AddSongToUserPlaylistTask");
		this.user = user;
		this.context = context;
		_playlist = pl;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try { 
			if (Statics.isNetworkConnected(context)) {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse response;
				String responseBody;
				String paramString = "";
				DBAdapter dbAdapter = DBAdapter.getDbInstance(context);
				// A playlist with ID -1 exists only locally, so nothing is sent and the result is
				// an empty string.
				if (_playlist.getID() != -1){
					ArrayList<PlaylistArSong> pendingSongs= dbAdapter.getPlaylistSongs(user, _playlist.getID());
					for (PlaylistArSong song: pendingSongs){
						if (song.getIsSynch() == -1){
							ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

							nvps.add(new BasicNameValuePair("function",
									"addTrackToPlaylist"));
							nvps.add(new BasicNameValuePair("user_id",user.getID()+""));
							nvps.add(new BasicNameValuePair("playlist_id",_playlist.getID()+""));
							nvps.add(new BasicNameValuePair("song_id",song.getID()+""));
							
							paramString = "";
							if (nvps != null) {
								paramString = URLEncodedUtils.format(nvps,
										HTTP.UTF_8);
							}
							Log.i(TAG, "URL: " + "http://203.0.113.10/api/songs.php?"+ paramString);

							HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?")+ paramString);
							response = httpclient.execute(httpget);

							responseBody = EntityUtils.toString(
									response.getEntity(), HTTP.UTF_8);
							
							
							Log.i(TAG, "Response: " + responseBody);
					
							JSONObject json = new JSONObject(responseBody);
							String message = json.getString("message");
							if (message.contains("Track successfully added")) {
								song.setIsSynch(1);
								// The user ID is written back together with the sync flag before
								// the row is updated.
								song.setUserId(user.getID());
								dbAdapter.updatePlaylistSong(song);
								successfullyAdded++;
							}
							else{
								// Every reply without the success text lands here, whatever the
								// server's actual reason was.
								alreadyExists++;
							}
						}
					}
				}
				
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: 3 added and 1 not gives "3 Tracks added successfully, 1 Track already exists in
		// playlist". With 0 added and 2 not, the string begins with ", 2 Tracks already exists in
		// playlist".
		StringBuilder resultMessage = new StringBuilder();
		if (successfullyAdded >1){
			resultMessage.append(successfullyAdded+" Tracks added successfully");
		}
		else if (successfullyAdded >0){
			resultMessage.append(successfullyAdded+" Track added successfully");
		}
		if (alreadyExists >1){
			resultMessage.append(", "+alreadyExists+" Tracks already exists in playlist");
		}
		else if (alreadyExists >0){
			resultMessage.append(", "+alreadyExists+" Track already exists in playlist");
		}
		
		return resultMessage.toString();
	}
	
	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public void onSuccess(User user) {
	}

	
}
