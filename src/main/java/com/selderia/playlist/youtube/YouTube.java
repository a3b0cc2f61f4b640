/*
 * Builds the query of a YouTube Data API search, sends it through ServerUtilities.get, and reads
 * the id and title of each item from the JSON answer. A failed request comes back as an empty
 * string, which the JSON parser rejects. So network errors and malformed answers both surface as
 * YouTubeException. A non-empty result also records its first id in Video.lastVideoId.
 */
package com.selderia.playlist.youtube;

import android.util.Log;

import com.selderia.playlist.adapters.ExpandableListAdapter;
import com.selderia.playlist.utils.ServerUtilities;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches YouTube for videos through the YouTube Data API v3 search.
 */
public class YouTube {

	private final String TAG = "YouTube";

	private static final int MAX_RESULTS = 10;

	/**
	 * The videos found for query, best match first. Throws YouTubeException when the search fails.
	 */
	public List<Video> getVideos(String query) throws YouTubeException {
		List<Video> videos = new ArrayList<Video>();
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("part", "snippet"));
			nvps.add(new BasicNameValuePair("type", "video"));
			nvps.add(new BasicNameValuePair("q", query));
			// At most 10 videos come back per search, and the list can be shorter.
			nvps.add(new BasicNameValuePair("maxResults", MAX_RESULTS + ""));
			nvps.add(new BasicNameValuePair("key", ExpandableListAdapter.YOUTUBE_API_KEY));

			// The ? is added here because get appends the encoded query directly to the address.
			String res = ServerUtilities.get(Statics.url("https://www.googleapis.com/youtube/v3/search") + "?", nvps);

			JSONArray items = new JSONObject(res).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				videos.add(new Video(item.getJSONObject("id").getString("videoId"),
						item.getJSONObject("snippet").getString("title")));
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
			throw new YouTubeException("YouTube search failed: " + query, e);
		}
		Log.i(TAG, "getVideos :: query:" + query + " found:" + videos.size());
		// An empty result leaves the earlier id in place.
		if (videos.size() > 0)
			Video.lastVideoId = videos.get(0).getId();
		return videos;
	}
}
