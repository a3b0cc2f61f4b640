/*
 * Searches SoundCloud for a song and yields one matching track id as a string. The constructor
 * builds the query from the title cut to 20 characters plus the artist, leaving the artist out
 * when its name contains "unknown". doInBackground URL-encodes the query, asks for up to 10
 * results with 20-second connect and read timeouts, and returns the first result marked
 * downloadable, else the first result. onPreExecute and onPostExecute only show and dismiss the
 * optional dialog; null is returned when offline, when there are no results or on any failure.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.Statics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetSoundCloudSearchTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private int limit;
	private String query;
	private ProgressDialog progressDialog;
	
	private final String TAG = "GetSoundCloudSearchTask";
	
	/**
	 * Both songTitle and artistName are dereferenced, so neither may be null; a 27-character title
	 * keeps its first 20 characters, and an artist "Unknown Artist" lowercases to a string
	 * containing "unknown", so the query is just the cut title.
	 */
	public GetSoundCloudSearchTask(Context context, String songTitle, String artistName, boolean bShowDialog) {
		this.context = context;
		// The result count is fixed at 10 for every search.
		this.limit = 10;
		
		//setting query
		String title = songTitle;
		
		//limiting length of track name to 20
		if(title.length()>20)
			title = songTitle.substring(0, 20);
		
		//removing artist if unavailable
		if(!artistName.toLowerCase(Locale.getDefault()).contains("unknown"))
			query = title+" - "+artistName;
		else
			query = title;
		
		//initializing progress dialog if required to show
		if(bShowDialog) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Loading...");
			// Not cancelable, so the user cannot close the dialog while the search runs.
			progressDialog.setCancelable(false);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(progressDialog != null)
			progressDialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		HttpEntity httpEntity;
		try {
			if(Statics.isNetworkConnected(context)) {
				final String client_id = "YOUR_SOUNDCLOUD_CLIENT_ID";
				
				//encoding the query for use in the url
				try {
		            // The field is replaced by its encoded form, turning spaces into '+', so "Song
		            // - Artist" becomes "Song+-+Artist"; an AsyncTask instance executes once, so
		            // it is not encoded twice.
		            query = URLEncoder.encode(query.trim(),"UTF-8");
		        } catch (UnsupportedEncodingException e) {
		            // UTF-8 is a standard Java charset, so this branch is not expected to run; if
		            // it did, the query would stay unencoded.
		            e.printStackTrace();
		        }
				
				StringBuilder url = new StringBuilder(Statics.url("http://api.soundcloud.com/tracks"));
				
				//appending query
		        url.append("?q="+query);
		        
		        //appending limit
		        url.append("&limit="+limit);
		        
		        //appending client_id
		        url.append("&client_id="+client_id);
		        
		        Log.i("TagSoundCloud", TAG + " :: "+url.toString());
		        
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url.toString());
				HttpResponse httpResponse = httpClient.execute(httpGet);
				httpEntity = httpResponse.getEntity();
				// A response without an entity falls through to the null return.
				if (httpEntity != null) {
					String jsonString = EntityUtils.toString(httpEntity);
					Log.i("TagSoundCloud", TAG+" donInBackground :: jsonString: "+jsonString);
					// The reply must be a top-level JSON array; anything else throws and is caught
					// below, giving null.
					JSONArray jsonArray = new JSONArray(jsonString);
					//looking for the first downloadable track
					for(int i=0;i<jsonArray.length();++i) {
						// Each item has its own try, so an item lacking a boolean "downloadable"
						// or an "id" is skipped instead of ending the search.
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							if(jsonObject.getBoolean("downloadable")) {
								Log.i("TagSoundCloud", TAG+" donInBackground :: found downloadable track :: "+jsonObject.toString());
								return jsonObject.getString("id");
							}
						}
						catch (Exception e) {
							continue;
						}
					}
					
					// Fallback when no item is downloadable: for [{id 1, false}, {id 2, true}] the
					// loop returns "2", and if both were false this returns "1".
					if(jsonArray.length() > 0)
						return jsonArray.getJSONObject(0).getString("id");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String trackId) {
		super.onPostExecute(trackId);
		// The id is only logged here; consumers get it by overriding this method or reading the
		// task's result.
		Log.i("TagSoundCloud", TAG+" onPostExecute :: trackId:"+trackId);
		if(progressDialog!=null)
			progressDialog.dismiss();
	}
}
