/*
 * Calls the users API getAllUsers with the stored fbid and device ID. It retries up to three times
 * until the response body starts like JSON, and passes each body received to
 * Statics.getCurrentUserAndSaveRestInDB. Each attempt is announced with a toast through
 * MainActivity.mainActivity when that activity exists. doInBackground returns "OK" after the loop,
 * or the exception message if a request throws. onPostExecute ignores that result: it always calls
 * the empty onSuccess hook and then starts GetUsersPercentageTask.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class GetUsersDataTask extends AsyncTask<Void, Void, String>
{
	private Context context;
	private final String TAG = "GetUsersDataTask";
	private String fbid;
	private String deviceId;
	private SharedPreferences prefs;
	
	public GetUsersDataTask(Context context)
	{
		// Both IDs are read once at construction and default to empty strings when the preferences
		// lack them.
		prefs = Statics.getMusicMapPrefs(context);
		this.context = context;
		fbid = prefs.getString("FB_ID", "");
		deviceId = prefs.getString("DEVICE_ID", "");
		Log.d(TAG, "GetUsersDataTask()");
	}

	@Override
	protected String doInBackground(Void... params)
	{
		String result = null;
		// Counts every pass, including ones without network. Without a connection the loop makes
		// three passes with no request and ends.
		int nCount = 0;
		boolean bFinished = false;
		try
		{
			do
			{
				++nCount;
				Log.d(TAG, "starting doInBackground for " + nCount + " time");
				if (Statics.isNetworkConnected(context))
				{
					if (MainActivity.mainActivity!=null)
						MainActivity.mainActivity.showToastOnUiThread("Calling web service getAllUsers attempt "+nCount);
					
					HttpParams httpParameters = new BasicHttpParams();
					// Only a 10-second connect timeout is set here; no socket read timeout is
					// configured, unlike the playlist tasks.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("function", "getAllUsers"));
					nvps.add(new BasicNameValuePair("fbid", fbid));
					nvps.add(new BasicNameValuePair("device_id", deviceId));
					String paramString = "";
					if (nvps != null)
						paramString = URLEncodedUtils.format(nvps, "UTF-8");

					// The Facebook id and device id stay out of the logs
					Log.i(TAG, "calling getAllUsers");
					HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramString);
					HttpResponse response = httpclient.execute(httpget);
					Log.i(TAG, "got response from server with entity:" + response.getEntity());

					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						InputStream instream = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
						StringBuilder sb = new StringBuilder("");

						// readLine removes line endings and each line gets "\n" appended back, so
						// the body ends with a newline that the later trim removes.
						String line = reader.readLine();
						while (line != null)
						{
							sb.append(line + "\n");
							line = reader.readLine();
						}
						httpclient.getConnectionManager().shutdown();
						
						// Only the first 10 characters are shown, and only for bodies longer than
						// 10.
						if (MainActivity.mainActivity!=null && sb.length()>10)
							MainActivity.mainActivity.showToastOnUiThread("Web service getAllUsers response "+sb.substring(0, 10));
						
						result = sb.toString();
						Log.i(TAG, "Response string :: " + result);
						// The check runs on the untrimmed text. Example: a body starting " [" has
						// leading whitespace, counts as unfinished, and triggers another attempt.
						if (result.startsWith("[") || result.startsWith("{"))
							bFinished = true;
						
						// Runs on every attempt that gets a body, including bodies that failed the
						// JSON-start check.
						Statics.getCurrentUserAndSaveRestInDB(result.trim(), fbid, context);
						Log.i(TAG, "bFinished:"+bFinished);
						Log.i(TAG, "CurrentUser:ID:"+Statics.getCurrentUser().getID());
						
					}
					else
					{
						if (MainActivity.mainActivity!=null)
							MainActivity.mainActivity.showToastOnUiThread("Web service getAllUsers.php no repsonse");
					}
				}
			}
			while (bFinished==false && nCount<3);
			// Replaces the response text, so the result is "OK" whether or not any attempt got
			// JSON.
			result = "OK";
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, "UnsupportedEncodingException:" + e.getMessage());
			result = e.getMessage();
		}
		catch (ClientProtocolException e)
		{
			Log.e(TAG, "ClientProtocolException:" + e.getMessage());
			result = e.getMessage();
		}
		catch (IOException e)
		{
			Log.e(TAG, "IOException:" + e.getMessage());
			e.printStackTrace();
			result = e.getMessage();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		Log.i(TAG, "onPostExecute");
		// Runs regardless of the result string, so a failed fetch still leads to onSuccess and the
		// percentage task.
		onSuccess();
		new GetUsersPercentageTask(context, fbid).execute();
	}

	public void onSuccess()
	{

	}
}
