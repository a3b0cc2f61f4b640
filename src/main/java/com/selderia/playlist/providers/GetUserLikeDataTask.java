/*
 * Fetches the like data for one fbid and flattens five JSON arrays into a single list of
 * UserLikes, each tagged with its category type. A cancelable progress dialog is shown only when
 * the network is up. onSuccess, an empty hook for subclasses, is called only if that dialog is
 * still showing when the task ends. doInBackground returns null when offline or on any request or
 * parse failure, while getUserLike and getUserLikeItem return partial data on JSON errors.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.UserLikes;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserLikeDataTask extends AsyncTask<Void, Void, ArrayList<UserLikes>> {

	private final String TAG = "GetUserLikeDataTask";
	private ProgressDialog dialog;
	private Activity activity;

	private String fbId;

	public GetUserLikeDataTask(Activity activity, String fbId) {
		Log.d(TAG, "GetUserLikeDataTask()");
		this.fbId = fbId;
		this.activity = activity;
		
		// The dialog is always created but shown only when online. It is cancelable, and
		// cancelling dismisses it.
		dialog = new ProgressDialog(activity);
		dialog.setMessage("Loading Like Data ...");				
		dialog.setCancelable(true);
	}

	@Override
	protected ArrayList<UserLikes> doInBackground(Void... params) {

		try{
			if(Statics.isNetworkConnected(activity))
			{

				if(MainActivity.mainActivity != null)
				{
					MainActivity.mainActivity.showToastOnUiThread("Starting web service getUserLikeData");
				}

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);			
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				ArrayList<NameValuePair> nvps = new ArrayList <NameValuePair>();

				nvps.add(new BasicNameValuePair("function", "getUserLikeData"));			
				nvps.add(new BasicNameValuePair("fbid", fbId));
				String paramString = "";			
				if(nvps != null)
				{
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				}			
				String url = Statics.url("http://203.0.113.10/api/users.php?");
				Log.i(TAG, "getUserLikeData FinalLink: " + url + paramString);

				HttpGet httpget = new HttpGet(url + paramString);				
				HttpResponse response = httpclient.execute(httpget);				
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jsonObject = new JSONObject(result);				
				// Parsing runs on the background thread, so onPostExecute receives a ready list.
				return getUserLike(jsonObject);
			} 
		} catch (Exception e) {

		}
		return null;
	}

	public void onSuccess(ArrayList<UserLikes> results) {
	}


	@Override
	protected void onPostExecute(ArrayList<UserLikes> results) {
		// onSuccess depends on the dialog still showing. A run that started offline, or whose
		// dialog the user cancelled, never reaches onSuccess.
		if(dialog.isShowing())
		{
			dialog.dismiss();			
			onSuccess(results);
		}
		super.onPostExecute(results);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(Statics.isNetworkConnected(activity))
		{
			dialog.show();		
		}
	}
	
	/**
	 * Arrays are read in this order: games, movies, schools, books, others. getJSONArray throws on
	 * a missing key, which stops all later arrays. For example, a reply without "schools" yields
	 * only the games and movies items.
	 */
	public ArrayList<UserLikes> getUserLike(JSONObject jsonObject) {
		ArrayList<UserLikes> arrsData = new ArrayList<UserLikes>();
		try {
			
			JSONArray jsonArray = jsonObject.getJSONArray("games");
			for (int i = 0; i < jsonArray.length(); i++) {
				arrsData.add(getUserLikeItem(jsonArray.getJSONObject(i), UserLikes.TYPE_GAME));
			}
			
			jsonArray = jsonObject.getJSONArray("movies");
			for (int i = 0; i < jsonArray.length(); i++) {
				arrsData.add(getUserLikeItem(jsonArray.getJSONObject(i), UserLikes.TYPE_MOVIE));
			}
			
			jsonArray = jsonObject.getJSONArray("schools");
			for (int i = 0; i < jsonArray.length(); i++) {
				arrsData.add(getUserLikeItem(jsonArray.getJSONObject(i), UserLikes.TYPE_SCHOOL));
			}
			
			jsonArray = jsonObject.getJSONArray("books");
			for (int i = 0; i < jsonArray.length(); i++) {
				arrsData.add(getUserLikeItem(jsonArray.getJSONObject(i), UserLikes.TYPE_BOOK));
			}
			
			jsonArray = jsonObject.getJSONArray("others");
			for (int i = 0; i < jsonArray.length(); i++) {
				arrsData.add(getUserLikeItem(jsonArray.getJSONObject(i), UserLikes.TYPE_OTHER));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrsData;
	}
	
	/**
	 * getString throws when title is missing, and that happens before setType runs. Such an item
	 * is still returned and added, holding whatever a new UserLikes holds.
	 */
	public UserLikes getUserLikeItem(JSONObject json, int type) {
		UserLikes item = new UserLikes();
		try {
			item.setTitle(json.getString("title"));
			item.setType(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

}
