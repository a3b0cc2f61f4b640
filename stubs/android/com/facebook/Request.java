package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.selderia.playlist.utils.Statics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Facebook Android SDK 3 Request: called members only. A request really goes over
 * HTTP to Statics.url("https://graph.facebook.com/") + graph path, with access_token (the session's
 * token) in the query and the parameters in the query (GET) or a form body (POST). The JSON answer
 * becomes the Response's GraphObject; an {"error":...} answer or a network failure becomes its
 * FacebookRequestError, as the SDK does.
 */
public class Request {

	private static final String TAG = "Request";

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** Runs the request in a RequestAsyncTask; the callback runs on the main thread. */
	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	Callback getCallback() {
		return callback;
	}

	/** Sends the request and reads the answer, on the calling thread. */
	Response send() {
		boolean post = httpMethod == HttpMethod.POST;
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		String form = "";
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				form += "&" + encode(key) + "=" + encode(String.valueOf(parameters.get(key)));
			}
		}
		String token = session != null ? session.getAccessToken() : "";
		String address = Statics.url("https://graph.facebook.com/") + path + (path.contains("?") ? "&" : "?")
				+ "access_token=" + encode(token) + (post ? "" : form);
		Log.i(TAG, httpMethod + " " + address);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write((form.isEmpty() ? "" : form.substring(1)).getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			connection.disconnect();
			JSONObject json = new JSONObject(answer.toString("UTF-8"));
			JSONObject error = json.optJSONObject("error");
			if (error != null) {
				return new Response(null, new FacebookRequestError(error.optString("message")));
			}
			return new Response(json, null);
		} catch (IOException e) {
			Log.e(TAG, "Graph request failed: " + e);
			return new Response(null, new FacebookRequestError(e.toString()));
		} catch (JSONException e) {
			Log.e(TAG, "Graph answer is not JSON: " + e);
			return new Response(null, new FacebookRequestError(e.toString()));
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
