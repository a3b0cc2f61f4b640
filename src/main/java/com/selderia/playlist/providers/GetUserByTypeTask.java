/*
 * Loads the users related to one fbid in the relation chosen by the type code and merges them into
 * the shared Statics user cache. onPreExecute resets the result list and tells the listener a load
 * is starting. doInBackground builds a GET query, parses the JSON reply into users, sorts them and
 * publishes the list once through publishProgress. onProgressUpdate merges each user with its
 * cached copy and hands the merged list to the listener. onPostExecute then copies the follow flag
 * for the chosen type into cached users and sets the static loaded flag, or reports a non-"OK"
 * result through onError.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.UserSort;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.apache.http.util.EntityUtils;

public class GetUserByTypeTask extends AsyncTask<Void, ArrayList<User>, String>{
	
	private final String TAG = "GetUserByTypeTask";
	public final static String FOLLOW_YOU_SP = "follow_you";
	public final static String SIMILAR_ME_SP = "similar_me";	
	public final static String YOU_FOLLOW_SP = "you_follow";	
	public final static String ARTIS_BELONG_TO_USER_SP = "artis_belong_to_user";
	
	/**
	 * These type codes are sent as the type query parameter and pick the flag that onPostExecute
	 * copies. Any other value, ARTIS_BELONG_TO_USER included, falls to the default branches and
	 * changes no flag.
	 */
	public final static int FOLLOW_YOU = 1;
	public final static int SIMILAR_ME = 2;
	public final static int YOU_FOLLOW = 0;
	public final static int ARTIS_BELONG_TO_USER = 3;
	
	private Context mContext;
	private int mType;
	private String mFbID;
	/**
	 * onPreExecute sets this to an empty list and doInBackground replaces it with the parsed list.
	 * The null checks cover a parse that gives null.
	 */
	private ArrayList<User> users;
	private GetDataListener mListener;	
	
	
	
	public GetUserByTypeTask(Context context, String fbID, int type)
	{
		Log.d(TAG, "GetUserByTypeTask()");
		mContext = context;
		mFbID = fbID;
		mType = type;
	}	
	
	/**
	 * The fields are set only when context is non-null. Otherwise mContext stays null and
	 * doInBackground skips the fetch.
	 */
	public GetUserByTypeTask(Context context, String fbID, int type, GetDataListener listener)
	{
		mContext = context;
		Log.d(TAG, "GetUserByTypeTask()");
		if(mContext != null)
		{
			mContext = context;
			mFbID = fbID;
			mType = type;
			mListener = listener;
		}
	}	
	
	
	
	@Override
	protected String doInBackground(Void... params) {		

		if(mContext != null)
		{
			// Returning null here makes onPostExecute call onError with null, because null never
			// equals "OK".
			if(Statics.isNetworkConnected(mContext) == false)
			{
				return null;
			}
			if(MainActivity.mainActivity != null)
			{
				MainActivity.mainActivity.showToastOnUiThread("Starting web service getUserByType");
			}
			try{
				HttpParams httpParameters = new BasicHttpParams();
				// Both limits are in milliseconds, so connecting and each socket read may take up
				// to 20 seconds.
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);			
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				List<NameValuePair> nvps = new ArrayList <NameValuePair>();
				
				nvps.add(new BasicNameValuePair("function", "getUserByType"));			
				nvps.add(new BasicNameValuePair("fbid", mFbID));
				nvps.add(new BasicNameValuePair("type", String.valueOf(mType)));			


				String paramString = "";			
				if(nvps != null)
				{
					// The pairs are joined as name=value with &. For FOLLOW_YOU this gives
					// function=getUserByType&fbid=<fbid>&type=1. The base url ends in "?", so
					// plain concatenation forms the full request.
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				}			
				String url = Statics.url("http://203.0.113.10/api/users.php?");
				Log.i(TAG, "getUserByType FinalLink: " + url + paramString);
				HttpGet httpget = new HttpGet(url + paramString);				
				HttpResponse response = httpclient.execute(httpget);				
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				users = Statics.getUsersFromJSON(result);			
				if(users != null)
				{
					// Sorting happens before publishing, so the listener receives the list in
					// UserSort order.
					Collections.sort(users, new UserSort());
				}			
				// publishProgress takes generic varargs, so the list is wrapped in a one-element
				// array. onProgressUpdate reads it back as values[0].
				ArrayList<User>[] progress = new ArrayList[1];
				progress[0] = users;
				publishProgress(progress);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncodingException:" + e.getMessage());
				return e.getMessage();
			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException:" + e.getMessage());
				return e.getMessage();
			} catch (IOException e) {
				Log.e(TAG, "IOException:" + e.getMessage());
				e.printStackTrace();
				return e.getMessage();
			}
		}
		// This is also reached when mContext is null. users is then still the empty list from
		// onPreExecute, so onPostExecute changes nothing.
		return "OK";		
	}

	@Override
	protected void onPostExecute(String result) {
        
		if("OK".equals(result))
		{
			if(users != null && users.size() > 0 )
			{	
				try {
				for(User user: users)
				{
					// Only users already in the cache get their type-specific flag copied. So a
					// loaded flag is set only when at least one returned user was cached before.
					if(Statics.containsKeyInHashUsers(user.getFbid()))
					{
						User matchUser = Statics.getUserFromHashUsers(user.getFbid());
						switch (mType) {
						case YOU_FOLLOW:				
							matchUser.setFollowed(user.isFollowed());
							Statics.isFollowingLoaded = true;
							break;
						case FOLLOW_YOU:
							matchUser.setFollowMe(user.isFollowMe());
							Statics.isFollowersLoaded = true;
							break;
						case SIMILAR_ME:
							Statics.isWhoToFollowLoaded = true;
							break;					
						default:
							break;
						}
					}
					else
					{
						// When the lookup returns null, the fresh user is cached under its fbid.
						// Otherwise the cached instance receives compareTo with the fresh one and
						// is stored back.
						User userTmp = Statics.getUserFromHashUsers(user.getFbid());
						if(userTmp != null)
						{
							userTmp.compareTo(user);						
							Statics.putUserInHashUsers(user.getFbid(), userTmp);
						}
						else
						{
							Statics.putUserInHashUsers(user.getFbid(), user);
						}
					}				
				}	
				}catch (Exception e) {
				}
			}
			switch (mType) {
			case YOU_FOLLOW:
				break;
			case FOLLOW_YOU:
				break;
			case SIMILAR_ME:
				break;					
			default:
				break;
			}	
		}
		else
		{
			if(mListener != null)
			{
				mListener.onError(result);
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {		
		// Starting with an empty list means a run that never fetches leaves onPostExecute with
		// size 0.
		users = new ArrayList<User>();		
		if(mListener != null)
		{
			mListener.onStartGetData();
		}
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(ArrayList<User>... values) {
		
		// Merging and the listener callback both happen only when a listener was given.
		if(mListener != null)
		{
			ArrayList<User> userList = new ArrayList<User>();
			for(User user: values[0])
			{			
				User userTmp = Statics.getUserFromHashUsers(user.getFbid());
				Log.i(TAG, "onProgressUpdate artistsCount:" + user.getArtistcount());
				if(userTmp != null)
				{
					// With an empty list the inner test reduces to getNoSong() != 0. Cached
					// artists and genre are copied when the fresh list is null, or when it is
					// empty and noSong is nonzero. An empty list with noSong 0 keeps its empty
					// list.
					if(user.getArtists() == null || (user.getArtists().size() <= 0 &&
							(user.getArtists().size() != 0 || user.getNoSong() != 0)))
					{
						user.setArtists(userTmp.getArtists());
						user.setGenre(userTmp.getGenre());
					}
					// The cached instance stays in the map and goes into userList, so the listener
					// receives the same objects the cache holds.
					userTmp.compareTo(user);
					Statics.putUserInHashUsers(user.getFbid(), userTmp);
					userList.add(userTmp);
					Log.i(TAG, "onProgressUpdate user.artistsCount:" + user.getArtistcount() + " tempUser.artistsCount" + userTmp.getArtistcount());
				}
				else
				{
					userList.add(user);
					Statics.putUserInHashUsers(user.getFbid(), user);
					Log.i(TAG, "onProgressUpdate artistsCount:" + user.getArtistcount());
				}
			}
			mListener.onGotData(userList);
		}
		super.onProgressUpdate(values);
	}
	
	
	
	
	/**
	 * All three callbacks run on the UI thread: onStartGetData from onPreExecute, onGotData from
	 * onProgressUpdate and onError from onPostExecute.
	 */
	public interface GetDataListener {

		public void onStartGetData();

		public void onGotData(ArrayList<User> userList);
		
		public void onError(String err);

	}
}
