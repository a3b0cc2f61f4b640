/*
 * Refreshes one selected playlist. It requests that playlist's tracks, merges the returned artists
 * into the existing Playlist through comparePlaylistArtists, and stores it. A reply containing
 * "message" gives null. Otherwise the same Playlist object is returned, including after a failed
 * request or without a network, in which case it is unchanged. onPostExecute dismisses the
 * optional dialog and starts AsynAddToDB, which writes only when the result is non-null. It leaves
 * the user's other stored playlists alone and replaces only this playlist's artists and songs.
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

public class GetUserSongsFromPlaylistsListTask extends AsyncTask<Void, Void, Playlist>
{
	private final String TAG = "GetUserSongsFromPlaylistsListTask";
	private User user;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * Updated in place and also returned as the result, so callers holding this reference see the
	 * merged artists.
	 */
	private Playlist _playlist;
	
	public GetUserSongsFromPlaylistsListTask(Context context, User user, Playlist selectedPlaylist, boolean bShowDialog)
	{
		Log.i(TAG, "GetUsersSongsFromPlaylistsTask");
		this.user = user;
		this.context = context;
		this._playlist = selectedPlaylist;
		if (bShowDialog)
		{
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading Songs From Playlist ...");
			dialog.setCancelable(true);
		}
	}
	
	@Override
	protected Playlist doInBackground(Void... params)
	{	
		try
		{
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
				// A null selectedPlaylist throws here. The exception is caught below and the null
				// _playlist is returned, so nothing is written.
				nvps.add(new BasicNameValuePair("playlist_id", ""+_playlist.getID()));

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

					if (jsonObj.has("message"))
					{
						// Returning null makes AsynAddToDB skip the write, so the stored rows for
						// this playlist stay as they were.
						return null;
					}
					else 
					{
						ArrayList<PlaylistArtist> artists = Statics.getPlaylistArtistFromJSON(jsonObj, user.getID(), _playlist.getID());
						// Logs "0" when the parser returns null.
						Log.i(TAG, "artistsSize:"+(artists==null?"0":artists.size()+""));
						// Merges into the current artists rather than replacing them, unlike
						// setArtists in GetUserPlaylistsTracksTask.
						_playlist.comparePlaylistArtists(artists);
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
		// Also reached after exceptions or with no network, returning the playlist unmodified; it
		// is still written to the database.
		return _playlist;
	}
	
	@Override
	protected void onPostExecute(Playlist result)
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
	
	public void onSuccess(User result)
	{
		
	}
	
	
	public class AsynAddToDB extends AsyncTask<Void, Void, Void>
	{
		private Playlist seldeRia;
		
		public AsynAddToDB(Playlist playList)
		{
			seldeRia = playList;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (seldeRia!=null)
			{
				DBAdapter dbAdapter = DBAdapter.getDbInstance(context);
				// Only this playlist row is added for the user, with no deletion of the user's
				// other playlists first.
				dbAdapter.addUserPlaylist(seldeRia, user);
				dbAdapter.removeAllArtistAndSongOfPlaylist(seldeRia);
				ArrayList<PlaylistArSong> playlistArSongArrs = new ArrayList<PlaylistArSong>();
				if (seldeRia.getArtists() != null)
				{
					for (PlaylistArtist artist: seldeRia.getArtists())
					{
						dbAdapter.addPlaylistArtist(artist, user);
						playlistArSongArrs.addAll(artist.getSongs());
					}
					dbAdapter.AddPLArtSongArrs(playlistArSongArrs);
					// Set to the total song count across artists. Example: artists with 2 and 4
					// songs give 6. A null artist list leaves the count and the song rows
					// untouched.
					seldeRia.setNumberOfTracks(playlistArSongArrs.size());
				}
			}
			return null;
		}
	}
	
}
