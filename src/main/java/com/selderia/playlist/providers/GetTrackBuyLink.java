/*
 * Looks up a 7digital purchase URL for a Song, then opens it in a DigitalTrackFragment and records
 * it. A region code, "us" for a US device locale and "gb" for any other country, selects which of
 * the song's 7digital track ids and buy-link slots is used; doInBackground and onPostExecute each
 * derive it from the same configuration. doInBackground fetches the track details XML with
 * 20-second timeouts and extracts the release URL, and onPostExecute stores it, puts the fragment
 * into R.id.frame_content on the back stack and starts SubmitSongBuyLink, or shows a toast and
 * stores an empty link when no URL was found.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.R;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.fragments.DigitalTrackFragment;
import com.selderia.playlist.utils.XMLParse;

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

public class GetTrackBuyLink extends AsyncTask<Void, Void, String> {

	private Context context;
	private Song song;
	private ProgressDialog mProgressDialog;
	private final String TAG = "GetTrackBuyLink";
	public GetTrackBuyLink(Context context, Song song){
		this.context = context;
		Log.i(TAG, "GetTrackBuyLink");
		this.song = song;
		// The dialog is always created here and shown in onPreExecute, so the context must be one
		// that can host a dialog.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setCancelable(true);
		// cancel(true) interrupts the background work and makes AsyncTask call onCancelled instead
		// of onPostExecute, which is where the dialog is then dismissed.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GetTrackBuyLink.this.cancel(true);
			}
		});
	}

	@Override
	protected String doInBackground(Void... params) {
		String buyLink=null;
		try {
            // A locale country of "US" lowercases to "us"; "DE" or an empty country both become
            // "gb".
            String countryStr = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.getDefault());
            if(!countryStr.equals("us"))
                countryStr = "gb";
			StringBuilder url = new StringBuilder(Statics.url("http://api.7digital.com/1.2/"));
			url.append(GetTrackOauthDetails._7DIGITAL_API_TRACK_DETAIL);
			// The track id is taken from the song for the chosen region.
			url.append("?trackid="+song.get7DigigtalTrackId(countryStr));
			url.append("&oauth_consumer_key="+GetTrackOauthDetails._7DIGITAL_API_KEY);
			
			Log.i("Tag7Digital", TAG + " :: "+url.toString());
			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url.toString());
			HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            String xml = EntityUtils.toString(httpEntity);
            // Any exception from the request or the parse leaves buyLink null, which onPostExecute
            // treats as failure.
            buyLink = getBuyLink(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buyLink;
	}

	/**
	 * Takes the document's first child, then that node's first child, and searches its children
	 * for the first "release" element; the text of that release's first "url" child is returned.
	 * Null results when either element is missing; a null document throws, which doInBackground
	 * catches.
	 */
	private String getBuyLink(String xml) {
		Document doc = XMLParse.getDomElement(xml);
		Node response = doc.getFirstChild().getFirstChild();
		NodeList resultList = response.getChildNodes();
		NodeList realeaseList = null;
		for(int i=0;i<resultList.getLength();i++){
			if(resultList.item(i).getNodeName().equals("release")){
				realeaseList = resultList.item(i).getChildNodes();
				break;
			}
		}
		String link = null;
		if(realeaseList != null){
			for(int i=0;i<realeaseList.getLength();i++){
				if(realeaseList.item(i).getNodeName().equals("url")){
					link = realeaseList.item(i).getTextContent();
					break;
				}
			}
		}
		return link;
	}

	@Override
	protected void onPostExecute(final String result) {
		// The dialog is dismissed before any toast or fragment change.
		if(mProgressDialog.isShowing())
			mProgressDialog.dismiss();
        String countryStr = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.getDefault());
        if(!countryStr.equals("us"))
            countryStr = "gb";
		if(result == null){
			Toast.makeText(context, "Can't get buy link!", Toast.LENGTH_LONG).show();
			// An empty string is stored for the region, so the song keeps a value for the failed
			// lookup.
			song.setBuyLink("", countryStr);
		} else {
            try {
                song.setBuyLink(result, countryStr);
                DigitalTrackFragment fragment = new DigitalTrackFragment();
                fragment.setUrl(result);
                // The context must be a FragmentActivity; otherwise the cast throws, the empty
                // catch swallows it, and the link stored just above is kept without opening the
                // fragment or submitting it.
                FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_content, fragment);
                ft.addToBackStack(null);
                ft.commit();
                // Arguments are passed in the order song id as text, region track id, buy link,
                // region.
                new SubmitSongBuyLink().execute("" + song.getID(), song.get7DigigtalTrackId(countryStr), result, countryStr);
            } catch (Exception e){
            }
        }
		super.onPostExecute(result);

	}

	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute after cancel, so the dialog is closed here and no link is
		// stored.
		if(mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onCancelled();
	}
}
