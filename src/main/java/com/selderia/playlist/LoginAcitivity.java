/*
 * Runs the Facebook sign-in flow and then hands off to MainActivity. A tap goes through onLogin,
 * which opens a new active session. The login result comes back through onActivityResult to that
 * session, and its statusCallback calls getProfile once the session is open. getProfile requests
 * the "me" profile, commits it to the prefs, and only then starts MainActivity and finishes.
 * btnLogin is the shared state: it stays disabled for the whole attempt, and the exception,
 * empty-reply and parse-failure branches turn it back on.
 */
package com.selderia.playlist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.selderia.playlist.utils.Statics;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in screen. Its button signs in with Facebook, keeps the Facebook profile in the prefs
 * (FB_ID, FB_NAME, FB_USERNAME, FB_JSON) and opens MainActivity. Started with LOGOUT=true, it first
 * forgets the user who logged out: his profile, his server id and the first-run flag (the next
 * account to sign in gets its own first run) and the users kept in memory for him.
 */
public class LoginAcitivity extends BaseActivity {
	private final String TAG = "LoginAcitivity";

	private SharedPreferences prefs;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = Statics.getMusicMapPrefs(this);

		// The extra defaults to false, so a plain launch keeps whatever profile the prefs already
		// hold.
		if (getIntent().getBooleanExtra("LOGOUT", false)) {
			Log.i(TAG, "onCreate :: LOGOUT");
			// commit writes synchronously, so the old keys are gone before the button can start a
			// new login.
			prefs.edit().remove("FB_ID").remove("FB_NAME").remove("FB_USERNAME").remove("FB_JSON")
					.remove("USER_ID").remove("IS_FIRST_TIME").commit();
			Statics.clearHashUsers();
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		btnLogin = new Button(this);
		btnLogin.setText("Log in with Facebook");
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogin(v);
			}
		});
		layout.addView(btnLogin, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	public void onLogin(View v) {
		// Checked before the button is disabled, so a tap while offline shows the toast and leaves
		// the button usable.
		if (!Statics.isNetworkConnected(this)) {
			Statics.showToast(this, "No internet connection!");
			return;
		}
		btnLogin.setEnabled(false);
		Session.OpenRequest openRequest = new Session.OpenRequest(this).setPermissions(Arrays.asList("email"))
				.setCallback(statusCallback);
		// Each tap builds and activates a fresh session, so onActivityResult below hands the login
		// result to the session this tap opened.
		Session session = new Session.Builder(this).build();
		Session.setActiveSession(session);
		session.openForRead(openRequest);
	}

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Runs for every session state change; the profile request starts only once the
			// session reports it is open.
			if (session.isOpened()) {
				getProfile(session);
			} else if (exception != null) {
				Log.e(TAG, "Session exception: " + exception.getMessage());
				btnLogin.setEnabled(true);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result back to the session so statusCallback runs.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Asks Graph for the signed-in user's profile, keeps it in the prefs and opens MainActivity.
	 */
	private void getProfile(Session session) {
		Request request = new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject graphObject = response.getGraphObject();
				if (graphObject == null) {
					Log.e(TAG, "me :: " + (response.getError() != null ? response.getError().getErrorMessage() : "no answer"));
					Toast.makeText(LoginAcitivity.this, "Can't log in with Facebook!", Toast.LENGTH_LONG).show();
					btnLogin.setEnabled(true);
					return;
				}
				try {
					JSONObject jsonObject = graphObject.getInnerJSONObject();
					Log.d(TAG, "FB_JSON received");
					SharedPreferences.Editor edt = prefs.edit();
					// getString throws when id or name is missing, which sends control to the
					// catch; username is optional, and optString stores an empty string when it is
					// absent.
					edt.putString("FB_ID", jsonObject.getString("id"));
					edt.putString("FB_NAME", jsonObject.getString("name"));
					edt.putString("FB_USERNAME", jsonObject.optString("username"));
					edt.putString("FB_JSON", jsonObject.toString());
					edt.commit();
				} catch (JSONException ex) {
					ex.printStackTrace();
					Toast.makeText(LoginAcitivity.this, "Can't log in with Facebook!", Toast.LENGTH_LONG).show();
					btnLogin.setEnabled(true);
					return;
				}
				// Reached only after the profile is committed; finish removes the login screen, so
				// Back from MainActivity does not return to it.
				startActivity(new Intent(LoginAcitivity.this, MainActivity.class));
				finish();
			}
		});
		request.executeAsync();
	}
}
