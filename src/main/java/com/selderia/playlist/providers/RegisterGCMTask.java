/*
 * In the background, registers this device's gcmId with the server for a user, or unregisters it
 * when no userid is given, through ServerUtilities and only when the network is connected.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.ServerUtilities;
import com.selderia.playlist.utils.Statics;

public class RegisterGCMTask extends AsyncTask<Void, Void, Void>{

	private Context context;
	
	private String userid, gcmId;
	
	public RegisterGCMTask(Context context, String userid, String gcmId){
	
		
		// Logs only whether gcmId is present, not its value.
		Log.i("RegisterGCMTask", "RegisterGCMTask :: userid:"+userid+" gcmId set:"+(gcmId!=null));
		
		this.userid = userid;
		this.gcmId = gcmId;
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		// A null userid selects unregister. When offline neither call is made and nothing is
		// retried.
		if (Statics.isNetworkConnected(context)) {
			if(userid!=null)
				ServerUtilities.register(this.context, userid, gcmId);
			else
				ServerUtilities.unregister(this.context, gcmId);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
	
}
