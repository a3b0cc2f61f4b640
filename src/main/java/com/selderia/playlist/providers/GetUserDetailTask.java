/*
 * Fetches one user's details for fbId, sending curFbId alongside, and merges the result into the
 * shared Statics user cache. An optional non-cancelable progress dialog is shown in onPreExecute
 * and dismissed in onPostExecute. onPostExecute then calls the empty onSuccess hook, which
 * subclasses can override. When a user came back, it starts a GetUserPercentageTask for the same
 * pair of ids.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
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

public class GetUserDetailTask extends AsyncTask<Void, Void, User> {

	private final String TAG = "GetUserDetailTask";
	private ProgressDialog dialog;
	private Activity activity;
	private String fbId;
	private String curFbId;
	
	/**
	 * The dialog exists only when bShowDialog is true, which is why later code checks it for null.
	 */
	public GetUserDetailTask(Activity act, String curFbId, String fbId, boolean bShowDialog) {
		Log.i(TAG, "GetUserDetailTask");
		this.fbId = fbId;
		this.curFbId = curFbId;
		activity = act;
		if(bShowDialog)
		{
			dialog = new ProgressDialog(activity);
			dialog.setMessage("Loading Details ...");				
			dialog.setCancelable(false);
		}
	}
	
	@Override
	protected User doInBackground(Void... params) {
		try{
			// Offline runs skip the request and fall through to return null.
			if(Statics.isNetworkConnected(activity))
			{
				if(MainActivity.mainActivity != null)
				{
					MainActivity.mainActivity.showToastOnUiThread("Starting web service getUserDetails");
				}
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);			
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				ArrayList<NameValuePair> nvps = new ArrayList <NameValuePair>();
				
				nvps.add(new BasicNameValuePair("function", "getUserDetails"));			
				nvps.add(new BasicNameValuePair("fbid", fbId));
				nvps.add(new BasicNameValuePair("curFbId", curFbId));
				

				String paramString = "";			
				if(nvps != null)
				{
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				}			
				String url = Statics.url("http://203.0.113.10/api/users.php?");
				Log.i(TAG, "getUserDetails FinalLink: " + url + paramString);
					
				HttpGet httpget = new HttpGet(url + paramString);				
				HttpResponse response = httpclient.execute(httpget);				
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				// The reply must be a single JSON object. Any parse, network or lookup failure
				// lands in the catch, and the task yields null.
				JSONObject jsonObject = new JSONObject(result);
				User user = Statics.getUserFromJSON(jsonObject);
				// An existing cache entry is kept as the stored instance and given the fresh user
				// through compareTo. Only a new fbid stores the fresh object itself.
				User tempUser = Statics.getUserFromHashUsers(user.getFbid());
				
				if(tempUser != null)
				{
					
					tempUser.compareTo(user);
					Statics.putUserInHashUsers(user.getFbid(), tempUser);
				}
				else
				{
					Statics.putUserInHashUsers(user.getFbid(), user);
				}
				// The freshly parsed user is returned, not the cached instance it was merged into.
				return user;
			} 
		} catch (Exception e) {
			
		}
		return null;
	}
	
	public void onSuccess(User result) {
	}

	
	@Override
	protected void onPostExecute(User result) {
		if(dialog != null)
		{
			dialog.dismiss();
		}
		// onSuccess runs even when result is null, so overrides must handle the offline and
		// failure cases.
		onSuccess(result);
		if(result != null)
		{
			// GetUserPercentageTask looks up fbId in the same cache that doInBackground just wrote
			// under the returned user's fbid.
			GetUserPercentageTask percentageTask = new GetUserPercentageTask(activity, curFbId, fbId);
			percentageTask.execute();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(dialog != null)
		{
			dialog.show();		
		}
	}	
}
