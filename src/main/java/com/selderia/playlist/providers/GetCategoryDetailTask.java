/*
 * Given a category number from 1 to 5 and an artist, asks the artists web service for items of
 * that category linked to the artist's name, and collects the "name" of each returned item.
 * doInBackground returns "OK", null or an error message, but onPostExecute ignores that value and
 * always passes the collected names to onSuccess. After a failure onSuccess therefore gets an
 * empty or partial list.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.Artist;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoryDetailTask extends AsyncTask<Integer, String, String> {

	private Activity activity;
	private Artist artist;
	/**
	 * Filled by doInBackground and read by onPostExecute; created in the constructor so it is
	 * never null.
	 */
	private ArrayList<String> details;

	public GetCategoryDetailTask(Activity activity, Artist artist) {
		Log.i("check", "In GetCategoryDetailTask");
		this.activity = activity;
		this.artist = artist;

		details = new ArrayList<String>();
	}

	@Override
	protected String doInBackground(Integer... cat) {
		String err = null;
		try {
			// With no network or no artist, nothing is fetched and onSuccess gets an empty list.
			if(!Statics.isNetworkConnected(activity) || artist == null)
				return null;

			String ws = "";
			// Maps the category to a service function; for example 2 selects getMoviesByArtist.
			// Values outside 1 to 5 leave ws empty, and the request is still sent.
			switch(cat[0]) {
			case 1:
				ws = "getBooksByArtist";
				break;
			case 2:
				ws = "getMoviesByArtist";
				break;
			case 3:
				ws = "getSchoolsByArtist";
				break;
			case 4:
				ws = "getGamesByArtist";
				break;
			case 5:
				ws = "getOthersByArtist";
				break;
			}

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("function", ws));
			// The artist is identified by name, not by id.
			nvps.add(new BasicNameValuePair("name", artist.getName()));
			String paramString = "";
			if (nvps != null)
				paramString = URLEncodedUtils.format(nvps, "UTF-8");
			HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);

			HttpResponse response = httpclient.execute(httpget);
			String data = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Cancellation is only checked once the whole response has been downloaded.
			if(!isCancelled()) {
				// Expects a top-level JSON array of objects, each with a "name" key. A missing key
				// throws JSONException, which is caught below, and the names added before it stay
				// in details.
				JSONArray jArray = new JSONArray(data.trim());
				for(int i = 0; i < jArray.length(); i++) {
					JSONObject job = jArray.getJSONObject(i);
					details.add(job.getString("name"));
				}
				return "OK";
			} else
				return null;

		} catch (UnsupportedEncodingException e) {
			Log.e("Exception",""+e.getMessage());
			err = e.getMessage();
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException",""+e.getMessage());
			err = e.getMessage();
		} catch (IOException e) {
			Log.e("IOException",""+e.getMessage());
			e.printStackTrace();
			err = e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			err = e.getMessage();
		}

		return err;
	}

	protected void onProgressUpdate(String... result) {
	}

	protected void onPostExecute(String err) {
		// The err value is ignored, so callers cannot tell a failure from an empty result.
		onSuccess(details);
	}

	/**
	 * Empty hook for callers to override to receive the names.
	 */
	public void onSuccess(ArrayList<String> details) {
	}
}
