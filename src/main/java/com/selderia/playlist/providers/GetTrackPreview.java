/*
 * Looks up a track on an online music catalog in the background and hands the caller a pair of the
 * track id and its purchase URL. The constructor prepares an optional cancelable progress dialog
 * and normalizes the artist. doInBackground builds the search URL, fetches the XML and first tries
 * getTrackId, which requires an artist match. If results exist but none match, it falls back to
 * getFirstTrackId. onPostExecute then routes a null result to onError and anything else to
 * onSucess, while cancelling the dialog cancels the task and onCancelled only dismisses the
 * dialog.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.XMLParse;

import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the two callbacks, which run on the UI thread after the background lookup
 * finishes.
 */
public abstract class GetTrackPreview extends AsyncTask<Void, Void, Pair<String, String>> {

    private final String TAG = "GetTrackPreview";
    private ProgressDialog mProgressDialog;
    private Context context;
    private String track;
    private String artist;
    private String mError;
    /**
     * Written by getTrackId from the totalItems node and read back in doInBackground to tell "no
     * results" apart from "results but no artist match".
     */
    int itemCount = 0;
    private boolean showDialog;
    public static final String _7DIGITAL_API_LINK = Statics.url("http://api.7digital.com/1.2/");
    public static final String _7DIGITAL_API_TRACK_DETAIL = "track/details";
    public static final String _7DIGITAL_API_TRACK_SEARCH = "track/search";
    public static final String _7DIGITAL_API_TRACK_VIEW = "track/preview";
    public final static String _7DIGITAL_API_KEY = "YOUR_7DIGITAL_API_KEY";

