/*
 * Abstract task that signs a 7digital request with OAuth, parses the XML reply for a track whose
 * title and artist resemble the given strings, and delivers that track's id and URL as a Pair to
 * onSucess, or an error text to onError, both on the UI thread. The dialog is always created but
 * shown only when showDialog is set; cancelling it cancels the task, and onCancelled then closes
 * it without calling either callback. mError carries the reason from the background thread to
 * onPostExecute: "Track not found" when nothing matches and "Network unavailable!" for any
 * exception, parse errors included.
 */
package com.selderia.playlist.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.XMLParse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class GetTrackOauthDetails extends AsyncTask<Void, Void, Pair<String, String>>{
	
	/**
	 * The same string is both appended to the request link as a path segment and used as the title
	 * to match.
	 */
	private String track;
	private String artist;
	private String mError;

	/**
	 * These constants are public and GetTrackBuyLink reads the key and the track details path from
	 * here.
	 */
	public static final String _7DIGITAL_API_KEY = "YOUR_7DIGITAL_API_KEY";
	public static final String _7DIGITAL_API_SECRET = "YOUR_7DIGITAL_API_SECRET";
	public static final String _7DIGITAL_API_LINK = Statics.url("http://previews.7digital.com/clip/");
	public static final String _7DIGITAL_API_TRACK_VIEW = "track/preview";
	public static final String _7DIGITAL_API_TRACK_SEARCH = "track/search";
    public static final String _7DIGITAL_API_TRACK_DETAIL = "track/details";

	private ProgressDialog mProgressDialog;
	private boolean showDialog;
	
	public GetTrackOauthDetails(Activity activity, String track, String artist, boolean showDialog) {
		Log.i("check", "In GetTrackOauthDetails");
		mError = null;
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("Getting track link...");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				GetTrackOauthDetails.this.cancel(true);
			}
		});
		this.track = track;
		this.artist = artist;
		this.showDialog = showDialog;
	}

	@Override
	protected Pair<String, String> doInBackground(Void... params) {
		try {
			// A new consumer is built from the key and secret on each run.
			OAuthConsumer consumer = new DefaultOAuthConsumer(_7DIGITAL_API_KEY, _7DIGITAL_API_SECRET);
			// create a request that requires authentication

			URL url = new URL(_7DIGITAL_API_LINK +"/"+ track);
			// The connection must remain unconnected until consumer.sign has added its OAuth
			// authorization, which is why connect follows the signing.
			HttpURLConnection request = (HttpURLConnection) url.openConnection();

			// sign the request
			consumer.sign(request);

			// send the request
			request.connect();

			// response status should be 200 OK
			System.out.println("Response: " + request.getResponseCode() + " "
					+ request.getResponseMessage());
			
			//getting trackID
			Pair<String, String> mTrackDetails = getTrackId(new java.util.Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A").next());

			// The Scanner above uses a start-of-input delimiter, so next() returns the whole body
			// as one string; getTrackId gives null for no document, a zero totalItems, or no track
			// whose artist matched.
			if(mTrackDetails==null){
				mError = "Track not found";
				return null;
			} else {
                return mTrackDetails;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including an empty body or a non-numeric totalItems, is reported with
			// this one message.
			mError = "Network unavailable!";
			return null;
		}
	}
	
	@Override
	protected void onPreExecute() {
		// When showDialog is false the dialog exists but is never shown, so onPostExecute's
		// isShowing check skips the dismiss.
		if(showDialog)
			mProgressDialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Pair<String, String> result) {
		if(mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		// A null result always means failure, so mError was set before the background work
		// returned.
		if(result == null) {
			onError(mError);
		}
		else {
			onSucess(result);
		}
		super.onPostExecute(result);
	}
	
	
	/**
	 * Walks the children of the document's first child's first child: a "totalItems" of 0 returns
	 * null at once, and each "track" inside "searchResult" has its children read in order, title,
	 * artist and url. A track counts as matched when its artist name contains the searched artist,
	 * ignoring case, or scores at least 75 on Statics.similarText; for searched "adele", an artist
	 * "Adele" matches by containment.
	 */
	private Pair<String, String> getTrackId(String resultXml) {
		Document doc = XMLParse.getDomElement(resultXml);
		Node response;
		String trackid = null;
		String linkToBuySong = null;
		if(doc==null)
			return null;
		response = doc.getFirstChild().getFirstChild();
		NodeList resultList = response.getChildNodes();
		boolean flag = false;
		for(int i=0;i<resultList.getLength();i++){
			if(resultList.item(i).getNodeName().equals("totalItems")){
				// A non-numeric count makes parseInt throw, which reaches doInBackground's catch.
				int totalItems = Integer.parseInt(resultList.item(i).getTextContent());
				if(totalItems == 0)
					return null;
			}
			if(resultList.item(i).getNodeName().equals("searchResult")) {
				NodeList searchResults = resultList.item(i).getChildNodes();
				for(int j=0;j<searchResults.getLength();j++){
					if(searchResults.item(j).getNodeName().equals("track")) {
						// The track id is the first attribute in the order the DOM reports them,
						// overwritten for each track element visited.
						trackid = searchResults.item(j).getAttributes().item(0).getTextContent();
						NodeList track = searchResults.item(j).getChildNodes();
						String trackName = "";
						for(int k=0;k<track.getLength();k++){
							if(track.item(k).getNodeName().equals("title")){
								trackName = track.item(k).getTextContent();
								// stop checking this track when the title doesn't match
								if(!track.item(k).getTextContent().toLowerCase(Locale.getDefault()).
										contains(this.track.toLowerCase(Locale.getDefault()))){
									// A title that neither contains the searched title nor scores
									// 75 stops reading this track's children, so it blocks an
									// artist match only when title comes before artist.
									if(Statics.similarText(track.item(k).getTextContent(), this.track)<75){
										break;
									}
								}
							} else{
								if(track.item(k).getNodeName().equals("artist")){
									NodeList artistNode = track.item(k).getChildNodes();
									// The artist name is the text of the artist element's first
									// child node.
									String artistName = artistNode.item(0).getTextContent();
									if(artistName.toLowerCase(Locale.getDefault()).
											contains(this.artist.toLowerCase(Locale.getDefault()))
											|| Statics.similarText(artistName, artist)>=75){
										Log.d("Track", trackName+" - "+artistName);
										flag = true;
									}
								} else {
									// The url is read even after flag is set, because the child
									// loop runs to its end before the break below.
									if(track.item(k).getNodeName().equals("url")){
										linkToBuySong = track.item(k).getTextContent();
									}
								}
							}
						}
					}
					// Leaving both loops on the first match keeps trackid from the matched track.
					if(flag) break;
				}
			}
			if(flag) break;
		}
		if(!flag) return null;
		else {
			return new Pair<String, String>(trackid, linkToBuySong);
		}
	}

	@Override
	protected void onCancelled() {
		// Cancellation ends the task without calling onSucess or onError.
		if(mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onCancelled();
	}
	
	/**
	 * Subclasses implement both callbacks; onPostExecute calls exactly one of them after a run
	 * that was not cancelled.
	 */
	public abstract void onSucess(Pair<String, String> result);
	public abstract void onError(String error);
}
