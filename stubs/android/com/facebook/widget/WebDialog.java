package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK 3 WebDialog (the requests dialog): called members only. It
 * shows no web page: show() sends the request at once, a POST of the dialog's parameters (message,
 * to) to me/apprequests, and calls the OnCompleteListener on the main thread with a Bundle like the
 * real dialog's ("request" and "to[0]", "to[1]"...) or with a FacebookException when the call fails.
 */
public class WebDialog extends Dialog {

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	@Override
	public void show() {
		// show() never calls super.show(), so no window appears. Unlike the real dialog, the user
		// cannot pick friends or cancel, so the listener never gets a
		// FacebookOperationCanceledException.
		new Request(session, "me/apprequests", parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (listener == null) {
					return;
				}
				if (response.getError() != null) {
					listener.onComplete(null, new FacebookException(response.getError().getErrorMessage()));
					return;
				}
				JSONObject json = response.getGraphObject().getInnerJSONObject();
				Bundle values = new Bundle();
				values.putString("request", json.optString("request", null));
				JSONArray to = json.optJSONArray("to");
				for (int i = 0; to != null && i < to.length(); i++) {
					values.putString("to[" + i + "]", to.optString(i));
				}
				listener.onComplete(values, null);
			}
		}).executeAsync();
	}

	public static class BuilderBase<CONCRETE extends BuilderBase<?>> {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		protected BuilderBase(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (CONCRETE) this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters);
		}
	}
}
