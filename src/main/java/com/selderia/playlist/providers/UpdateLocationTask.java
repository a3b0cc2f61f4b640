/*
 * Sends a latitude and longitude for the user stored under USER_ID, then reports on the main
 * thread whether the reply looked successful. The request runs in doInBackground, and its boolean
 * flows to onPostExecute and from there to the optional listener.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.ServerUtilities;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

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
		// Stays false when offline, so the listener still hears back, with a failure.
		boolean isSuccess = false;
		if (Statics.isNetworkConnected(context)) {
			int userId = Statics.getMusicMapPrefs(context).getInt("USER_ID", 0);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("function", "updateLocation"));
			nvps.add(new BasicNameValuePair("user_id", userId + ""));
			// Coordinates go as Java's default double text; for example, 51.5 is sent as "51.5".
			nvps.add(new BasicNameValuePair("lat", latitude + ""));
			nvps.add(new BasicNameValuePair("long", longitude + ""));

			String res = ServerUtilities.get(Statics.url("http://203.0.113.10/api/users.php?"), nvps);
			Log.i(TAG, "updateLocation :: response:" + res);
			// Any reply that contains the word "success" anywhere counts as accepted.
			isSuccess = res.contains("success");
		}
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		super.onPostExecute(isSuccess);
		// Runs on the main thread, so the listener may touch views; a null listener is allowed.
		if (listener != null)
			listener.onUpdateComplete(isSuccess);
	}
}
