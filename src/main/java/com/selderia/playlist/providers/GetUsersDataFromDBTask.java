/*
 * Loads user data from the local database in the background. If Statics has no current user, it
 * reads the user with curFbId and puts that user in the shared user cache. It then calls
 * getAllUsers, passing detailedFetch to both reads. onPostExecute only logs.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

public class GetUsersDataFromDBTask extends AsyncTask<Void, Void, Void>
{
	private final String TAG = "GetUsersDataFromDBTask";
	private Activity activity;
	private String curFbId;
	private long initTimeMillis;
	private boolean detailedFetch;
	
	public GetUsersDataFromDBTask(Activity activity, String curFbId, boolean detailedFetch)
	{
		Log.d(TAG, "GetUsersDataFromDBTask()");
		this.curFbId = curFbId;
		this.activity = activity;
		this.detailedFetch = detailedFetch;
		initTimeMillis = System.currentTimeMillis();
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{	
		Log.d(TAG, "doInBackground()");
		long delay = System.currentTimeMillis() - initTimeMillis;
		if (delay > 1000)
		{
			Log.e("TagAsyncDelay", "GetUsersDataFromDBTask :: doInBackground :: called after delay:"+delay);
		}
		DBAdapter dbAdapter = DBAdapter.getDbInstance(activity);
		// An existing in-memory current user is never overwritten from the database.
		if (Statics.getCurrentUser()==null)
		{
			Statics.putUserInHashUsers(curFbId, dbAdapter.getUser(curFbId, detailedFetch));
		}
		// The return value is not used here.
		dbAdapter.getAllUsers(detailedFetch);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		Log.d(TAG, "onPostExecute()");
	}
}
