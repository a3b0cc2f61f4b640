/*
 * Fetches a user's playlist list from the songs API and reconciles it with the playlists the User
 * already holds. doInBackground sends function=getUserPlaylists with the user's ID. A JSON object
 * reply returns the user unchanged. A JSON array reply is merged into the user's list, and then
 * the user is folded into the shared user cache in Statics when a cached copy exists.
 * onPostExecute passes the resulting User to two further tasks: one rewrites the user's playlist
 * rows in the database, and GetUserPlaylistsTracksTask loads each playlist's tracks. No network or
 * any exception gives null, and then neither task is started.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.Playlist;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetUserPlaylistsListTask extends AsyncTask<Void, Void, User>
{
	private final String TAG = "GetUserPlaylistsListTask";
	private User user;
	private Context context;
	/**
	 * Set at construction and used only to log when doInBackground starts more than one second
	 * later, which shows the AsyncTask queue was backed up.
	 */
	private long initTimeMillis;
	
	public GetUserPlaylistsListTask(Context context, User user)
	{
		Log.i(TAG, "GetUserPlaylistsListTask");
		this.user = user;
		this.context = context;
		initTimeMillis = System.currentTimeMillis();
	}
	
	@Override
	protected User doInBackground(Void... params)
	{	
		Log.d(TAG, "doInBackground()");
		long delay = System.currentTimeMillis() - initTimeMillis;
		if (delay > 1000)
		{
			Log.e("TagAsyncDelay", "GetUserPlaylistsListTask :: doInBackground :: called after delay:"+delay);
		}
		try
		{
			// Without a connection, control falls through to return null, so onPostExecute starts
			// nothing.
			if (Statics.isNetworkConnected(context))
			{
				HttpParams httpParameters = new BasicHttpParams();
				// The connect and read timeouts are both 20 seconds. A timeout throws, is caught
				// by the outer handler, and gives a null result.
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("function", "getUserPlaylists"));
				nvps.add(new BasicNameValuePair("user_id", ""+user.getID()));

				String paramString = "";

				if (nvps != null)
				{
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				}
				// The base address ends in '?', so the encoded pairs, for example
				// function=getUserPlaylists&user_id=42, become the query string.
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?") + paramString);
				HttpResponse response = httpclient.execute(httpget);
				String data = EntityUtils.toString(response.getEntity(), "UTF-8");

				try
				{
					JSONTokener tokener = new JSONTokener(data);
					Object jsonObj = tokener.nextValue();
					// A JSON object reply is not read further; the user comes back with its
					// playlists untouched, and the database rewrite and track fetch still run.
					if (jsonObj instanceof JSONObject)
					{
						return user;
					}
					else if (jsonObj instanceof JSONArray)
					{
						ArrayList<Playlist> playlists = Statics.getPlaylistFromJSON(data);
						if (user.getPlaylists()!=null)
						{
							// merge server playlists into the user's list, then drop ones no longer on the server
							for (int i=0; i<playlists.size(); i++)
							{
								Playlist playlist = playlists.get(i);
								boolean bPlaylistAlreadyExists = false;
								for (int j=0; j<user.getPlaylists().size(); j++)
								{
									Playlist userPlaylist = user.getPlaylists().get(j);
									if (playlist.getID() == userPlaylist.getID())
									{
										bPlaylistAlreadyExists = true;
										// Matching is by ID. The existing Playlist object stays in
										// the list and compareTo is called with the server copy;
										// its return value is not used.
										userPlaylist.compareTo(playlist);
										break;
									}
								}
								if (!bPlaylistAlreadyExists)
									user.getPlaylists().add(playlist);
							}
							
							// This second pass drops local playlists missing from the server.
							// Example: local [1,2,3] and server [2,4] become [1,2,3,4] after the
							// first pass and [2,4] after this one, keeping the original object for
							// 2.
							for (int i=0; i<user.getPlaylists().size(); i++)
							{
								Playlist userPlaylist = user.getPlaylists().get(i);
								boolean bPlaylistFound = false;
								for (int j=0; j<playlists.size(); j++)
								{
									Playlist playlist = playlists.get(j);
									if (userPlaylist.getID() == playlist.getID())
									{
										bPlaylistFound = true;
										break;
									}
								}
								if (!bPlaylistFound)
								{
									user.getPlaylists().remove(i);
									// Stepping i back re-checks the element that shifted into slot
									// i after remove(i). Without it, the entry right after each
									// removed one would be skipped.
									--i;
								}
							}
						}
						else
						{
							// On first load, the parsed server list becomes the user's list as it
							// is.
							user.setPlaylists(playlists);
						}
						// When the cache already holds a User for this fbid, the merged user is
						// folded into that cached object with compareTo. The cached object is
						// stored again and returned, so later tasks work on the shared instance.
						User userTmp = Statics.getUserFromHashUsers(user.getFbid());
						if (userTmp != null)
						{
							userTmp.compareTo(user);
							Statics.putUserInHashUsers(user.getFbid(), userTmp);
							return userTmp;
						}
						else
							return user;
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
		return null;
	}
	
	@Override
	protected void onPostExecute(User user)
	{
		if (user != null)
		{
			// Both tasks receive the same User instance.
			new AsynAddToDB(user).execute();
			new GetUserPlaylistsTracksTask(context, user, false).execute();//All non blocking tasks 
			
		}
		super.onPostExecute(user);
	}
	
	/**
	 * Makes the user's stored playlist rows match the in-memory list. All of the user's rows are
	 * deleted first and each current playlist is then inserted, so removals reach the database
	 * too.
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
			if (mUser!=null && mUser.getPlaylists()!=null)
			{
				DBAdapter dbAdapter = DBAdapter.getDbInstance(context);
				dbAdapter.deleteUserPlaylists(mUser);
				ArrayList<Playlist> playlists = mUser.getPlaylists();
				for (int i=0; i<playlists.size(); i++)
				{
					Playlist tmpPlaylist = playlists.get(i);
					dbAdapter.addUserPlaylist(tmpPlaylist, mUser);
				}
			}
			return null;
		}
	}
	
}
