/*
 * Scans the device's music library, compares it with the songs stored for the current user locally
 * and on the server, and uploads additions and deletions in batches. doInBackground reads the
 * phone list into the static sPhones and checks a stored snapshot to decide whether anything
 * changed. It then calls syncSong until the finished flag is set; each call rebuilds the static
 * exists list from the database and, unless limited, from the server, and posts at most 100
 * additions and 100 deletions. If no upload failed, the phone list is saved with a timestamp so
 * that later runs can skip an unchanged library. Broadcasts mark the start and the end of a sync.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.LocalSong;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs entirely on the background thread apart from onPreExecute, onProgressUpdate and
 * onPostExecute; the Boolean result is the hasData flag, which onPostExecute also broadcasts.
 */
public class PostSongToServerTask extends AsyncTask<Void, Object, Boolean> {
    private final String TAG = "PostSongToServerTask";
    /**
     * Reset to zero at the start of every syncSong call.
     */
    public int cleanedSongs = 0;
    private int user_id = 0;
    private String deviceId;
    private boolean hasData = false;
    private boolean finished = false;
    private boolean syncFailed = false;
    /**
     * Caps both the additions and the deletions sent in one sync_song request; when additions
     * reach this count the phone loop stops and another syncSong call picks up the rest.
     */
    private final int syncSongsLimit = 100;
    /**
     * Work queue copied from sPhones; songs queued for upload are removed from it, so its
     * remaining size drives the progress message.
     */
    private ArrayList<LocalSong> phoneSongs;
    /**
     * Rebuilt empty at the start of each syncSong call, so they only ever hold the current batch.
     */
    public ArrayList<LocalSong> adds, dels;
    /**
     * Static and shared by every instance: getSongExistFromDB clears and refills it from the
     * database, and getSongExist appends server songs whose ids are not already present.
     */
    public static ArrayList<LocalSong> exists = new ArrayList<LocalSong>();
    /**
     * Static full list of songs read from the phone in this run; deletions are decided against it
     * rather than against the shrinking phoneSongs queue.
     */
    public static ArrayList<LocalSong> sPhones;
    public Context context;
    private boolean doPosting = false;
    /**
     * When set, the phone scan stops at 20 songs, the server song list is not downloaded and no
     * deletions are sent.
     */
    public boolean limitedPosting = false;
    /**
     * Set by syncSong when at least one addition was serialized; after the loop it triggers the
     * refresh of the current user's artists.
     */
    private boolean songsAdded = false;
    private SharedPreferences prefs;

    /**
     * doPosting decides whether syncSong builds and uploads a batch at all; limited selects the
     * reduced scan and skips server reads and deletions.
     */
    public PostSongToServerTask(Context context, boolean doPosting, boolean limited) {
        Log.i(TAG, "PostSongToServerTask()");
        prefs = Statics.getMusicMapPrefs(context);
        this.context = context;
        this.doPosting = doPosting;
        this.limitedPosting = limited;
        this.songsAdded = false;
    }

    @Override
    protected void onPreExecute() {
        finished = false;
        // Receivers of this action learn that a sync has begun; onPostExecute sends the matching
        // stop action.
        Intent i = new Intent("com.selderia.playlist.startSyncing");
        context.sendBroadcast(i);
    }

    public void saveInSharedPreference(String key, String value) {
        // commit writes synchronously, which is acceptable here because callers run on the
        // background thread.
        prefs.edit().putString(key, value).commit();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The phone list must be read before isNewSongAddedInPhone and the sync loop, both of
        // which read the static sPhones.
        sPhones = getAllSongFromPhone();
        // Only the count is stored, as a string, under the key sPhones; getSongExist stores the
        // matching sExists count.
        saveInSharedPreference("sPhones", String.valueOf(sPhones.size()));
        // A user id below 1 makes syncSong end the loop at once without contacting the server.
        user_id = prefs.getInt("USER_ID", 0);
        deviceId = prefs.getString("DEVICE_ID", "");

        // A limited run always syncs; otherwise a full sync happens only when some phone song is
        // missing from the last stored snapshot.
        if (limitedPosting || isNewSongAddedInPhone()) {
            phoneSongs = new ArrayList<LocalSong>();
            // Copies the list so that syncSong can remove queued songs from phoneSongs without
            // changing sPhones.
            for (int i = 0; i < sPhones.size(); i++)
                phoneSongs.add(sPhones.get(i));

            // Each syncSong call either sets finished or leaves it false after filling a full
            // batch of additions, so the loop repeats once per batch of up to 100 songs.
            while (!finished) {
                syncSong();
            }

            // Refreshes exists after the uploads so that the size comparison below reflects what
            // the database now holds.
            getSongExistFromDB();
            if (!limitedPosting && doPosting) {
                getSongExist();
            }

            // Skipped in limited mode and when no addition was serialized in the last batch.
            if(!limitedPosting && songsAdded) {
                updateCurrentUserArtists();
            }

            // A mismatch only produces a log line and a toast; the snapshot is still written below
            // when no upload failed.
            if (sPhones.size() != exists.size()) {
                Log.e(TAG, "sPhone.size:" + sPhones.size() + " not equal to exists.size:" + exists.size());
                if (MainActivity.mainActivity != null)
                    MainActivity.mainActivity.showToastOnUiThread("sPhone.size:" + sPhones.size() + " not equal to exists.size:" + exists.size());
            }
            // A failed pass leaves the phone's songs unrecorded, so that the next sync sends them
            if (!syncFailed)
                addSPhonesInDB();
            // Both branches return hasData, which this method never changes.
            return hasData;
        } else {
            // Without changes nothing is uploaded, but exists is still refreshed from the database
            // and, for full posting runs, from the server.
            getSongExistFromDB();
            if (!limitedPosting && doPosting) {
                getSongExist();
            }

            return hasData;
        }
    }

