/*
 * Builds a name/value query for a server function, sends it as a GET through get, and logs the
 * answer. register and unregister differ only in the function name and in whether user_id is sent.
 * get makes a new HTTP client for each call, with 20-second connect and read timeouts. It turns
 * every caught failure into an empty answer, so callers never see an exception and must treat ""
 * as failure.
 */
package com.selderia.playlist.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Tells the server the GCM registration id of this device, so it can push to the user, or that the
 * id is no longer in use. Both calls block, so they run off the UI thread. get is the GET that these
 * and the other added server calls share.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * Registers regId on the server for the user userId.
	 */
	public static void register(Context context, String userId, String regId) {
		Log.i(TAG, "registering device :: userId:" + userId);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("function", "registerGCM"));
		nvps.add(new BasicNameValuePair("user_id", userId));
		nvps.add(new BasicNameValuePair("reg_id", regId));
		// The answer is only logged, so the caller cannot tell whether the server accepted the id.
		String res = get(Statics.url("http://203.0.113.10/api/users.php?"), nvps);
		Log.i(TAG, "registerGCM :: response:" + res);
	}

	/**
	 * Unregisters regId on the server.
	 */
	public static void unregister(Context context, String regId) {
		Log.i(TAG, "unregistering device");
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("function", "unregisterGCM"));
		nvps.add(new BasicNameValuePair("reg_id", regId));
		String res = get(Statics.url("http://203.0.113.10/api/users.php?"), nvps);
		Log.i(TAG, "unregisterGCM :: response:" + res);
	}

	/**
	 * The body of the answer to a GET of address (which ends where the query starts) with nvps as its
	 * query, or "" when the request fails.
	 */
	public static String get(String address, List<NameValuePair> nvps) {
		// This stays "" when a caught exception is thrown. An HTTP error status throws nothing, so
		// its body is returned just like a success.
		String res = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Both timeouts are in milliseconds, so a server that does not answer blocks the
			// caller for up to 20 seconds on connecting and 20 more on reading.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Encodes the pairs as name=value joined by &, in list order, with a space becoming +;
			// for example, reg_id "a b" gives reg_id=a+b. The result is appended to address as is,
			// so address must already end with ?.
			String paramStr = URLEncodedUtils.format(nvps, "UTF-8");
			HttpGet httpget = new HttpGet(address + paramStr);
			HttpResponse response = httpclient.execute(httpget);
			// Reads the whole body as UTF-8 text, whatever the status code.
			res = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
			e.printStackTrace();
		}
		return res;
	}
}
