package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK 3 Session: called members only. It signs in at once, with
 * no login screen: opening moves the session to OPENED and the StatusCallbacks are called on the
 * main thread, as the SDK does. The account and access token are the system property
 * facebook.account ("" when unset); the replacement server reads them from the token.
 */
public class Session {

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken = "";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}

		/**
		 * The permissions are dropped here; the SDK keeps them and asks the user for them when the
		 * session opens.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Builder(context).build();
		// A new session here is always CREATED because no token cache is read, so with
		// allowLoginUI false this always gives null, where the SDK would open a session whose
		// token it had cached.
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			setActiveSession(session);
			session.openForRead(new OpenRequest(fragment).setCallback(callback));
			return session;
		}
		return null;
	}

	/** Signs in at once as the account that facebook.account names. */
	public void openForRead(OpenRequest openRequest) {
		if (openRequest != null && openRequest.callback != null) {
			callbacks.add(openRequest.callback);
		}
		accessToken = System.getProperty("facebook.account", "");
		setState(SessionState.OPENED);
	}

	/** There is no login activity, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = "";
		setState(SessionState.CLOSED);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private void setState(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}
}