    /**
     * Returns true unless every phone song has an exact title and artist match in the stored
     * snapshot; an empty or missing phone list also returns true. For example, with phone songs A
     * and B and only A in the snapshot, B fails to match and the method returns true at once.
     */
    private boolean isNewSongAddedInPhone() {
        boolean isNewSongFound = true;
        if (sPhones != null && sPhones.size() >= 1) {
            // The timestamp saved by addSPhonesInDB selects which snapshot rows are compared; zero
            // is used before the first save.
            long timeStamp = prefs.getLong("songs_phone_time_stamp", 0);
            ArrayList<LocalSong> songsPhone = DBAdapter.getDbInstance(context).getSongsPhone(user_id, timeStamp);
            for (int i = 0; i < sPhones.size(); i++) {
                LocalSong sSong = sPhones.get(i);
                boolean bExists = false;
                for (int j = 0; j < songsPhone.size(); j++) {
                    LocalSong dbSong = songsPhone.get(j);
                    // Matching here is exact and case-sensitive on both title and artist, unlike
                    // the trimmed title-only match in syncSong.
                    if (sSong.getTitle().equals(dbSong.getTitle()) && sSong.getArtist().equals(dbSong.getArtist())) {
                        bExists = true;
                        break;
                    }
                }
                if (bExists == false) {
                    isNewSongFound = true;
                    break;
                } else {
                    // Stays false only while every song seen so far has a match; the first miss
                    // breaks out of the loop with true.
                    isNewSongFound = false;
                }
            }
        }
        return isNewSongFound;
    }

    /**
     * Stores the whole phone list together with one timestamp, then saves that timestamp so the
     * next isNewSongAddedInPhone reads this snapshot.
     */
    private void addSPhonesInDB() {
        if (sPhones != null && sPhones.size() >= 1) {
            long timestamp = System.currentTimeMillis();
            // The database write happens before the preference update so that the saved timestamp
            // always refers to rows that were written.
            DBAdapter.getDbInstance(context).AddSongPhoneArray(sPhones, user_id, timestamp);
            prefs.edit().putLong("songs_phone_time_stamp", timestamp).commit();
        }
    }

    /**
     * Downloads the user's song list with a get_songs request and adds every non-deleted song
     * whose id is not yet in exists, both to exists and to the local database. The ids stored
     * successfully are then passed to changeSongsFlagOnServer. Nothing happens without a network
     * connection.
     */
    private void getSongExist() {
        if (Statics.isNetworkConnected(context)) {
            Log.d("TagSyncing", "PostSongToServerTask::getSongExist");
            ArrayList<Integer> songsToChangeFlag = new ArrayList<>();
            HttpClient httpclient;
            HttpGet httpget;
            InputStream instream = null;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Connection and read timeouts are both 20 seconds, so a silent server ends the
                // request with an IOException that is only logged.
                int timeoutConnection = 20000;
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        timeoutConnection);
                int timeoutSocket = 20000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                httpclient = new DefaultHttpClient(httpParameters);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("function", "get_songs"));
                nvps.add(new BasicNameValuePair("user_id", "" + user_id));
                // The flag parameter is sent only when the database already supplied songs, so it
                // tells the server whether this is a first download.
                if (exists.size() > 0)
                    nvps.add(new BasicNameValuePair("flag", "1"));
                String paramString = "";
                if (nvps != null)
                    paramString = URLEncodedUtils.format(nvps, "UTF-8");
                httpget = new HttpGet(Statics.url("http://203.0.113.1/api/songs.php?") + paramString);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    instream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                    StringBuilder sb = new StringBuilder("");
                    String line;
                    while ((line = reader.readLine()) != null)
                        sb.append(line + "\n");
                    String strdata = sb.toString();
                    Log.i(TAG, "get_songs Response: " + strdata);
                    // The size is bytes times 0.001; a 2500-byte response is logged as 2.500 KB.
                    String dataSizeInKbs = String.format(Locale.getDefault(), "%.03f KB", strdata.getBytes().length * 0.001f);
                    Log.i("TagSyncing", "downloaded songs data of " + dataSizeInKbs);

