/*
 * Sends one like or unlike of a song to the songs endpoint and returns the raw response body. In
 * every case it then starts UpdateLastestDataTask to reload data.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.Statics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class LikeSongTask extends AsyncTask<Integer, Void, String>{
	
	private final String TAG = "LikeSongTask";

	private Context context;

	public LikeSongTask(Context context) {
		Log.d(TAG, "LikeSongTask()");
		this.context = context;
	}
	
	/**
	 * execute must get at least three Integers, read by position as user id, song id and liked.
	 * The result is "No Internet Connection!" when offline, the body text on success, and "" after
	 * a caught exception.
	 */
	@Override
	protected String doInBackground(Integer... params) {
		
		String res = "";
		
		try{
			if (!Statics.isNetworkConnected(this.context)) {
				res = "No Internet Connection!";
				return res;
			}
			
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		    
			nvps.add(new BasicNameValuePair("function", "likeSong"));

			// For example execute(5, 12, 1) sends user_id=5&song_id=12&liked=1; a null Integer
			// would be sent as the text "null".
			nvps.add(new BasicNameValuePair("user_id", params[0]+""));
			nvps.add(new BasicNameValuePair("song_id", params[1]+""));
			nvps.add(new BasicNameValuePair("liked", params[2]+""));

			String paramStr = "";
		    
			if (nvps != null) {
				paramStr = URLEncodedUtils.format(nvps, "UTF-8");
			}

			HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/songs.php?") + paramStr);
			
			HttpResponse response = httpclient.execute(httpget);
			
			HttpEntity entity = response.getEntity();
			
			// EntityUtils reads the whole body into one string with UTF-8.
			res = EntityUtils.toString(entity, "UTF-8");
			
			
		}catch(UnsupportedEncodingException e){
			// On any caught failure res keeps its initial "" and that empty string becomes the
			// result.
			Log.e(TAG, "Exception: "+e.getMessage());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: "+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException: "+e.getMessage());
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * The follow-up refresh does not look at result, so it also runs after an offline or failed
	 * request.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
			
		new UpdateLastestDataTask(context).execute();
	}
	
}
