/*
 * Fetches a user's artist list page by page from the artists API on a background thread, merges
 * each page into the shared in-memory user held by Statics, and then saves the final user to the
 * local database. A static registry of tasks lets a new task for the same numeric user id cancel
 * older unfinished ones, and a task removes itself from the registry in onPostExecute. For the
 * device's own user it keeps paging until a response is empty or unusable, then sends the
 * collected artist ids back to the server; for any other user only the first page is requested.
 * Progress callbacks dismiss the optional blocking dialog shown in onPreExecute.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserArtistListLazyLoadingTask extends AsyncTask<Void, Integer, User> {

    //------------------------- Variables---------------------------------------//
    private final String TAG = "GetUserArtistListLazyLoadingTask";
    /**
     * Registry shared by every instance; the constructor scans it by userId to cancel older
     * unfinished loads of the same user before adding the new task.
     */
    private static ArrayList<GetUserArtistListLazyLoadingTask> lazyLoadingTasks = new ArrayList<GetUserArtistListLazyLoadingTask>();
    private Context context;
    private String userId;
    private String fbId, curUserId;
    /**
     * page is incremented before each request, so the first request asks for page 1;
     * lastResultCount is reset each pass and ends up holding how many artists that page added
     * after merging.
     */
    private int page, lastResultCount;
    /**
     * isCurrentUser selects the request function and decides whether paging goes past page 1;
     * bOnlyGetUpdates adds flag=1 to every page request.
     */
    private boolean bOnlyGetUpdates, isCurrentUser;
    private ProgressDialog dialog;
    /**
     * totalBytes sums response sizes for logging only; initTimeMillis is taken at construction so
     * later callbacks can log how long the task waited.
     */
    private long totalBytes, initTimeMillis;
    /**
     * Makes sure the first-result delay is logged once, whether it comes from a progress update or
     * from onPostExecute.
     */
    private boolean bFirstResult;
    
    //------------------------- Constructor -------------------------------------//
    public GetUserArtistListLazyLoadingTask(Context context, String fbId, int userId, boolean bOnlyGetUpdates, boolean bShowDialog) {
        Log.i(TAG, "GetUserArtistListLazyLoadingTask()");
        
        this.context = context;
        // fbId is dereferenced here, so a null fbId throws a NullPointerException before anything
        // else is set up.
        this.isCurrentUser = fbId.equals(Statics.curUserFbId);
        this.fbId = fbId;
        // Kept as a string so it can be compared with other tasks' ids and sent directly as a
        // query parameter.
        this.userId = userId + "";
        this.curUserId = Statics.getCurrentUser().getID() + "";
        this.page = 0;
        this.bOnlyGetUpdates = bOnlyGetUpdates;
        this.totalBytes = 0;
        
        // The dialog exists only when requested, which is why every later use checks it for null.
        if (bShowDialog) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
        }
        initTimeMillis = System.currentTimeMillis();
        bFirstResult = false;
        
        // Cancel any still running task loading the same user
        for (int i = 0; i < lazyLoadingTasks.size(); i++) {
            GetUserArtistListLazyLoadingTask task = lazyLoadingTasks.get(i);
            // Matching is by numeric userId only, so a task for the same user is cancelled even if
            // it was started with different flags.
            if (task.userId.equals(this.userId)) {
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    Log.i("TagArtists", TAG + " :: A previous lazy loading task for userId:" + this.userId + " is cancelled");
                    task.cancel(true);
                }
            }
        }
        // Added after the scan so the new task never cancels itself.
        lazyLoadingTasks.add(GetUserArtistListLazyLoadingTask.this);
    }   
    
    //------------------------- Important Methods -------------------------------//
    @Override
    protected User doInBackground(Void... voids) {
        User result = null;
        // Time between construction and the background thread starting; anything over one second
        // is logged as an error.
        long delay = System.currentTimeMillis() - initTimeMillis;
        if (delay > 1000)
            Log.e("TagAsyncDelay", TAG + " :: doInBackground :: called after delay:" + delay);

        String response = null;
        // Unique ids of every artist added across all pages, sent to the server afterwards when
        // the loaded user is the current one.
        ArrayList<Integer> artistsIds = new ArrayList<Integer>();
        
        do {
            // Resetting to empty each pass means any path that leaves it untouched ends the loop:
            // continue in a do-while jumps straight to the condition, so no network or an
            // exception thrown during the request stops paging.
            response = "";
            page++;
            lastResultCount = 0;
            
            // Another user's list is a single page, so the second pass exits; if that page added
            // nothing, progress 1 is still published so the dialog is dismissed.
            if (!isCurrentUser && page > 1) {
                if (artistsIds.isEmpty())
                    publishProgress(1);
                break;
            }
            
            try {
                if (!Statics.isNetworkConnected(context)) {
                    Log.e(TAG, "Internet disconnected");
                    continue;
                }
                
                // The connection must open within 20 s and each read may wait up to 120 s.
                final HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000); //20 seconds timeout
                HttpConnectionParams.setSoTimeout(httpParameters, 120 * 1000); //120 seconds timeout
                
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                // The current user is identified by fbid plus their own id; another user by their
                // id, with the device user's id sent alongside.
                if (isCurrentUser) {
                    params.add(new BasicNameValuePair("function", "getArtists"));
                    params.add(new BasicNameValuePair("fbid", fbId));
                    params.add(new BasicNameValuePair("user_id", curUserId));
                } else {
                    params.add(new BasicNameValuePair("function", "getOthersArtists"));
                    params.add(new BasicNameValuePair("user_id", userId));
                    params.add(new BasicNameValuePair("device_user_id", curUserId));
                }
                
                // Sent as text, so the third pass sends page=3.
                params.add(new BasicNameValuePair("page", page + ""));
                if (bOnlyGetUpdates)
                    params.add(new BasicNameValuePair("flag", "1"));
                    
                String paramString = "";
                if (params != null) {
                    paramString = URLEncodedUtils.format(params, "UTF-8");
                }
                
                Log.i(TAG, (isCurrentUser ? "getArtists" : "getOthersArtists") + " FinalLink: " + "http://203.0.113.10/api/artists.php?" + paramString);
                // Checked before opening the connection so a cancelled task doesn't start another
                // download.
                if (isCancelled())
                    return null;
                
                HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);
                response = EntityUtils.toString(httpclient.execute(httpget).getEntity(), "UTF-8");
                Log.i(TAG, (isCurrentUser ? "getArtists" : "getOthersArtists") + " :: response: " + response);
                
                // getBytes uses the platform default charset; a 2048-byte body is logged as "2.048
                // KB".
                totalBytes += response.getBytes().length;
                String dataSizeInKbs = String.format(Locale.getDefault(), "%.03f KB", response.getBytes().length * .001f);
                Log.d("TagArtists", "downloaded artists data of " + dataSizeInKbs); 
                
                JSONObject jObject;
                User user;
                try {
                    // The body must be a JSON array whose first element is an object; any parse
                    // error nulls the response so continue ends the loop.
                    JSONArray jArray = new JSONArray(response);
                    jObject = jArray.getJSONObject(0);
                    // The page is merged into the user already held in the shared hash for this
                    // fbId, not into a fresh object.
                    user = Statics.getUserFromHashUsers(fbId);
                } catch (Exception e) {
                    response = null;
                    e.printStackTrace();
                    continue;
                }
                
                if (isCancelled())
                    return null;
                
                try {
                    ArrayList<Artist> artistsInResponse = Statics.getArtistFromJSON(jObject, user);
                    boolean bGotEmptyResponse = false;
                    
                    if (artistsInResponse != null && artistsInResponse.size() > 0) {
                        ArrayList<Artist> artistArrayList = user.getArtists();
                        
                        if (artistArrayList == null) {
                            artistArrayList = new ArrayList<Artist>();
                            user.setArtists(artistArrayList);
                        }
                        
                        int existSongsCount = 0, newSongsCount = 0;
                        
                        // Of two entries for the same artist, keep the one with more songs
                        for (int i = 0; i < artistArrayList.size(); i++) {
                            for (int j = 0; j < artistsInResponse.size(); j++) {
                                // Example: an existing artist id 7 with 3 songs and a new one with
                                // 5 songs drops the existing entry; with 5 existing and 3 new, the
                                // new entry is dropped. Equal counts keep the new entry.
                                if (artistArrayList.get(i).getID() == artistsInResponse.get(j).getID()) {
                                    existSongsCount = 0;
                                    newSongsCount = 0;
                                    
                                    if (artistArrayList.get(i).getSongs() != null)
                                        existSongsCount = artistArrayList.get(i).getSongs().size();
                                    
                                    if (artistsInResponse.get(j).getSongs() != null)
                                        newSongsCount = artistsInResponse.get(j).getSongs().size();
                                        
                                    if (existSongsCount > newSongsCount) {
                                        // j is stepped back because removal shifts the next
                                        // response entry into position j.
                                        artistsInResponse.remove(j);
                                        j--;
                                    } else {
                                        // The existing entry is gone, so i is stepped back to stay
                                        // aligned and the inner scan stops for it.
                                        artistArrayList.remove(i);
                                        i--;
                                        break;
                                    }
                                }
                            }
                        }
                        
                        // Only response artists that survived the merge count; zero means this
                        // page added nothing, yet the loop still continues while the body is
                        // non-empty.
                        lastResultCount = artistsInResponse.size();
                        
                        if (artistsInResponse.size() > 0) {
                            for (int i = 0; i < artistsInResponse.size(); i++) {
                                int artistId = artistsInResponse.get(i).getID();
                                // contains on a list of Integer autoboxes the int and compares by
                                // value, so an artist returned on several pages is recorded once.
                                if (!artistsIds.contains(artistId))
                                    artistsIds.add(artistId);
                            }
                            
                            // Surviving artists are appended to the user's own list, which was
                            // created and attached above if it was missing.
                            artistArrayList.addAll(artistsInResponse);
                            user.setArtists(artistArrayList);
                        } else if (bGotEmptyResponse)
                            response = null;
                    }
                } catch (Exception e) {
                    response = null;
                    e.printStackTrace();
                }
                
                try {
                    if (isCancelled())
                        return null;
                    
                    // Only a page that added artists updates the shared hash and may publish
                    // progress.
                    if (lastResultCount > 0) {
                        // If the hash already holds a user for this fbId, that entry's compareTo
                        // is called with the loaded user and the hashed entry is stored back;
                        // otherwise the loaded user is stored.
                        User tmpUser = Statics.getUserFromHashUsers(user.getFbid());
                        if (tmpUser != null) {
                            tmpUser.compareTo(user);
                            Statics.putUserInHashUsers(user.getFbid(), tmpUser);
                        } else {
                            Statics.putUserInHashUsers(user.getFbid(), user);
                        }
                        
                        // Progress is published on pages 1 and 2, then only on multiples of 5 such
                        // as 5, 10 and 15, to limit UI updates on long lists.
                        if (page < 3)
                            publishProgress(page);
                        else if (page % 5 == 0)
                            publishProgress(page);
                    }
                } catch (Exception e) {
                    response = null;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } while (response != null && !response.isEmpty());
        
        String totalDataSizeInKbs = String.format(Locale.getDefault(), "%.03f KB", totalBytes * .001f);
        Log.i("TagArtists", "download complete :: total downloaded data: " + totalDataSizeInKbs);
        
        // Only for the device's own user, with a null guard in case no current user fbId is set.
        if (Statics.curUserFbId != null && Statics.curUserFbId.equals(fbId)) {
            if (artistsIds.size() > 0) {
                changeArtistsFlagOnServer(Statics.getCurrentUser().getID(), artistsIds);
            } else {
                Log.e(TAG, "Clear Flags :: artistsIds:size" + artistsIds.size());
            }
        }
        
        // The result is whatever the shared hash holds for fbId after paging, and is null if
        // nothing was stored under it.
        result = Statics.getUserFromHashUsers(fbId);
        
        return result;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
        // The first update dismisses the dialog; later calls dismiss the same already dismissed
        // dialog again.
        if (dialog != null) {
            dialog.dismiss();
        }
        
        if (!bFirstResult) {
            bFirstResult = true;
            long delay = System.currentTimeMillis() - initTimeMillis;
            Log.i("TagAsyncDelay", TAG + " :: onProgressUpdate :: got first result after delay:" + delay);
        }
        
        super.onProgressUpdate(values);
    }
    
    @Override
    protected void onPostExecute(User result) {
        publishProgress(page);
        
        if (dialog != null)
            dialog.dismiss();
        
        if (!bFirstResult) {
            bFirstResult = true;
            
            long delay = System.currentTimeMillis() - initTimeMillis;
            Log.i("TagAsyncDelay", TAG + " :: onProgressUpdate :: got first result after delay:" + delay);
        }
        
        // Removed here so later constructors no longer find this finished task.
        lazyLoadingTasks.remove(GetUserArtistListLazyLoadingTask.this);
        
        // Saving runs in a separate task so the database write stays off the main thread; a null
        // result is skipped there.
        AsynAddToDB asynAddToDB = new AsynAddToDB(result);
        asynAddToDB.execute();
        
        super.onPostExecute(result);
    }
    
    @Override
    protected void onCancelled() {
        // A cancelled task gets this callback instead of onPostExecute, so the dialog must be
        // dismissed here too.
        if (dialog != null)
            dialog.dismiss();
        super.onCancelled();
    }

    /**
     * Inner class so it can use the outer task's context to obtain the database instance.
     */
    public class AsynAddToDB extends AsyncTask<Void, Void, Void> {
        private User mUser;

        public AsynAddToDB(User user) {
            Log.d("TagSavingDB", "GetUserArtistListLazyLoadingTask::AsynAddToDB");
            this.mUser = user;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null user, e.g. when nothing was stored under fbId, means nothing is written.
            if(mUser != null) {
                DBAdapter mDbAdapter = DBAdapter.getDbInstance(context);
                mDbAdapter.addUser(mUser, true);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private void changeArtistsFlagOnServer(int curUserId, ArrayList<Integer> artistsIds) {
        Log.d("TagSyncing", TAG + "::changeArtistsFlagOnServer");
        // Skips the request entirely when no artist ids were collected.
        if (artistsIds != null && artistsIds.size() >= 1) {
            Log.d(TAG, "Clearing Flags");
            Log.d("TagSyncing", "Clearing flags of " + artistsIds.size() + " artists");
            
            JSONObject json = new JSONObject();
            
            try {
                // For ids 4 and 9 the payload becomes
                // {"user_id":12,"artist_id":[{"id":4},{"id":9}]} when the current user id is 12.
                json.put("user_id", curUserId); 
                
                JSONArray jsonArtists = new JSONArray();
                
                for (int i = 0; i < artistsIds.size(); i++) {
                    final JSONObject jsonArtist = new JSONObject();
                    
                    jsonArtist.put("id", artistsIds.get(i));
                    jsonArtists.put(jsonArtist);
                }
                json.put("artist_id", jsonArtists);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // The whole JSON text travels as one URL-encoded query parameter of a GET request.
            final String data = json.toString();
            
            (new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... args) {
                    try {
                        // Without a network connection the request is skipped and false is
                        // returned.
                        if (!Statics.isNetworkConnected(context)) {
                            return false;
                        }
                         
                        final HttpParams httpParameters = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000); //20 seconds timeout
                        // Both connect and read time out after 20 s here, shorter than the page
                        // downloads.
                        HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000); //20 seconds timeout
                         
                        HttpClient httpclient = new DefaultHttpClient(httpParameters);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        
                        params.add(new BasicNameValuePair("function", "changeArtistFlag"));
                        params.add(new BasicNameValuePair("data", args[0]));
                         
                        String paramString = "";
                        if (params != null) {
                            paramString = URLEncodedUtils.format(params, "UTF-8");
                        }
                        
                        Log.d(TAG, "Calling changeArtistFlag with data: " + (args[0]));
                        Log.d(TAG, "Clearing Flags :: finalUrl: " + "http://203.0.113.10/api/artists.php?" + paramString);
                         
                        HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);
                        HttpResponse resp = httpclient.execute(httpget);
                        HttpEntity entity = resp.getEntity();
                         
                        // The response body is only logged; nothing in the app state changes based
                        // on it.
                        if (entity != null) {
                            final String response = EntityUtils.toString(resp.getEntity(), "UTF-8");
                            
                            Log.d(TAG, "Clearing Flags :: response:" + response);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG,"UnsupportedEncodingException: " + e.getMessage());
                    } catch (ClientProtocolException e) {
                        Log.e(TAG, "ClientProtocolException: " + e.getMessage());
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: " + e.getMessage());
                        e.printStackTrace();
                    }
                    
                    return null;
                }
            }).execute(data);
        }
    }
    //------------------------- Event Methods -----------------------------------//
    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the background work starts; the dialog can't be cancelled
        // by the user and stays up until a progress update, onPostExecute or onCancelled dismisses
        // it.
        super.onPreExecute();
        
        if (dialog != null) {
            dialog.show();
        }
    }
}
