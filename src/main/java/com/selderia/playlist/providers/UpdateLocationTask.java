package com.selderia.playlist.providers;

import android.content.Context;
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

/**
 * Sends the current user's position to the server, which finds the users around from it. The
 * listener learns whether the server took it.
 */
public class UpdateLocationTask extends AsyncTask<Void, Void, Boolean> {

	private final String TAG = "UpdateLocationTask";

	private Context context;
	private double latitude;
	private double longitude;
	private UpdateLocationListener listener;

	public interface UpdateLocationListener {
		void onUpdateComplete(boolean isSuccess);
	}

	public UpdateLocationTask(Context context, double latitude, double longitude, UpdateLocationListener listener) {
		Log.d(TAG, "UpdateLocationTask() :: lat:" + latitude + " long:" + longitude);
		this.context = context;
		this.latitude = latitude;
		this.longitude = longitude;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isSuccess = false;
		try {
			if (Statics.isNetworkConnected(context)) {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				int userId = Statics.getMusicMapPrefs(context).getInt("USER_ID", 0);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("function", "updateLocation"));
				nvps.add(new BasicNameValuePair("user_id", userId + ""));
				nvps.add(new BasicNameValuePair("lat", latitude + ""));
				nvps.add(new BasicNameValuePair("long", longitude + ""));

				String paramStr = URLEncodedUtils.format(nvps, "UTF-8");
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramStr);
				HttpResponse response = httpclient.execute(httpget);
				String res = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.i(TAG, "updateLocation :: response:" + res);
				isSuccess = res.contains("success");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
			e.printStackTrace();
		}
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		super.onPostExecute(isSuccess);
		if (listener != null)
			listener.onUpdateComplete(isSuccess);
	}
}
