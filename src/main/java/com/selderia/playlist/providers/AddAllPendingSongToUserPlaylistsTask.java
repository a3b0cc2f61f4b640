/*
 * Pushes every locally queued playlist track to the server in the background. For each of the
 * user's playlists that already has a server ID, it reads that playlist's songs from the local
 * database. It sends one addTrackToPlaylist GET request for each song whose sync flag is -1. On a
 * success message it marks the song synced in the database and raises the playlist's in-memory
 * track count by one. doInBackground returns "success" when it ran while connected, and null when
 * offline or when any request or parse throws.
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

public class AddAllPendingSongToUserPlaylistsTask extends
		AsyncTask<Void, Void,String> {
	private Context context;
	User user;
	
	public AddAllPendingSongToUserPlaylistsTask(Context context,User user) {
		Log.i("check", "In " + "AddAllPendingSongToUserPlaylistsTask");
		this.user = user;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {

		try { 
			if (Statics.isNetworkConnected(context)) {

				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts are in milliseconds, so each request waits up to 20 seconds to
				// connect and up to 20 seconds between received data.
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				ArrayList<Playlist> playlists = user.getPlaylists();
				HttpResponse response;
				String responseBody;
				String paramString = "";
				DBAdapter dbAdapter = DBAdapter.getDbInstance(context);
				int i=0;
				for (i=0;i<playlists.size();i++){
					Playlist pl = playlists.get(i);
					// An ID of -1 marks a playlist not yet created on the server, so its tracks
					// are skipped: there is no server playlist_id to send.
					if (pl.getID() != -1){
						ArrayList<PlaylistArSong> pendingSongs= dbAdapter.getPlaylistSongs(user, pl.getID());
						for (PlaylistArSong song: pendingSongs){
							// Only songs flagged -1 are sent; after a confirmed add the flag
							// becomes 1, so a later run does not resend them.
							if (song.getIsSynch() == -1){
								ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

								nvps.add(new BasicNameValuePair("function",
										"addTrackToPlaylist"));
								nvps.add(new BasicNameValuePair("user_id",user.getID()+""));
								nvps.add(new BasicNameValuePair("playlist_id",pl.getID()+""));
								nvps.add(new BasicNameValuePair("song_id",song.getID()+""));
								
								paramString = "";
								if (nvps != null) {
									paramString = URLEncodedUtils.format(nvps,
											HTTP.UTF_8);
								}

								HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?")
										+ paramString);
								response = httpclient.execute(httpget);

								responseBody = EntityUtils.toString(
										response.getEntity(), HTTP.UTF_8);
								JSONObject json = new JSONObject(responseBody);
								String message = json.getString("message");
								// Any other message leaves the song flagged -1, so the next run
								// retries it.
								if (message.contains("Track successfully added")) {
									song.setIsSynch(1);
									dbAdapter.updatePlaylistSong(song);
									pl.setNumberOfTracks(pl.getNumberOfTracks()+1);
								}
							}
						}
					}
				}
				
				return "success";
			} 
		} catch (Exception e) {
			// One exception stops the remaining playlists and songs and the task returns null, but
			// songs already updated keep their new state in the database and in memory.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Empty method that nothing in this class calls.
	 */
	public void onSuccess(User user) {
	}

	
}