    public GetTrackPreview(Activity context, String track, String artist, boolean showDialog) {
        Log.i(TAG, "GetTrackPreview");
        mError = null;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Getting track link...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //Cancel the task
                cancel(true);
            }
        });
        this.context = context;
        this.track = track;
        // An artist containing "unknown" in any case becomes empty, so it adds nothing to the
        // query; since every string contains "", getTrackId then accepts the first track that has
        // an artist node.
        if (!artist.toLowerCase(Locale.getDefault()).contains("unknown")) {
            this.artist = artist;
        } else {
            this.artist = "";
        }
        this.showDialog = showDialog;
    }

    @Override
    protected Pair<String, String> doInBackground(Void... params) {
        Pair<String, String> pairIds = null;
        try {
            StringBuilder builder = new StringBuilder(_7DIGITAL_API_LINK);
            builder.append(_7DIGITAL_API_TRACK_SEARCH);
            // Title and artist are encoded separately and joined with "+", so track "Hey Jude" by
            // "The Beatles" gives q=Hey+Jude+The+Beatles, with up to 50 results per page.
            builder.append("?pageSize=50&q=" + URLEncoder.encode(track.trim(), "UTF-8") +"+"+ URLEncoder.encode(artist.trim(), "UTF-8") );
            builder.append("&oauth_consumer_key=" + _7DIGITAL_API_KEY);
            // The country comes from the device locale and is sent only when non-empty.
            String countryCode = context.getResources().getConfiguration().locale.getCountry();
            if (countryCode != null && countryCode.length() > 0) {
                builder.append("&country=" + countryCode);
            }
            Log.i("Tag7Digital", "GetTrackPreview :: url: " + builder);
            HttpParams httpParams = new BasicHttpParams();
            // Connection and read timeouts are both 20000 ms, so a stalled request fails into the
            // catch block instead of hanging the task.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            HttpGet httpGet = new HttpGet(builder.toString());
            HttpResponse httpResponse = client.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            //read content
            String result = EntityUtils.toString(httpEntity);
            // getTrackId sets itemCount as a side effect, so the checks below must follow this
            // call.
            pairIds = getTrackId(result);
            if (itemCount == 0 && pairIds == null) {
                mError = "Track not found";
            } else if (itemCount > 0 && pairIds == null) {
                pairIds = getFirstTrackId(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
            mError = "Network unavailable!";
            pairIds = null;
        }
        return pairIds;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            mProgressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Pair<String, String> result) {
        // The dialog is shown only when showDialog was true, so it is dismissed only if it is
        // actually showing.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (result == null) {
            onError(mError);
        } else {
            onSucess(result);
        }
        super.onPostExecute(result);
    }

    /**
     * Expects the document root's first child to hold totalItems and searchResult. It returns the
     * first track whose artist passes the match test, or null when totalItems is 0, the XML fails
     * to parse or nothing matches.
     */
    private Pair<String, String> getTrackId(String xmlResponse) {
        Document doc = XMLParse.getDomElement(xmlResponse);
        if (doc == null) return null;
        Node root = doc.getFirstChild();
        Node response = root.getFirstChild();
        NodeList responseChild = response.getChildNodes();
        String trackId = null;
        String linkToBuySong = null;
        boolean isFound = false;
        for (int i = 0; i < responseChild.getLength(); i++) {
            if (responseChild.item(i).getNodeName().equals("totalItems")) {
                String itemTotal = responseChild.item(i).getTextContent();
                itemCount = Integer.parseInt(itemTotal);
                if (itemCount == 0) {
                    return null;
                }
            } else if (responseChild.item(i).getNodeName().equals("searchResult")) {
                NodeList searchResults = responseChild.item(i).getChildNodes();
                for (int j = 0; j < searchResults.getLength(); j++) {
                    if (searchResults.item(j).getNodeName().equals("track")) {
                        // The id is taken from the track element's first attribute before the
                        // artist is checked, so when a match is found it belongs to that same
                        // track.
                        trackId = searchResults.item(j).getAttributes().item(0).getTextContent();
                        NodeList track = searchResults.item(j).getChildNodes();
                        String trackName = "";
                        for (int k = 0; k < track.getLength(); k++) {
                            if (track.item(k).getNodeName().equals("title")) {
                                trackName = track.item(k).getTextContent();
                            } else if (track.item(k).getNodeName().equals("artist")) {
                                String tempArtist = track.item(k).getChildNodes().item(0).getTextContent();
                                // A track matches if its artist name contains the requested
                                // artist, ignoring case, or scores at least 75 on
                                // Statics.similarText. The logged title is filled only when title
                                // precedes artist in the XML.
                                if (tempArtist.toLowerCase(Locale.getDefault()).contains(artist.toLowerCase(Locale.getDefault()))
                                        || Statics.similarText(tempArtist, artist) >= 75) {
                                    Log.d("GetTrackPreview", "Track: " + trackName + " - " + tempArtist);
                                    isFound = true;
                                }
                            } else if (track.item(k).getNodeName().equals("url")) {
                                linkToBuySong = track.item(k).getTextContent();
                            }
                        }
                    }
                    // Both breaks stop at the first matching track, so later results are never
                    // read.
                    if (isFound) break;
                }
            }
            if (isFound) break;
        }
        if (!isFound) return null;
        Log.i("Tag7Digital", "GetTrackPreview :: trackId: " + trackId + " linkToBuySong: " + linkToBuySong);
        return new Pair<>(trackId, linkToBuySong);
    }

    /**
     * Uses the same walk as getTrackId but accepts the first track that has an artist child, with
     * no name test. totalItems is ignored here.
     */
    private Pair<String, String> getFirstTrackId(String xmlResponse) {
        Document doc = XMLParse.getDomElement(xmlResponse);
        if (doc == null) return null;
        Node root = doc.getFirstChild();
        Node response = root.getFirstChild();
        NodeList responseChild = response.getChildNodes();
        String trackId = null;
        String linkToBuySong = null;
        boolean isFound = false;
        for (int i = 0; i < responseChild.getLength(); i++) {
            if (responseChild.item(i).getNodeName().equals("totalItems")) {

            } else if (responseChild.item(i).getNodeName().equals("searchResult")) {
                NodeList searchResults = responseChild.item(i).getChildNodes();
                for (int j = 0; j < searchResults.getLength(); j++) {
                    if (searchResults.item(j).getNodeName().equals("track")) {
                        trackId = searchResults.item(j).getAttributes().item(0).getTextContent();
                        NodeList track = searchResults.item(j).getChildNodes();
                        String trackName = "";
                        for (int k = 0; k < track.getLength(); k++) {
                            if (track.item(k).getNodeName().equals("title")) {
                                trackName = track.item(k).getTextContent();
                            } else if (track.item(k).getNodeName().equals("artist")) {
                                String trackArtist = track.item(k).getChildNodes().item(0).getTextContent();
                                Log.d("Track", trackName + " - " + trackArtist);
                                isFound = true;
                            } else if (track.item(k).getNodeName().equals("url")) {
                                linkToBuySong = track.item(k).getTextContent();
                                // Reading stops at url, so any children after it are skipped; a
                                // url appearing before artist is still kept.
                                break;
                            }
                        }
                    }
                    if (isFound) break;
                }
            }
            if (isFound) break;
        }
        if (!isFound) return null;
        Log.e("check", "trackId:// " + trackId + " linkToBuySong ://" + linkToBuySong);
        return new Pair<>(trackId, linkToBuySong);
    }

    /**
     * After cancellation onPostExecute does not run, so neither callback fires and only the dialog
     * is cleared.
     */
    @Override
    protected void onCancelled() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onCancelled();
    }

    /**
     * The pair is (track id, purchase URL); the URL can be null if the chosen track had no url
     * node.
     */
    public abstract void onSucess(Pair<String, String> result);

    public abstract void onError(String error);
}
