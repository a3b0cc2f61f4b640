/*
 * For every playlist of a user, requests its tracks from the songs API, sets the parsed artists on
 * the Playlist, and then stores playlists, artists and songs through DBAdapter. Requests run one
 * after another, one per playlist, each with its own client and 20-second timeouts. A failure for
 * one playlist is logged and the loop moves on to the next. An optional ProgressDialog is shown in
 * onPreExecute and dismissed in onPostExecute, which always starts the database step. That step
 * writes nothing if this task was cancelled.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.PlaylistArtist;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetUserPlaylistsTracksTask extends AsyncTask<Void, Void, User>
{
	private final String TAG = "GetUserPlaylistsTracksTask";
	private User user;
	private Context context;
	/**
	 * Stays null when bShowDialog is false; every later use checks for null first.
	 */
	private ProgressDialog dialog;
	private long initTimeMillis;
	
	public GetUserPlaylistsTracksTask(Context context, User user, boolean bShowDialog)
	{
		Log.i(TAG, "GetUsersSongsFromPlaylistsTask");
		this.user = user;
		this.context = context;
		if (bShowDialog)
		{
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading Songs of Playlists ...");
			dialog.setCancelable(true);
		}
		initTimeMillis = System.currentTimeMillis();
	}
	
	@Override
	protected User doInBackground(Void... params)
	{	
		Log.d(TAG, "doInBackground()");
		long delay = System.currentTimeMillis() - initTimeMillis;
		if (delay > 1000)
		{
			Log.e("TagAsyncDelay", "GetUserPlaylistsTracksTask :: doInBackground :: called after delay:"+delay);
		}
		// A null user or playlist list skips all fetching, and the same null or empty user is
		// handed to the database step.
		if (user!=null && user.getPlaylists()!=null)
		{
			for (int i=0; i<user.getPlaylists().size(); i++)
			{
				Playlist playlist = user.getPlaylists().get(i);
				try
				{
					// Connectivity is checked again for each playlist. Losing the network part-way
					// skips the remaining playlists, and each one keeps the artists it already
					// had.
					if (Statics.isNetworkConnected(context))
					{
						HttpParams httpParameters = new BasicHttpParams();
						int timeoutConnection = 20000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						int timeoutSocket = 20000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						HttpClient httpclient = new DefaultHttpClient(httpParameters);
						ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("function", "getUserPlaylistTracks"));
						nvps.add(new BasicNameValuePair("playlist_id", ""+playlist.getID()));
	
						String paramString = "";
	
						if (nvps != null)
						{
							paramString = URLEncodedUtils.format(nvps, "UTF-8");
						}
						HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?") + paramString);
	
						HttpResponse response = httpclient.execute(httpget);
						String data = EntityUtils.toString(response.getEntity(), "UTF-8");
	
						try
						{
							JSONObject jsonObj = new JSONObject(data);
	
							// A reply with a "message" key counts as having no tracks. The
							// playlist keeps its current artists and the loop goes on to the next
							// playlist.
							if (jsonObj.has("message"))
							{
								continue;
							}
							else 
							{
								ArrayList<PlaylistArtist> artists = Statics.getPlaylistArtistFromJSON(new JSONObject(data), user.getID(), playlist.getID());
								// Replaces the playlist's artist list outright, unlike the merge
								// done in GetUserSongsFromPlaylistsListTask.
								playlist.setArtists(artists);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// The user is returned even when some or all requests failed, so the database step still
		// runs with whatever artists were set.
		return user;
	}
	
	@Override
	protected void onPostExecute(User result)
	{
		if (dialog!=null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		new AsynAddToDB(result).execute();
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (dialog!=null)
			dialog.show();

	}
	
	/**
	 * Rewrites all of the user's playlists. For each playlist it inserts the row, clears the
	 * playlist's old artists and songs, inserts each artist, collects every artist's songs, and
	 * bulk-inserts them.
	 */
	public class AsynAddToDB extends AsyncTask<Void, Void, Void>
	{
		private User mUser;
		
		public AsynAddToDB(User user)
		{
			mUser = user;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Checks the outer task's cancel flag, so cancelling the fetch task before this step
			// runs skips every write.
			if (!GetUserPlaylistsTracksTask.this.isCancelled() && mUser!=null && mUser.getPlaylists()!=null)
			{
				DBAdapter dbAdapter = DBAdapter.getDbInstance(context);
				dbAdapter.deleteUserPlaylists(mUser);
				ArrayList<Playlist> playlists = mUser.getPlaylists();
				for (int i=0; i<playlists.size(); i++)
				{
					Playlist tmpPlaylist = playlists.get(i);
					dbAdapter.addUserPlaylist(tmpPlaylist, mUser);
					dbAdapter.removeAllArtistAndSongOfPlaylist(tmpPlaylist);
					ArrayList<PlaylistArSong> playlistArSongs = new ArrayList<PlaylistArSong>();
					if (tmpPlaylist.getArtists()!=null)
					{
						for (PlaylistArtist artist: tmpPlaylist.getArtists())
						{
							dbAdapter.addPlaylistArtist(artist, user);
							playlistArSongs.addAll(artist.getSongs());
						}
						dbAdapter.AddPLArtSongArrs(playlistArSongs);
						// The track count is the total number of songs across artists. Example:
						// artists with 3 and 5 songs give 8. Playlists with null artists keep
						// their previous count and get no song rows.
						tmpPlaylist.setNumberOfTracks(playlistArSongs.size());
					}
				}
			}
			return null;
		}
	}
	
}