                    // The response is expected to be an object whose response member holds a songs
                    // array; any other shape throws JSONException, which is printed and ends the
                    // download.
                    JSONObject jsonres = new JSONObject(strdata);
                    JSONObject jso = jsonres.getJSONObject("response");
                    JSONArray songarray = jso.getJSONArray("songs");
                    for (int i = 0; i < songarray.length(); i++) {
                        try {
                            JSONObject song = songarray.getJSONObject(i);
                            int id = song.getInt("id");
                            String titleCleaned = song.getString("title_cleaned");
                            String artistCleaned = song.getString("artist_cleaned");
                            boolean bDeleted = false;
                            try {
                                // A missing or non-boolean deleted member leaves the song treated
                                // as not deleted.
                                bDeleted = song.getBoolean("deleted");
                            } catch (Exception e) {
                            }
                            if (bDeleted == false) {
                                boolean bExist = false;
                                // Deduplication here is by server id, so one title may appear
                                // several times under different ids.
                                for (int j = 0; j < exists.size(); j++) {
                                    if (exists.get(j).getID() == id) {
                                        bExist = true;
                                        break;
                                    }
                                }
                                if (bExist == false) {
                                    LocalSong s = new LocalSong();
                                    s.setID(id);
                                    s.setTitle(song.getString("title"));
                                    s.setTitleEdited(titleCleaned);
                                    s.setArtist(song.getString("artist"));
                                    s.setArtistEdited(artistCleaned);
                                    s.setDeleted(bDeleted);
                                    try {
                                        // device_id is optional; when absent the song keeps
                                        // whatever default LocalSong gives it.
                                        s.setDeviceId(song.getString("device_id"));
                                    } catch (Exception e) {
                                    }
                                    exists.add(s);

                                    try {
                                        // The id is queued for the flag change only when the local
                                        // insert succeeded, so a failed insert leaves that song
                                        // unflagged on the server.
                                        DBAdapter.getDbInstance(context).AddSongExist(s, user_id);
                                        songsToChangeFlag.add(id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (MainActivity.mainActivity != null)
                        MainActivity.mainActivity.showToastOnUiThread("exists size://" + exists.size());
                    Log.i(TAG, "exists size://" + exists.size());
                    // Saved as a string count, matching the sPhones entry written in
                    // doInBackground.
                    saveInSharedPreference("sExists", String.valueOf(exists.size()));
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException:" + e.getMessage());
            } catch (ClientProtocolException e) {
                Log.e(TAG, "ClientProtocolException:" + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException:" + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (instream != null)
                    try {
                        instream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            // Called even after a failed request; with an empty id list changeSongsFlagOnServer
            // does nothing.
            changeSongsFlagOnServer(songsToChangeFlag);
        }
    }

    /**
     * Replaces the contents of the static exists list with the database's songs for this user,
     * stamping each with this device's id.
     */
    private void getSongExistFromDB() {
        Log.d("TagSyncing", "PostSongToServerTask::getSongExistFromDB");
        // Clearing first means any server songs added by an earlier getSongExist call are replaced
        // by whatever the database now holds.
        exists.clear();
        ArrayList<LocalSong> songsExist = DBAdapter.getDbInstance(context).getSongsExists(user_id);
        if (songsExist != null && songsExist.size() > 0) {
            for (int i = 0; i < songsExist.size(); i++) {
                LocalSong song = songsExist.get(i);
                song.setDeviceId(deviceId);
                exists.add(song);
            }
        }
        Log.i(TAG, "getSongExistFromDB :: got " + exists.size() + " songs from local database");
    }

    /**
     * Processes one batch: reloads exists, moves up to 100 phone songs that have no live match in
     * exists into adds, collects up to 100 stored songs missing from the phone into dels, and
     * posts both with a sync_song request. The finished flag decides whether doInBackground calls
     * it again. An IOException during the upload marks the run as failed.
     */
    private void syncSong() {
        Log.d("TagSyncing", "PostSongToServerTask::syncSong");
        cleanedSongs = 0;
        try {
            adds = new ArrayList<LocalSong>();
            dels = new ArrayList<LocalSong>();
            // No network and no user id both set finished, so the while loop in doInBackground
            // stops after this call.
            if (!Statics.isNetworkConnected(context)) {
                finished = true;
                return;
            }
            if (user_id < 1) {
                Log.e(TAG, "Could not get User's ID!");
                finished = true;
                return;
            }

            // Reloaded on every batch, so songs uploaded by the previous batch are compared
            // against fresh data.
            getSongExistFromDB();
            if (!limitedPosting)
                getSongExist();

            if (MainActivity.mainActivity != null)
                MainActivity.mainActivity.setNoSongText();
            if (MainActivity.mainActivity != null)
                MainActivity.mainActivity.showToastOnUiThread("Size of existing songs are" + exists.size());


            if (doPosting) {


                LocalSong song, existSong, storedSong, phoneSong;

                JSONObject superJO = new JSONObject();
                JSONObject dataJO = new JSONObject();
                JSONObject userJO = new JSONObject();

                try {
                    userJO.put("id", user_id);
                    userJO.put("email", "someone@mail.example");
                    userJO.put("device_id", deviceId);
                } catch (Exception e) {
                }

                int x;
                boolean exist;

                boolean hasbreak = false;


                for (x = 0; x < phoneSongs.size(); x++) {

                    // Checked before each song, so a batch holds at most syncSongsLimit additions
                    // and the remaining songs stay in phoneSongs for the next call.
                    if (adds.size() >= syncSongsLimit) {
                        finished = false;
                        break;
                    }

                    song = phoneSongs.get(x);

                    if (isCancelled()) {
                        finished = true;
                        return;
                    }

                    exist = false;
                    for (int j = 0; j < exists.size(); j++) {
                        existSong = exists.get(j);
                        // Songs match on trimmed, case-sensitive title alone; the artist is
                        // ignored.
                        if (song.getTitle().trim().equals(existSong.getTitle().trim())) {
                            // A title matching a song marked deleted still counts as new and is
                            // queued for adding, carrying the deleted flag and the stored cleaned
                            // names.
                            if (existSong.isDeleted()) {
                                song.setDeleted(true);
                                song.setTitleEdited(existSong.getTitleEdited());
                                song.setArtistEdited(existSong.getArtistEdited());
                            } else {
                                exist = true;
                            }
                            break;
                        }
                    }
                    if (!exist) {
                        adds.add(song);
                        // Removing the song and stepping x back makes the next song, which has
                        // shifted into this index, be examined next.
                        phoneSongs.remove(x);
                        x--;
                    }
                }
                // Reaching the end of the queue means every remaining song already exists, so this
                // is the last batch; breaking at the limit leaves finished false.
                if (x >= phoneSongs.size()) {
                    finished = true;
                }
                if (!limitedPosting && doPosting) {
                    for (int i = 0; i < exists.size(); i++) {
                        if (dels.size() < syncSongsLimit) {
                            storedSong = exists.get(i);
                            exist = false;
                            if (!storedSong.isDeleted()) {
                                // Compared against the full sPhones list, so a stored song is only
                                // deleted when no phone song has the same trimmed title.
                                for (int j = 0; j < sPhones.size(); j++) {
                                    phoneSong = sPhones.get(j);
                                    if (storedSong.getTitle().trim().equals(phoneSong.getTitle().trim())) {
                                        exist = true;
                                        break;
                                    }
                                }
                                if (!exist)
                                    dels.add(storedSong);
                            }
                        } else
                            break;
                    }


                }
                JSONArray addJA = new JSONArray();
                if (MainActivity.mainActivity != null)
                    MainActivity.mainActivity.showToastOnUiThread("Size of Tracks shared are" + addJA.length());

                // With local cleaning on, no additions are serialized, so addJA stays empty and
                // songsAdded becomes false.
                if (!Statics.doLocalCleaning) {
                    for (int i = 0; i < adds.size(); i++) {
                        song = adds.get(i);

                        try {
                            JSONObject addJO = new JSONObject();
                            String title = song.getTitle();
                            String artist = song.getArtist();
                            String album = song.getAlbum();
                            String genre = song.getGenre();

                            // Songs whose title is missing or spelled null in any case are left
                            // out; artists containing null or unknown are sent as <unknown>.
                            if (title != null && !title.toLowerCase(Locale.getDefault()).equals("null")) {
                                if (artist == null || artist.toLowerCase(Locale.getDefault()).contains("null") || artist.toLowerCase(Locale.getDefault()).contains("unknown"))
                                    artist = "<unknown>";
                                addJO.put("title", title);
                                addJO.put("artist", artist);
                                addJO.put("album", album);
                                addJO.put("genre", genre);
                                addJA.put(addJO);
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                songsAdded = addJA.length() > 0;

                // Read again from preferences; each deletion entry carries this device id so the
                // server can tell which device dropped the song.
                String deviceId = prefs.getString("DEVICE_ID", "");

                JSONArray delJA = new JSONArray();
                for (int i = 0; i < dels.size(); i++) {
                    song = dels.get(i);
                    try {
                        JSONObject delJO = new JSONObject();
                        String title = song.getTitle();
                        String artist = song.getArtist();
                        delJO.put("title", title);
                        delJO.put("artist", artist);
                        delJO.put("device_id", deviceId);
                        delJA.put(delJO);
                    } catch (Exception e) {
                    }
                }

                try {
                    dataJO.put("user", userJO);
                    dataJO.put("sAdd", addJA);
                    dataJO.put("sDel", delJA);
                    superJO.put("data", dataJO);
                } catch (Exception e) {
                }

                Log.d(TAG, "NEW_DATA :: " + superJO.toString());

                int add = adds.size();
                int del = dels.size();

                // With nothing to add or delete no request is sent; doPosting is turned off, which
                // also makes doInBackground skip the later server download.
                if (add == 0 && del == 0) {
                    Log.i("TagSyncing", "no need to call syncsong webservice as add:" + add + " del:" + del);
                    MainActivity.isSync = true;
                    doPosting = false;
                    return;
                }

                if (hasbreak)
                    publishProgress(0, "Your data will be updated when Network Signal is better.");

                Intent i = new Intent("com.selderia.playlist.updateSyncing");
                // The count shows songs taken off the queue; with 250 phone songs and 150 still
                // queued the message reads Uploading data 100/250.
                int totalSongs = sPhones.size(), remainingSongs = phoneSongs.size();
                i.putExtra("message", "Uploading data " + (totalSongs - remainingSongs) + "/" + totalSongs);
                context.sendBroadcast(i);
                // Without a connection the payload is kept for a later upload
                if (context == null || !Statics.isNetworkConnected(context)) {
                    // The saved payload is cleared again only after a later upload reaches the
                    // server.
                    prefs.edit().putString("DATA_UPLOAD", superJO.toString()).commit();
                    return;
                }


                HttpClient httpclient;
                HttpPost httppost;
                InputStream instream = null;

                try {
                    httpclient = new DefaultHttpClient();
                    httppost = new HttpPost(Statics.url("http://203.0.113.1/api/songs.php?"));


                    // Ampersands are turned into spaces in the serialized JSON before it is placed
                    // in the form field.
                    String data = superJO.toString().replaceAll("&", " ");
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("function", "sync_song"));
                    nameValuePairs.add(new BasicNameValuePair("data", data));


                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    String dataSizeInKbs = String.format(Locale.getDefault(), "%.03f KB", data.getBytes().length * 0.001f);
                    Log.i("TagSyncing", "uploading data of " + dataSizeInKbs);
                    Log.i("TagSyncing", "URL: http://203.0.113.1/api/songs.php? data: " + data);

                    Log.d(TAG, "uploading:///" + data);

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    // The response body is read only to drain the stream; its text is not parsed
                    // or checked.
                    if (entity != null)
                        if (add > 0 || del > 0) {
                            instream = entity.getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                            StringBuilder sb = new StringBuilder("");
                            String line;
                            while ((line = reader.readLine()) != null)
                                sb.append(line + "\n");
                        }
                    // Any payload saved earlier by the offline branch is cleared once the post
                    // completes without an exception.
                    prefs.edit().putString("DATA_UPLOAD", "").commit();

                    MainActivity.isSync = true;
                } catch (IOException e1) {
                    // An IOException keeps the snapshot from being written in doInBackground, but
                    // finished is left as computed, so the loop may continue with the next batch.
                    syncFailed = true;
                } finally {
                    if (instream != null)
                        instream.close();
                }
                return;
            } else {
                finished = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception ends the loop and also blocks the snapshot.
            finished = syncFailed = true;
        }
    }

    /**
     * Sends the ids of newly stored songs back with a changeSongsFlag request, as JSON like
     * {"user_id":5,"songs":[{"id":12}]}. The request runs in a separate AsyncTask that this task
     * does not wait for.
     */
    private void changeSongsFlagOnServer(ArrayList<Integer> songIds) {
        if (songIds != null && songIds.size() >= 1 && Statics.isNetworkConnected(context)) {
            JSONObject json = new JSONObject();
            try {
                json.put("user_id", user_id);
                JSONArray jsonSongs = new JSONArray();
                for (int i = 0; i < songIds.size(); i++) {
                    JSONObject jsonSong = new JSONObject();
                    jsonSong.put("id", songIds.get(i));
                    jsonSongs.put(jsonSong);
                }
                json.put("songs", jsonSongs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String data = json.toString();
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    try {
                        // Connectivity is checked again because the inner task may start later
                        // than the outer check.
                        if (!Statics.isNetworkConnected(context)) {
                            return false;
                        }
                        HttpParams httpParameters = new BasicHttpParams();
                        int timeoutConnection = 20000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                        int timeoutSocket = 20000;
                        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                        HttpClient httpclient = new DefaultHttpClient(httpParameters);
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                        nvps.add(new BasicNameValuePair("function", "changeSongsFlag"));
                        nvps.add(new BasicNameValuePair("data", params[0]));
                        String paramString = "";
                        if (nvps != null)
                            paramString = URLEncodedUtils.format(nvps, "UTF-8");
                        HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.1/api/songs.php?") + paramString);
                        HttpResponse response = httpclient.execute(httpget);
                        // The response is requested but never read or checked, so the server's
                        // answer has no effect.
                        response.getEntity();
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
                    } catch (ClientProtocolException e) {
                        Log.e(TAG, "ClientProtocolException: " + e.getMessage());
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: " + e.getMessage());
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(data);
        }
    }

    /**
     * Starts a GetUserArtistListTask for the current user, but only when that user is known and
     * already has at least one artist.
     */
    private void updateCurrentUserArtists() {
        if (Statics.curUserFbId != null) {
            User curUser = Statics.getUserFromHashUsers(Statics.curUserFbId);
            if (curUser != null && curUser.getArtists() != null && curUser.getArtists().size() >= 1) {
                new GetUserArtistListTask(context, curUser.getFbid(), curUser.getID() + "", false, true).execute();
            }
        }
    }

    /**
     * The first value selects the action: 0 shows the second value as a toast, and any other type
     * is ignored.
     */
    protected void onProgressUpdate(Object... progress) {
        int type = Integer.parseInt(progress[0].toString());
        switch (type) {
            case 0:
                try {
                    Statics.showToast(context, progress[1].toString());

                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    protected void onPostExecute(Boolean result) {
        // HAS_DATA carries the same flag that doInBackground returned.
        Intent i = new Intent("com.selderia.playlist.stopSyncing");
        i.putExtra("HAS_DATA", hasData);
        context.sendBroadcast(i);
    }

    /**
     * Collects music from internal storage and then from external storage, skipping amr and ogg
     * files and rows not marked as music. Both stores fill one list, so fetchSongs removes
     * duplicate titles across them.
     */
    private ArrayList<LocalSong> getAllSongFromPhone() {
        ArrayList<LocalSong> songs = new ArrayList<LocalSong>();

        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 and " + MediaStore.Audio.Media.DATA + " not like '%amr' and " + MediaStore.Audio.Media.DATA + " not like '%ogg'";
        Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

        String[] cursor_cols = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media._ID,};

        Cursor cursor;
        // The flag defaults to true and is never changed here, so the internal query is capped
        // whenever the preference is absent.
        boolean isFirstTime = prefs.getBoolean("IS_FIRST_TIME", true);
        if (isFirstTime) {
            cursor = context.getContentResolver().query(
                    uri,
                    cursor_cols,
                    where,
                    null,
                    MediaStore.Audio.Media.TITLE + " LIMIT 0, 10"
            );
        } else {
            cursor = context.getContentResolver().query(
                    uri,
                    cursor_cols,
                    where,
                    null,
                    null
            );
        }
        // looping through all rows and adding to list
        fetchSongs(songs, cursor, uri);

        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            String sortOrder = null;
            if (limitedPosting) {
                // In limited mode the external query is capped the same way, and fetchSongs also
                // stops once the combined list reaches 20.
                sortOrder = MediaStore.Audio.Media.TITLE + " LIMIT 20";
            }
            cursor = context.getContentResolver().query(uri, cursor_cols, where, null, sortOrder);
            fetchSongs(songs, cursor, uri);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure reading external storage is reported to the user as a toast, and the
            // internal songs are still returned.
            publishProgress(0, "Could not get song from External SD Card!");
        }

        Log.i(TAG, "Current songs count ://" + songs.size());
        return songs;
    }


    /**
     * Turns each cursor row into a LocalSong after sanitizing its text, skipping titles already in
     * the list (case-insensitive, trimmed) and rows whose cleaned title or artist is empty. An
     * exception in one row is logged and only that row is skipped.
     */
    private void fetchSongs(ArrayList<LocalSong> songs, Cursor cursor, Uri uri) {

        int repeatedCount = 0;
        while (cursor.moveToNext()) {
            try {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

                // Quotes and ampersands become spaces and apostrophes are dropped, so Rock 'n'
                // Roll becomes Rock n Roll.
                title = title.replaceAll("\"", " ");
                title = title.replaceAll("&", " ");
                title = title.replaceAll("'", "");

                boolean isRepeated = false;
                for (LocalSong s : songs)
                    if (s.getTitle().trim().toLowerCase(Locale.getDefault()).equals(title.trim().toLowerCase(Locale.getDefault()))) {
                        isRepeated = true;
                        break;
                    }
                if (isRepeated) {
                    repeatedCount++;
                    continue;
                }
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                if (artist != null) {
                    // Commas in the artist become ampersands, so A, B is sent as A& B.
                    artist = artist.replaceAll("\"", " ").replace('\'', ' ').replace(',', '&');
                    artist = artist.replaceAll("[^a-zA-Z 0-9],_", " ");
                }
                if (artist == null || artist.length() == 0) {
                    artist = "<unknown>";
                }
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                if (album != null) {
                    album = album.replaceAll("\"", " ").replace('\'', ' ');
                    album = album.replaceAll("[^a-zA-Z 0-9],_", " ");
                } else {
                    album = "";
                }

                String artist_cleaned = artist;
                // Cleaning runs only when local cleaning is on, and never on the <unknown>
                // placeholder.
                if (!artist_cleaned.equals("<unknown>") && Statics.doLocalCleaning) {
                    artist_cleaned = cleanSongArtist(artist_cleaned);
                }

                String title_cleaned = title;
                if (Statics.doLocalCleaning) {
                    title_cleaned = cleanSongTrack(title, artist_cleaned);
                }

                String genreName = null;
                try {
                    // The first path segment of the content URI is the volume name (internal or
                    // external), which the genre lookup for the audio id needs.
                    Cursor genres = context.getContentResolver().query(MediaStore.Audio.Genres.getContentUriForAudioId(uri.getPathSegments().get(0),
                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))), new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);
                    int genreCol = genres.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                    if (genres.moveToFirst())
                        genreName = genres.getString(genreCol);
                    genres.close();
                } catch (Exception e) {
                }
                // A missing genre, a failed lookup or an empty name all become <unknown>.
                if (genreName == null || genreName.isEmpty())
                    genreName = "<unknown>";

                if (artist_cleaned.length() > 0 && title_cleaned.length() > 0) {
                    // The song starts with id -1; the two zeros are passed unchanged to the
                    // LocalSong constructor.
                    songs.add(new LocalSong(-1, title, title_cleaned, artist, artist_cleaned, album, 0, 0, genreName));
                } else {
                    Log.d(TAG, "fetchSongs :: title:" + title + " artist:" + artist + " title_cleaned:" + title_cleaned + " artist_cleaned:" + artist_cleaned);
                }
            } catch (Exception ex) {
                Log.e(TAG, "fetchSongs::exception:" + ex.toString());
                ex.printStackTrace();
            }
            // The list is shared across both calls, so with 10 internal songs the external scan
            // stops after 10 more.
            if (limitedPosting && songs.size() >= 20) {
                Log.i(TAG, "songs are greater than 20 now");
                break;
            }
        }
        Log.i(TAG, "fetchSongs :: repeated songs count:" + repeatedCount);
    }

    private String cleanSongArtist(String text) {
        int index = 0, start, end;
        // Each pass finds the first opening bracket and the first closing one and removes that
        // whole span, so Foo (feat. Bar) becomes Foo; replace removes every copy of the span.
        while (text.contains("(") && text.contains(")")) {
            start = -1;
            end = 0;
            for (index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '(' && start == -1)
                    start = index;
                if (text.charAt(index) == ')') {
                    end = index;
                    break;
                }
            }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
            }
        }
        while (text.contains("[") && text.contains("]")) {
            start = -1;
            end = 0;
            for (index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '[' && start == -1)
                    start = index;
                if (text.charAt(index) == ']') {
                    end = index;
                    break;
                }
            }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
            }
        }
        while (text.contains("{") && text.contains("}")) {
            start = -1;
            end = 0;
            for (index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '{' && start == -1)
                    start = index;
                if (text.charAt(index) == '}') {
                    end = index;
                    break;
                }
            }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
            }
        }
        String tmp = text.toLowerCase(Locale.getDefault());
        if (tmp.contains("www.")) {
            start = tmp.indexOf("www.");
            end = tmp.length() - 1;
            for (index = start; index < tmp.length(); index++)
                if (tmp.charAt(index) == ' ') {
                    end = index;
                    break;
                }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
                text.toLowerCase(Locale.getDefault());
            }
        }
        // These punctuation marks all become spaces, and the loop below collapses repeated spaces
        // into one.
        text = text.replaceAll("[~!@#$%^&*()_+:;\"?><,./=`]", " ");
        while (text.contains("  "))
            text = text.replace("  ", " ");

        // drop runs of digits ending at a space or dash
        start = -1;
        for (index = 0; index < text.length(); index++) {
            if (text.charAt(index) >= '0' && text.charAt(index) <= '9') {
                if (start == -1) {
                    start = index;
                }
            } else {
                // start must be above zero, so a name that begins with digits, such as 2Pac, keeps
                // them; a run ending at a space or dash is removed wherever it occurs in the
                // string.
                if (start > 0 && index > start && (text.charAt(index) == ' ' || text.charAt(index) == '-')) {
                    String s = text.substring(start, index);
                    text = text.replace(s, "");
                    // Moves index back by the removed length so the scan continues at the
                    // character that followed the run.
                    index = index - s.length();
                }
                start = -1;
            }
        }
        // A digit run that reaches the end of the text is dropped under the same rule, so Band
        // 2000 becomes Band.
        if (start > 0 && index == text.length()) {
            text = text.replace(text.substring(start), "");
        }
        // Dashes that remain between words are removed, and double dashes become spaces.
        text = text.replaceAll(" - ", " ");
        while (text.contains("--"))
            text = text.replace("--", " ");
        while (text.contains("  "))
            text = text.replace("  ", " ");
        return text.trim();
    }

    /**
     * Cleans a title the same way as cleanSongArtist and also removes the cleaned artist name from
     * it. Unlike the artist cleaner, it drops leading digit runs, keeps numbers followed by am or
     * pm, and turns every dash into a space. For example, Track 05 - Song Name becomes Track Song
     * Name.
     */
    private String cleanSongTrack(String text, String cleanedArtist) {
        int index = 0, start, end;
        while (text.contains("(") && text.contains(")")) {
            start = -1;
            end = 0;
            for (index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '(' && start == -1)
                    start = index;
                if (text.charAt(index) == ')') {
                    end = index;
                    break;
                }
            }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
            }
        }
        while (text.contains("[") && text.contains("]")) {
            start = -1;
            end = 0;
            for (index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '[' && start == -1)
                    start = index;
                if (text.charAt(index) == ']') {
                    end = index;
                    break;
                }
            }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
            }
        }
        while (text.contains("{") && text.contains("}")) {
            start = -1;
            end = 0;
            for (index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '{' && start == -1)
                    start = index;
                if (text.charAt(index) == '}') {
                    end = index;
                    break;
                }
            }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
            }
        }

