/*
 * Sends a logout for the fbid given as the first execute parameter to the users endpoint, in
 * fire-and-forget style. The request is made only when the network is connected. The response body
 * is never read. Caught failures are only logged, and the task always returns null, so callers get
 * no signal of success or failure.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.Statics;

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

public class LogoutTask extends AsyncTask<String, Void, Void>{
	
	private final String TAG = "LogoutTask";

	private Context context;
	
	public LogoutTask(Context ctx){
		Log.i(TAG,"LogoutTask");
		this.context = ctx;
	}
	
	/**
	 * params[0] is required; it becomes the fbid query value, e.g. function=logout&fbid=<value>.
	 */
	@Override
	protected Void doInBackground(String... params) {
		
		try{
			
			// When offline nothing is sent and nothing is retried; the task ends quietly.
			if (Statics.isNetworkConnected(context)) {
		
		        HttpParams httpParameters = new BasicHttpParams();
		
		        // Set the timeout in milliseconds until a connection is established.
		        int timeoutConnection = 20000;
		        // Both connect and read waits are capped at 20 s, so a stalled server ends in an
		        // IOException that is logged below.
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        // Set the default socket timeout (SO_TIMEOUT) 
		        // in milliseconds which is the timeout for waiting for data.
		        int timeoutSocket = 20000;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		         
		        HttpClient httpclient = new DefaultHttpClient(httpParameters);
		        
		        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		        
		        nvps.add(new BasicNameValuePair("function", "logout"));
		        nvps.add(new BasicNameValuePair("fbid", params[0]));
		    
		        String paramStr = "";
		        
		        if (nvps != null) {
		            paramStr = URLEncodedUtils.format(nvps, "UTF-8");
		        }
		       
		        HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?")
		                + paramStr);
		        
		        HttpResponse response = httpclient.execute(httpget);
		        
		        response.getEntity();
		        
			}
			
		}catch(UnsupportedEncodingException e){
			Log.e(TAG, "UnsupportedEncodingException: "+e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: "+e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: "+e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	
		
	}
	
}
