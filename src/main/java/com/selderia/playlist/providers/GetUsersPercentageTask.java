/*
 * Refreshes the match percentage for every user in the shared Statics user map. It asks the users
 * endpoint once per user and writes each answer back to the map and to DBAdapter. Work starts only
 * when the map has entries and the network is up. Each request carries the target user's user_id
 * and the current user's fbid. After each successful update, the main screen, when
 * MainActivity.mainActivity is set, is asked on the UI thread to refresh its list. A failure for
 * one user is printed and the loop moves on to the next user.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsersPercentageTask extends AsyncTask<Void, Void, String> {

    private final String TAG = "GetUsersPercentageTask";

    private Context context;
    /**
     * fbid of the user asking; sent unchanged with every request, while the users being scored
     * come from the keys of the map.
     */
    private String curFbId;

    public GetUsersPercentageTask(Context context, String fbid) {
        Log.d(TAG, "GetUsersPercentageTask()");
        this.context = context;
        this.curFbId = fbid;
    }

    /**
     * Returns "" when there is nothing to do or no network, and "OK" otherwise, even if every
     * single request failed.
     */
    @Override
    protected String doInBackground(Void... params) {

        // An empty map means no work, so no toast, database handle or client is created.
        if(Statics.getHashUsers().size()<1)
            return "";

        if (!Statics.isNetworkConnected(context))
            return "";

        if(MainActivity.mainActivity!=null)
            MainActivity.mainActivity.showToastOnUiThread("Starting web service getPercentage");

        // One DBAdapter handle is taken before the loop and reused for every user.
        final DBAdapter dataHelper = DBAdapter.getDbInstance(context);

        Set<String> keySet = Statics.getHashUsers().keySet();

        // fetch the match percentage of every known user
        for (String fbId : keySet) {

            if("10000000000000001".equals(fbId)) {
                Log.i(TAG, "getting percent of Sam Example");
            }

            try {

                // A key with no user behind it makes getID throw; the catch below absorbs that and
                // the loop skips that user.
                User user = Statics.getUserFromHashUsers(fbId);

                int user_id = user.getID();

                HttpParams httpParameters = new BasicHttpParams();

                // Only the 10 s connect timeout is set on these params; no SO_TIMEOUT is set here
                // for reading the response.
                int timeoutConnection = 10000;

                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                HttpClient httpclient = new DefaultHttpClient(httpParameters);

                // URLEncodedUtils joins the pairs with '&' and encodes values, e.g. user_id 42
                // gives function=getPercentage&user_id=42&fbid=<curFbId>.
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("function", "getPercentage"));
                nvps.add(new BasicNameValuePair("user_id", user_id + ""));
                nvps.add(new BasicNameValuePair("fbid", curFbId));

                String paramString = "";

                if (nvps != null) {
                    paramString = URLEncodedUtils.format(nvps, "UTF-8");
                }

                Log.i(TAG, "getPercentage FinalLink: " + "http://203.0.113.10/api/users.php?" + paramString);

                HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramString);

                HttpResponse response = httpclient.execute(httpget);

                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    InputStream instream = entity.getContent();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(instream, "UTF-8"));

                    StringBuilder sb = new StringBuilder("");

                    String line = null;

                    // readLine drops line endings, so each line is rejoined with "\n"; the
                    // trailing newline is harmless to the JSON parser.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    String resp = sb.toString();

                    Log.i(TAG, "Response string :: " + resp);

                    // The body must be a JSON array whose first object has "percentage"; getString
                    // accepts a string or number, so "73" or 73 both give 73. An empty array or a
                    // value like "73.5" throws and this user is skipped.
                    JSONArray arr = new JSONArray(resp);

                    JSONObject jObject = arr.getJSONObject(0);

                    int percentage = Integer.parseInt(jObject.getString("percentage"));

                    if(user.getID()==6) {
                        Log.i(TAG, "user_id:6 followed:"+user.isFollowed());
                    }

                    // The user is read from the map again after the request, so the percentage
                    // lands on whatever instance the map holds now.
                    user = Statics.getUserFromHashUsers(fbId);

                    user.setPercentage(percentage);

                    if(user.getID()==6) {
                        Log.i(TAG, "user_id:6 followed:"+user.isFollowed());
                    }

                    User storedUser = Statics.getUserFromHashUsers(fbId);
                    int storedPercentage = storedUser.getPercentage();

                    if(storedUser.getID()==6) {
                        Log.i(TAG, "user_id:6 percent2:"+storedPercentage);
                    }

                    // The refresh is posted once per successful user, so the list redraws after
                    // each response rather than once at the end.
                    if(MainActivity.mainActivity!=null)
                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.mainActivity.refreshHashUsersList();
                            }
                        });

                    dataHelper.addUser(user,true);
                }

            }catch (Exception ex) {
                // Network, JSON, number and null errors all end here: the trace is printed and the
                // remaining users are still processed.
                ex.printStackTrace();
            }
        }


        return "OK";
    }

}
