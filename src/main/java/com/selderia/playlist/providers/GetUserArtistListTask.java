/*
 * Fetches a user's artist list from the server on a background thread, merges it into the user
 * held in the Statics cache, and then stores the result locally. The constructor captures the
 * context, the ids and the flags. onPreExecute shows the optional dialog, and doInBackground
 * builds the query, downloads and parses the JSON and merges artists. onPostExecute dismisses the
 * dialog, hands the user to onSuccess and starts AsynAddToDB to write it through DBAdapter. When
 * the artist response cannot be parsed, getSongs instead fills songs into the cached user's
 * existing artists, and the task yields null.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserArtistListTask extends AsyncTask<Void,Void,User> {

	private final String TAG = "GetUserArtistListTask";
	private Context context;
	private ProgressDialog dialog;
	/**
	 * Chooses which request is sent; set in the constructor to true when fbid equals
	 * Statics.curUserFbId.
	 */
	private boolean isCurrentUser = true;
	private String fbId="";
	private String curUserId;
	/**
	 * When true, both the artist request and the songs request carry flag=1.
	 */
	private Boolean bFetchOnlyLatest = false;
	private String userId;
	/**
	 * Construction time, compared at the start of doInBackground to log a warning when the task
	 * starts more than one second after it was created.
	 */
	private long initTimeMillis;
	

	/**
	 * fbid must be non-null because equals is called on it, and Statics.getCurrentUser() must
	 * return a user; the dialog exists only when bShowDialog is true, so later code checks it for
	 * null.
	 */
	public GetUserArtistListTask(Context context, String fbid,String userid,
			boolean bShowDialog, boolean bFetchOnlyLatest) {

		Log.i("GetUserArtistListTask", TAG+"()");
		this.context = context;
		this.isCurrentUser = fbid.equals(Statics.curUserFbId);
		this.fbId = fbid;
		this.userId=userid;
		curUserId = Statics.getCurrentUser().getID()+"";
		this.bFetchOnlyLatest = bFetchOnlyLatest;
		if(bShowDialog){
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading...");
			dialog.setCancelable(true);
		}
		initTimeMillis = System.currentTimeMillis();
	}


	@Override
	protected User doInBackground(Void... params) {
		
		long calledTimeDiff = System.currentTimeMillis() - initTimeMillis;
		if (calledTimeDiff > 1000) {
			Log.e("TagAsyncDelay", TAG+" :: doInBackground :: called after delay:"+calledTimeDiff);
		}

		try {
			if(Statics.isNetworkConnected(context))
			{
				// Connection timeout is 20 s and read timeout 120 s here, longer than the 20 s
				// read timeout getSongs uses.
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 120000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// The current user is requested by fbid plus their own id; another user is
				// requested by userid, with the device owner's id sent as device_user_id.
				if(isCurrentUser)
				{
					nvps.add(new BasicNameValuePair("function", "getArtists"));
					nvps.add(new BasicNameValuePair("fbid", fbId));
					nvps.add(new BasicNameValuePair("user_id", curUserId));
				}
				else
				{
					nvps.add(new BasicNameValuePair("function", "getOthersArtists"));
					nvps.add(new BasicNameValuePair("user_id", userId));
					nvps.add(new BasicNameValuePair("device_user_id", curUserId));
				}
				if(bFetchOnlyLatest)
					nvps.add(new BasicNameValuePair("flag","1"));
				String paramString = "";
				if (nvps != null) {
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				}
				Log.i(TAG,(isCurrentUser ? "getArtists" : "getOthersArtists")+" FinalLink: "+"http://203.0.113.10/api/artists.php?" + paramString);
				// Checked before the request so that a task cancelled in the meantime returns null
				// without any network traffic.
				if (isCancelled()) {
					return null;
				}
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?")
						+ paramString);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				String m_response_str = EntityUtils.toString(entity, "UTF-8");
				Log.i(TAG,(isCurrentUser ? "getArtists" : "getOthersArtists")
						+" :: response: "+m_response_str);
				
				// Size is bytes times 0.001, so a 2048-byte body in the default charset logs as
				// 2.048 KB.
				String dataSizeInKbs = String.format(Locale.getDefault(), "%.03f KB", 0.001f*m_response_str.getBytes().length);
				Log.d("TagArtists", "downloaded artists data of " + dataSizeInKbs);

				if (isCancelled()) {
					return null;
				}

				JSONArray jArray;
				try {
					// Only the first element of the response array is used; a body that is not an
					// array, or an empty array, throws and goes to the fallback below.
					jArray = new JSONArray(m_response_str);
					JSONObject jObject = jArray.getJSONObject(0);
					// The object merged into comes from the Statics cache by fbid, not from the
					// response; if it is absent, the later getFbid call throws into the outer
					// catch and the fallback runs.
					User user = Statics.getUserFromHashUsers(fbId);
					try {
						ArrayList<Artist> listArtists = Statics.getArtistFromJSON(jObject,user);
						if(listArtists!=null && listArtists.size()>0)
						{
							ArrayList<Artist> arListArtistLocal = user.getArtists();
							if(arListArtistLocal==null)
							{
								arListArtistLocal = new ArrayList<Artist>();
								user.setArtists(arListArtistLocal);
							}
							// Artists are matched by ID. If the local copy has no more songs than
							// the server copy, the local one is removed; otherwise the server one
							// is dropped. Example: local artist 5 with 3 songs against server
							// artist 5 with 4 means local is removed and the server entry is added
							// by addAll, while local 4 against server 3 keeps the local one. The
							// i-- and ii-- keep indices on the element that shifted into the
							// removed slot.
							for(int i=0;i<arListArtistLocal.size();i++){
								for(int ii=0;ii<listArtists.size();ii++){
									if(arListArtistLocal.get(i).getID()==listArtists.get(ii).getID())
									{
										int songsSizeLocal = 0;
										int songsSizeServer = 0;
										if(arListArtistLocal.get(i).getSongs()!=null)
												songsSizeLocal = arListArtistLocal.get(i).getSongs().size();
										if(listArtists.get(ii).getSongs()!=null)
												songsSizeServer = listArtists.get(ii).getSongs().size();
										if(songsSizeLocal<=songsSizeServer)
										{
											arListArtistLocal.remove(i);
											i--;
											break;
										}
										else
										{
											listArtists.remove(ii);
											ii--;
										}
									}
								}
							}
							// Surviving server artists, both new ones and those that replaced a
							// local copy, are appended to the list already attached to user.
							if(listArtists.size()>0)
								arListArtistLocal.addAll(listArtists);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (isCancelled()) {
						return null;
					}
					
					// When a cached user exists under the merged user's fbid, compareTo is called
					// on it with the merged user, and that cached instance is stored and returned;
					// otherwise the merged user itself is cached.
					User userTmp = Statics.getUserFromHashUsers(user.getFbid());
					if (userTmp != null) {
						userTmp.compareTo(user);
						Statics.putUserInHashUsers(user.getFbid(), userTmp);
						return userTmp;
					} else {
						Statics.putUserInHashUsers(user.getFbid(), user);
						return user;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// on failure, fill in the songs of the cached user instead.
					User cachedUser = Statics.getUserFromHashUsers(fbId);
					try {
						if (cachedUser.getArtists() != null && cachedUser.getArtists().size() > 0) {
							try {
									getSongs(cachedUser);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} catch (Exception e1) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(User result) {
		// onSuccess runs on the UI thread with the result, which may be null; the database write
		// starts afterwards in its own task.
		if(dialog!=null)
			dialog.dismiss();
		onSuccess(result);
		new AsynAddToDB(result).execute();

		super.onPostExecute(result);
	}

	/**
	 * Persists the user on a background thread through the DBAdapter instance with second argument
	 * true; a null user is skipped, so a failed fetch writes nothing.
	 */
	public class AsynAddToDB extends AsyncTask<Void, Void, Void> {

		private User mUser = null;

		public AsynAddToDB(User user) {
			mUser = user;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mUser != null) {
				DBAdapter dbAdapter = DBAdapter.getDbInstance(context);
				dbAdapter.addUser(mUser, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
		}
	}

	/**
	 * Downloads all songs for the user's numeric ID in one request and adds each one to the artist
	 * whose ID matches its artist_id, skipping deleted entries and titles whose title_cleaned
	 * already exists under that artist. Runs on the worker thread, so the toast goes through
	 * showToastOnUiThread and needs MainActivity.mainActivity to be set.
	 */
	private void getSongs(User user) {

		MainActivity.mainActivity.showToastOnUiThread("Getting songs now in getUserArtistListTask");
		int user_id = user.getID();
		
		InputStream is = null;
		/* get the songs for all the artists. */
		try 
		{
			HttpResponse httpResponse;
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is
			// established.

			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.

			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("function", "get_songs"));
			nvps.add(new BasicNameValuePair("user_id", user_id + ""));
			if(bFetchOnlyLatest)
				nvps.add(new BasicNameValuePair("flag","1"));
			String paramString = "";
			if (nvps != null)
				paramString = URLEncodedUtils.format(nvps, "UTF-8");
			
			// Cancellation returns before the request and again after parsing, in both cases
			// before any song is added, so user is left unchanged.
			if(isCancelled())
				return;
			
			HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?")+ paramString);
			httpResponse = httpclient.execute(httpget);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				is = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String result = sb.toString();
				Log.i(TAG, "get_songs Response: " + result);
				
				String dataSizeInKbs = String.format(Locale.getDefault(), "%.03f KB", 0.001f*result.getBytes().length);
				Log.d("TagSongs", "downloaded songs data of " + dataSizeInKbs);

				// The body must be an object whose response field holds a songs array; anything
				// else throws JSONException, which is only printed.
				JSONObject jo = new JSONObject(result);
				JSONObject jso = jo.getJSONObject("response");
				JSONArray songs = jso.getJSONArray("songs");
				
				if (isCancelled()) {
					return;
				}

				for (int i = 0; i < songs.length(); i++) 
				{
					try {
						JSONObject song = songs.getJSONObject(i);
						// artist_id is read as a string and parsed to int so it can be compared
						// with Artist.getID().
						int artist_id = Integer.parseInt(song.getString("artist_id"));
						String title = song.getString("title");
						String title_cleaned = song.getString("title_cleaned");
						boolean bDeleted = false;
						// A missing or non-boolean deleted field leaves bDeleted false, so the
						// song is kept.
						try{
							bDeleted = song.getBoolean("deleted");
						}catch(Exception e){
						}
						
						// check to see if that artist exists 
						// put those songs in there
						if(!bDeleted)
						{
							for(int ii=0;ii<user.getArtists().size();ii++){
								if(user.getArtists().get(ii).getID()==artist_id)
								{
									// Example: if artist 7 already holds a song with title_cleaned
									// "abc", another "abc" for artist 7 is skipped, while the same
									// title under artist 8 is still added.
									boolean toAdd = true;
									if(user.getArtists().get(ii).getSongs()==null)
										user.getArtists().get(ii).setSongs(new ArrayList<Song>());
									
									for(int iii=0;iii<user.getArtists().get(ii).getSongs().size();iii++)
									{
										if(user.getArtists().get(ii).getSongs().get(iii).getTitle_cleaned().equals(title_cleaned))
										{
											toAdd = false;
											break;
										}
									}
									if(toAdd)
									{
										Song s = new Song();
										s.setTitle(title);
										s.setTitle_cleaned(title_cleaned);
										s.setArtistId(artist_id);
										// device_id is optional; when it is missing, the setter is
										// simply not called.
										try{
											s.setDeviceId(song.getString("device_id"));
										}catch(Exception e){
										}
										user.getArtists().get(ii).getSongs().add(s);
									}
								}
							}
						}
					} catch (Exception e2) {
						// a broken entry skips only this song
					}
				}
			}
			
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG,"UnsupportedEncodingException:" + e1.getMessage());
		} catch (ClientProtocolException e1) {
			Log.e(TAG, "ClientProtocolException:" + e1.getMessage());
		}catch (IOException e1) {
			Log.e(TAG, "IOException:" + e1.getMessage());
		}catch (JSONException e1) {
			e1.printStackTrace();
		}finally{
			// Closes the stream on every path once it was opened, including the early return after
			// cancellation.
			if(is!=null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Shown only when the constructor built it, that is when bShowDialog was true.
		if(dialog!=null)
			dialog.show();
	}



	/**
	 * Empty hook called from onPostExecute on the UI thread with the merged user or null; callers
	 * override it to receive the result.
	 */
	public void onSuccess(User user) {}
}
