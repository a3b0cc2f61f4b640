/*
 * Searches users on the server by keyword and fills a caller-supplied list with the results. The
 * list is cleared in onPreExecute and filled by Statics.getDataFromJSON in doInBackground. It is
 * then sorted with UserSort on the UI thread, after which the onSuccess hook runs, which callers
 * override. Any non-null result is treated as an error text and shown as a toast instead of
 * sorting.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.UserSort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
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

public class SearchUserTask extends AsyncTask<Void, Void, String> {

	private final String TAG = "SearchUserTask";
	
	public static boolean ALL_USER = true;
	public static boolean WITHOUT_FOLLOW = false;
	
	private Activity activity;
	private String keyWord;
	/**
	 * The caller's own list, cleared and refilled by this task; it is only complete and sorted
	 * once onSuccess runs.
	 */
	private ArrayList<User> users;
	private SharedPreferences prefs;

	public SearchUserTask(Activity activity,
						  String keyWord,
						  ArrayList<User> users ) {
		Log.d(TAG, "SearchUserTask(keyWord "+keyWord+")");
		
		this.activity = activity;
		this.keyWord = keyWord;
		this.users=users;

        // Preferences are taken here and read later on the background thread for FB_ID.
        prefs = Statics.getMusicMapPrefs(activity);
	}

	@Override
	protected void onPreExecute() {
		// Cleared on the UI thread before the background work starts, so results of an earlier
		// search do not mix with new ones.
		users.clear();
	}

	@Override
	protected String doInBackground(Void... params) {

        // Offline returns "", which is non-null, so onPostExecute shows an empty toast and skips
        // sorting and onSuccess.
        if(!Statics.isNetworkConnected(activity))
            return "";

        if(MainActivity.mainActivity!=null)
            MainActivity.mainActivity.showToastOnUiThread("Starting web service searchUser");

		String res = null;
		try {
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            // With no stored FB_ID an empty fbid is sent.
            String fbid = prefs.getString("FB_ID","");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("function", "searchUser"));
            nvps.add(new BasicNameValuePair("fbid", fbid));
            // For keyWord "ann b" the query becomes function=searchUser&fbid=<id>&q=ann+b, with
            // the space encoded by URLEncodedUtils.
            nvps.add(new BasicNameValuePair("q", keyWord));

            String paramString = "";

            if (nvps != null) {
                paramString = URLEncodedUtils.format(nvps, "UTF-8");
            }
            Log.i(TAG, "searchUser FinalLink: " + "http://203.0.113.10/api/users.php?" + paramString);

            HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramString);

            HttpResponse response = httpclient.execute(httpget);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(instream, "UTF-8"));

                StringBuilder sb = new StringBuilder("");

                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // Releases the client's connections once the whole body has been read.
                httpclient.getConnectionManager().shutdown();

                // If cancelled, AsyncTask calls onCancelled instead of onPostExecute, so this null
                // never reaches the sort.
                if (isCancelled()) {
                    return null;
                }

                // Parsing is done by Statics.getDataFromJSON on the trimmed body, which is given
                // this task and the users list to fill.
                Statics.getDataFromJSON(this, sb.toString().trim(),
                        "", users, null);
            }
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException:"+e.getMessage());
			return e.getMessage();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException:"+e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, "IOException:"+e.getMessage());
			e.printStackTrace();
			return e.getMessage();
		}

		// res is never reassigned, so null signals success here. That includes a response with no
		// entity, which leaves the list empty.
		return res;

	}

	@Override
	protected void onPostExecute(String result) {
		// A non-null result is an exception message or "" and is shown as a long toast; the list
		// is left unsorted and onSuccess is not called.
		if (result!=null) {
			Toast.makeText(activity, result+"", Toast.LENGTH_LONG)
			.show();
		} else {
			Collections.sort(this.users, new UserSort());
			onSuccess();
		}
	}
	
	/**
	 * Empty hook run on the UI thread after the list is sorted; subclasses override it to use the
	 * results.
	 */
	public void onSuccess(){
		
	}
}