        // The cleaned artist name is replaced with a space wherever it appears, so Band - Song
        // with artist Band becomes - Song before the dash step.
        if (text.contains(cleanedArtist)) {
            text = text.replace(cleanedArtist, " ");
        }

        String tmp = text.toLowerCase(Locale.getDefault());
        while (tmp.contains("www.")) {
            start = tmp.indexOf("www.");
            end = tmp.length() - 1;
            for (index = start; index < tmp.length(); index++)
                if (tmp.charAt(index) == ' ') {
                    end = index;
                    break;
                }
            if (end > start) {
                text = text.replace(text.substring(start, end + 1), "");
                tmp = text.toLowerCase(Locale.getDefault());
            }
        }
        text = text.replaceAll("[~!@#$%^&*()_+:;\"?><,./=`]", " ");
        while (text.contains("  "))
            text = text.replace("  ", " ");

        // drop runs of digits ending at a space or dash, but keep times like "10 am"
        start = -1;
        for (index = 0; index < text.length(); index++) {
            if (text.charAt(index) >= '0' && text.charAt(index) <= '9') {
                if (start == -1) {
                    start = index;
                }
            } else {
                // start only needs to be set, so digits at the very start are removed too: 01
                // Intro becomes Intro.
                if (start != -1 && index > start && (text.charAt(index) == ' ' || text.charAt(index) == '-')) {
                    Character nextChar = index + 1 < text.length() ? text.charAt(index + 1) : null;
                    Character charAfterNext = index + 2 < text.length() ? text.charAt(index + 2) : null;
                    // A run followed by a space or dash and then am or pm in either case is kept,
                    // so Wake Up 7 am stays unchanged.
                    if ((nextChar != null && (nextChar == 'a' || nextChar == 'A' || nextChar == 'p' || nextChar == 'P')) && (charAfterNext != null && (charAfterNext == 'm' || charAfterNext == 'M'))) {
                        start = -1;
                        continue;
                    }
                    String s = text.substring(start, index);
                    text = text.replace(s, "");
                    index = index - s.length();
                    start = -1;
                } else {
                    start = -1;
                }
            }
        }
        // A trailing digit run is removed only when it does not start the text, so a title made
        // only of digits survives this step.
        if (start > 0 && index == text.length()) {
            text = text.replace(text.substring(start), "");
        }

        // Every remaining dash becomes a space before the final collapse and trim.
        text = text.replaceAll("-", " ");
        while (text.contains("  "))
            text = text.replace("  ", " ");

        return text.trim();
    }

}
