/*
 * Loads a user's artists from the local database off the UI thread while showing a non-cancelable
 * "Loading..." dialog. The User passed to the constructor is filled in place by DBAdapter and also
 * returned. No callback is raised, so callers see the result through the User they already hold.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;

public class GetUserArtistListFromDBTask extends AsyncTask<Void,Void,User> {

    private ProgressDialog dialog;
    private Context context;
    private User user;
    private final String TAG = "GetUserArtistListFromDBTask";

    /**
     * Set at construction so doInBackground can log when the task started more than 1000 ms later,
     * such as when queued behind other tasks.
     */
    private long initTimeMillis;

    public GetUserArtistListFromDBTask(Context context,User user) {
        this.context=context;
        this.user = user;
        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        initTimeMillis = System.currentTimeMillis();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(dialog!=null){
            dialog.show();
        }
    }

    @Override
    protected User doInBackground(Void... voids) {
        Log.d(TAG,"doInBackground()");
        long delayMills = System.currentTimeMillis()-initTimeMillis;
        if(delayMills>1000L){
            Log.e("TagAsyncDelay",TAG+" :: doInBackground :: called after delay:"+delayMills);
        }
        DBAdapter dbAdapter = DBAdapter.getDbInstance(context);
        // This mutates the same User instance given to the constructor rather than a copy.
        dbAdapter.getArtistAndSetInUser(user);
        return user;
    }

    @Override
    protected void onPostExecute(User user) {
        super.onPostExecute(user);
        Log.d(TAG,"onPostExecute()");
        if(dialog!=null){
            dialog.dismiss();
        }

    }
}
