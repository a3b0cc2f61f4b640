/*
 * Runs in the background: reads the user's server id from the prefs, asks the server for that
 * user's latest record and merges it into the shared user hash. When the hash already holds an
 * entry for the record's Facebook id, that stored object is updated in place through compareTo;
 * otherwise the parsed user is added. Nothing is returned and there is no callback.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.ServerUtilities;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the current user's own record again after a follow or a like, and merges it into the
 * user kept in the user hash, so the counters shown are the server's.
 */
public class UpdateLastestDataTask extends AsyncTask<Void, Void, Void> {

	private final String TAG = "UpdateLastestDataTask";

	private Context context;

	public UpdateLastestDataTask(Context context) {
		Log.d(TAG, "UpdateLastestDataTask()");
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (Statics.isNetworkConnected(context)) {
				// USER_ID defaults to 0 when the prefs hold none, and the request is still sent
				// with that value.
				int userId = Statics.getMusicMapPrefs(context).getInt("USER_ID", 0);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("function", "updateLatestData"));
				nvps.add(new BasicNameValuePair("user_id", userId + ""));

				String result = ServerUtilities.get(Statics.url("http://203.0.113.10/api/users.php?"), nvps);
				// After a cancel, the reply is dropped before it can touch the shared user hash.
				if (isCancelled())
					return null;

				// Only the first object of the returned array is used; a reply that is not a JSON
				// array, or an empty array, throws JSONException, which is logged and ends the
				// task.
				JSONArray jsonArray = new JSONArray(result);
				User user = Statics.getUserFromJSON(jsonArray.getJSONObject(0));
				User tempUser = Statics.getUserFromHashUsers(user.getFbid());
				if (tempUser != null) {
					tempUser.compareTo(user);
				} else {
					Statics.putUserInHashUsers(user.getFbid(), user);
				}
				Log.i(TAG, "updateLatestData :: user:" + user.getFbid() + " songs:" + user.getNoSong());
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
		return null;
	}
}
