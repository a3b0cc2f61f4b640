/*
 * Fetches the match percentage between the cached user for fbId and curFbId, then stores it on
 * that cached User. It also refreshes the main activity's user list on the UI thread and writes
 * the user through DBAdapter. The task returns "" when the cache is empty or the device is
 * offline, and "OK" otherwise, even after a failure. No override here reads the result.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserPercentageTask extends AsyncTask<Void, Void, String> {

	private final String TAG = "GetUserPercentageTask";
		
	private String fbId;
	private String curFbId;
	private Activity activity;

	public GetUserPercentageTask(Activity activity, String curFbid, String fbid) {
		this.activity = activity;
		curFbId = curFbid;
		fbId = fbid;
		Log.d(TAG, "GetUserPercentageTask()");
	}

	@Override
	protected String doInBackground(Void... params) {
		// An empty cache cannot hold the user for fbId, so the task stops before any network work.
		if(Statics.getHashUsers().size() <  1)
		{
			return "";
		}
		if(Statics.isNetworkConnected(activity) == false)
		{
			return "";
		}
		if(MainActivity.mainActivity != null)
		{
			MainActivity.mainActivity.showToastOnUiThread("Starting web service getPercentage");
		}
		DBAdapter db = DBAdapter.getDbInstance(activity);
		try {
			// The request sends this cached user's getID value as user_id. A missing entry makes
			// getID throw, and the catch ends the run.
			User user = Statics.getUserFromHashUsers(fbId);
			int userId = user.getID();
			   
			HttpParams httpParameters = new BasicHttpParams();

			// Only the connection timeout is set here, at 10 seconds. No socket read timeout is
			// added to these params.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			List<NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("function", "getPercentage"));			
			// Concatenating with "" turns the int into text, so 42 becomes "42".
			nvps.add(new BasicNameValuePair("user_id", userId + ""));
			nvps.add(new BasicNameValuePair("fbid", curFbId));
			String paramString = "";			
			if(nvps != null)
			{
				paramString = URLEncodedUtils.format(nvps, "UTF-8");
			}			
			String url = Statics.url("http://203.0.113.10/api/users.php?");
			Log.i(TAG, "getPercentage FinalLink: " + url + paramString);
			
			HttpGet httpget = new HttpGet(url + paramString);
			
			HttpResponse response = httpclient.execute(httpget);			
			HttpEntity entity = response.getEntity();

			if (entity != null) {


				InputStream instream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
				StringBuilder sb = new StringBuilder("");
				String line = "";
				// Lines are rejoined with "\n". The trailing newline does not disturb the JSON
				// parse that follows.
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String respString = sb.toString();
				Log.i(TAG, "Response string :: " + respString);
				// The reply must be a JSON array whose first object has a "percentage" field
				// holding integer text. For example, [{"percentage":"75"}] sets 75, while a value
				// like "75.5" makes parseInt throw into the catch.
				JSONArray jArray = new JSONArray(respString);
				
				
				JSONObject jObject = jArray.getJSONObject(0);
				int percentage = Integer.parseInt(jObject.getString("percentage"));

				// This mutates the shared cached instance, so every holder of that User sees the
				// new percentage.
				user.setPercentage(percentage);
				if(MainActivity.mainActivity != null)
				{
					// The list refresh touches views, so it is posted to the UI thread rather than
					// run here.
					MainActivity.mainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							MainActivity.mainActivity.refreshHashUsersList();
						}
					});
				}
				// The database write runs on this background thread after the refresh is posted,
				// so the two can finish in either order.
				db.addUser(user, true);
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}		

		return "OK";
	}	
}
