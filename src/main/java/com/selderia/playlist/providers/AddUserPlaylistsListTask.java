/*
 * Creates on the server every playlist the user has saved locally without a server ID, then swaps
 * in the server's version everywhere. It reads the user's playlists from the local database and
 * sends an addPlayList GET request for each one whose ID is -1. On success it builds a Playlist
 * from the JSON reply, keeping the local row's DB_id. That object overwrites the database row, is
 * copied onto the matching entries in the user's in-memory list, and replaces the entry in the
 * working list. The finished list is set on the user and on the cached user with the same fbid,
 * and that cached user is returned when present. Null means offline, no local playlists, or a
 * thrown error.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.Utils;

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

public class AddUserPlaylistsListTask extends AsyncTask<Void, Void, User> {
	private final String TAG = "AddUserPlaylistsListTask";
	private Context context;
	private User user;
	private ProgressDialog dialog;

	/**
	 * When bShowDialog is false no dialog is built, and the later show and dismiss calls are
	 * skipped by their null checks.
	 */
	public AddUserPlaylistsListTask(Context context, User user, boolean bShowDialog) {
		Log.d(TAG, "AddUserPlaylistsListTask");
		this.user = user;
		this.context = context;
		if (bShowDialog){
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
		}
	}

	@Override
	protected User doInBackground(Void... params) {
		try {
			if (Statics.isNetworkConnected(context)) {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				DBAdapter adapter = DBAdapter.getDbInstance(context);
				ArrayList<Playlist> locallySaved = adapter.getUserPlaylists(user.getID());
				// Null from the database ends the task with null and leaves the user's playlists
				// unchanged.
				if (locallySaved == null){
					return null;
				}
				HttpResponse response;
				String responseBody;
				
				String paramString = "";
								
				// iterate over a copy, the list itself gets entries replaced
				for (Playlist pl: new ArrayList<Playlist>(locallySaved)){
					if (pl.getID() == -1){
						String userId = user.getID()+"";
						// The name is passed through Utils.normalizeString before sending, while
						// the name stored afterwards is the one the server returns.
						String playlistName = Utils.normalizeString(pl.getPlaylistName());
						
						ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

						nvps.add(new BasicNameValuePair("function",
								"addPlayList"));
						nvps.add(new BasicNameValuePair("user_id",userId));
						nvps.add(new BasicNameValuePair("playlist_name",playlistName));
						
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
						
						if (message.contains("Playlist successfully added")) {
							JSONObject play = json.getJSONObject("Playlist");
							
							Playlist responsePl = new Playlist();
							
							// The reply carries numeric fields as strings, so a non-numeric id or
							// date_added throws here and ends the whole task with null.
							responsePl.setID(Integer.parseInt(play.getString("id")));
							responsePl.setUserId(play.getString("user_id"));
							responsePl.setPlaylistName(play.getString("playlist_name"));
							responsePl.setDateAdded(Long.parseLong(play.getString("date_added")));
							
							// A newly created playlist starts with zero tracks, an empty avatar
							// and a lastUpdated of 0.
							responsePl.setLastUpdated(0);
							responsePl.setArtistAvatar("");
							responsePl.setNumberOfTracks(0);
							// Carrying over DB_id keeps the new object tied to the same local row
							// that updatePlaylistById overwrites.
							responsePl.setDB_id(pl.getDB_id());
							
							adapter.updatePlaylistById(pl.getDB_id(), responsePl);
							updatePlaylistInModel(responsePl);
							// The server version is appended at the end, so a created playlist
							// moves to the end of the returned list.
							locallySaved.remove(pl);
							locallySaved.add(responsePl);
						}
					}
				}
				user.setPlaylists(locallySaved);
				// When a cached user exists for this fbid, it receives the same list and is
				// returned instead of the user passed in.
				User userTmp = Statics.getUserFromHashUsers(user.getFbid());
				if (userTmp != null){
					userTmp.setPlaylists(locallySaved);
					Statics.putUserInHashUsers(user.getFbid(), userTmp);
					return userTmp;
				}
				return user;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(User user) {
		super.onPostExecute(user);
		if (dialog!= null)
			dialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog!= null)
			dialog.show();
	}

	/**
	 * Matches by exact playlist name, so every in-memory playlist with that name gets all fields
	 * copied from the server object, including its DB_id.
	 */
	public void updatePlaylistInModel(Playlist responsePl) {
		ArrayList<Playlist> playlists = user.getPlaylists();		
		for (int i=0;i < playlists.size();i++){
			Playlist pl = playlists.get(i);
			if (pl.getPlaylistName().equals(responsePl.getPlaylistName())){
				pl.setID(responsePl.getID());
				pl.setUserId(responsePl.getUserId());
				pl.setPlaylistName(responsePl.getPlaylistName());
				pl.setDateAdded(responsePl.getDateAdded());
				pl.setLastUpdated(responsePl.getLastUpdated());
				pl.setArtistAvatar(responsePl.getArtistAvatar());
				pl.setNumberOfTracks(responsePl.getNumberOfTracks());
				pl.setDB_id(responsePl.getDB_id());
			}
		}
	}
}
