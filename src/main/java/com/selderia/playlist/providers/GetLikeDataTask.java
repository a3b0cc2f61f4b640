/*
 * Loads the current user's liked artists, with their songs and the users who liked each song. The
 * data comes from the getLikeData service, or from the last cached response in preferences when
 * there is no network. getData rebuilds the shared artist list in Statics from the JSON and adds
 * up liked songs into the current user's total. onPostExecute then sorts that shared list with
 * LikeDataSort and calls onSuccess. Each download overwrites the cache before parsing, so offline
 * mode replays the last fetched body.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.LikeDataSort;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLikeDataTask extends AsyncTask<Void, Void, String>  {

	private final String TAG = "GetLikeDataTask";
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Editor taken once in the constructor and used to store the cached response.
	 */
	private SharedPreferences.Editor edt;

	/**
	 * Counts the songs parsed across all artists; a new task starts again from 0.
	 */
	private int totalLike = 0;

	public GetLikeDataTask(Context context) {
		Log.i(TAG, "GetLikeDataTask");
		this.context = context;

		prefs = Statics.getMusicMapPrefs(context);
		edt = prefs.edit();
	}

	@Override
	protected String doInBackground(Void... args) {
		// Offline this becomes null; an IO error replaces it with the message. A JSONException
		// leaves it unchanged, because that catch does not set it.
		String err = "OK";
		try {
			if(!Statics.isNetworkConnected(context)) {
				// With nothing cached the default "" makes new JSONArray throw JSONException,
				// after getData has already cleared the shared artists.
				String response = prefs.getString("LAST_LIKEDATA", "");
				getData(response);
				err = null;
			} else {
				if(MainActivity.mainActivity != null)
					MainActivity.mainActivity.showToastOnUiThread("Starting web service getLikeData");

				String fbId = prefs.getString("FB_ID", "");

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("function", "getLikeData"));
				nvps.add(new BasicNameValuePair("fbid", fbId));
				String paramString = "";
				if (nvps != null)
					paramString = URLEncodedUtils.format(nvps, "UTF-8");

				Log.i(TAG, "getLikeData FinalLink: http://203.0.113.10/api/users.php?" + paramString);
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramString);

				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
					String line = null;
					StringBuilder sb = new StringBuilder("");

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					// The raw body is cached before parsing, so a body that fails to parse is
					// still what offline mode reads next.
					edt.putString("LAST_LIKEDATA", sb.toString().trim());
					edt.commit();

					if(MainActivity.mainActivity != null)
						MainActivity.mainActivity.showToastOnUiThread("getLikeData :: response: " + sb.toString());

					// Parses the untrimmed body; JSONArray allows the surrounding whitespace.
					getData(sb.toString());
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("Exception",""+e.getMessage());
			err = e.getMessage();
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException",""+e.getMessage());
			err = e.getMessage();
		} catch (IOException e) {
			Log.e("IOException",""+e.getMessage());
			e.printStackTrace();
			err = e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return err;
	}

	private void getData(String data) throws JSONException {
		// The shared list is cleared before parsing, so a top-level parse failure leaves it empty
		// rather than stale.
		Statics.getSharedArtists().clear();
		JSONArray jArray = new JSONArray(data);
		for(int i = 0; i < jArray.length(); i++) {
			try {
				// On cancel the loop stops and keeps the artists added so far; the total is still
				// written to the current user below.
				if(isCancelled()) {
					Log.i(TAG, "CANCELLED");
					break;
				}

				JSONObject job = jArray.getJSONObject(i);
				Artist art = new Artist();
				// A missing id, name_cleaned, avatar, likeTime or songs key throws, and the catch
				// at the end of the loop drops that whole artist.
				art.setID(job.getInt("id"));
				art.setName(job.getString("name_cleaned"));
				art.setAvatar(job.getString("avatar"));
				art.setLikeTime(job.getLong("likeTime"));

				JSONArray sArray = job.getJSONArray("songs");
				ArrayList<Song> songs = new ArrayList<Song>();
				for(int j = 0; j < sArray.length(); j++) {
					try {
						JSONObject sjob = sArray.getJSONObject(j);
						Song s = new Song();
						s.setTitle(sjob.getString("title_cleaned"));

						JSONArray uArray = sjob.getJSONArray("users");
						ArrayList<User> users = new ArrayList<User>();
						for(int k = 0; k < uArray.length(); k++) {
							try {
								JSONObject ujob = uArray.getJSONObject(k);
								User u = new User();
								u.setFbid(ujob.getString("fbid"));
								// The three names share one try, so if first_name is missing,
								// last_name and full_name are not read either.
								try {
									u.setFirstName(ujob.getString("first_name"));
									u.setLastName(ujob.getString("last_name"));
									u.setFullName(ujob.getString("full_name"));
								} catch(Exception e) {}
								// The counts are optional in the same way: if songs_count is
								// missing, artists_count is skipped too.
								try {
									u.setNoSong(ujob.getInt("songs_count"));
									u.setArtistcount(ujob.getInt("artists_count"));
								} catch(Exception e) {}
								// A user without fbid never reaches this line, because the catch
								// around it drops that user.
								users.add(u);
							} catch(Exception e) {}
						}
						s.setUserLiked(users);
						songs.add(s);
						// Counts songs, not likes by users; for example, two artists with 3 and 1
						// songs give 4, whatever the user lists hold.
						totalLike++;
					} catch(Exception e) {}
				}
				art.setSongs(songs);
				Statics.addArtistToSharedArtists(art);
			} catch(Exception e) {}
		}
		// The total is stored only when a current user exists; otherwise the count is discarded.
		if(Statics.getCurrentUser() != null) {
			Statics.getCurrentUser().setTotalLike(totalLike);
		}
	}

	protected void onPostExecute(String err) {
		// Sorting runs on the UI thread after the background fill; the order is defined by
		// LikeDataSort.
		Collections.sort(Statics.getSharedArtists(), new LikeDataSort());
		onSuccess();
	}

	/**
	 * Empty hook for callers to override; the sorted data is read from Statics.getSharedArtists().
	 */
	public void onSuccess() {
	}
}
