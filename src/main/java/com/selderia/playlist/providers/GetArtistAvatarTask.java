/*
 * Asks the artists web service for an artist's avatar and hands the raw response body, as a
 * string, to onSuccess on the UI thread. execute needs at least two string parameters: the artist
 * id first and the artist name second. The result can be the response body, an offline message or
 * an empty string after an exception, so callers get all three through the same string.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.Statics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class GetArtistAvatarTask extends AsyncTask<String, Void, String>  {

	public static final String TAG = "GetArtistAvatarTask";

	private Activity act;

	public GetArtistAvatarTask(Activity act) {
		Log.i("check", "In GetArtistAvatarTask");
		this.act = act;
	}

	@Override
	protected String doInBackground(String... params) {
		// Stays empty when one of the caught exceptions ends the request.
		String result    = "";

		try {
			if(Statics.isNetworkConnected(act)) {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("function", "getArtistAvatar"));
				// Concatenating with "" turns a null parameter into the text "null"; passing fewer
				// than two parameters throws ArrayIndexOutOfBoundsException at params[1].
				nvps.add(new BasicNameValuePair("artist_id", params[0] + ""));
				nvps.add(new BasicNameValuePair("artist_name", params[1] + ""));

				String paramString = "";
				if (nvps != null) {
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				}

				Log.i(TAG, "getArtistAvatar FinalLink: http://203.0.113.10/api/artists.php?" +paramString);
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") +paramString);

				HttpResponse response = httpclient.execute(httpget);
				// Reads the whole response entity as one UTF-8 string, with no check of the HTTP
				// status.
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			} else
				result = "No internet conneciton!";
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception",""+e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException",""+e.getMessage());
		} catch (IOException e) {
			Log.e("IOException",""+e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	protected void onPostExecute(String result){
		// Forwards every outcome, including the offline message and the empty string.
		onSuccess(result);
	}

	/**
	 * Empty hook for callers to override to receive the response text.
	 */
	public void onSuccess(String results) {
	}
}
