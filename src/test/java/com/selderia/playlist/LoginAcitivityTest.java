/*
 * Checks a first start through sign-in: MainActivity sends a user with no stored id to
 * LoginAcitivity, whose button leads back to MainActivity with the profile saved in the prefs.
 */
package com.selderia.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.selderia.playlist.utils.Statics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: a start with no Facebook id goes through sign-in and lands in MainActivity with the profile kept. */
@RunWith(RobolectricTestRunner.class)
public class LoginAcitivityTest {

	@Test
	public void startSignsInAndOpensMainActivity() throws Exception {
		TestServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getNextStartedActivity consumes the intent; a fresh activity is then built from it.
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginAcitivity.class.getName(), toLogin.getComponent().getClassName());

		final LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, toLogin).setup().get();
		View button = ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) button).getChildAt(0).performClick();
		// Sign-in finishes asynchronously, so the test polls with peek, which leaves the intent
		// for the next line.
		TestServer.waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);

		Intent toMain = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		SharedPreferences prefs = Statics.getMusicMapPrefs(login);
		JSONObject profile = new JSONObject(prefs.getString("FB_JSON", ""));
		// Id, name and username are each stored separately and must match the stored profile JSON.
		assertEquals(profile.getString("id"), prefs.getString("FB_ID", ""));
		assertEquals(profile.getString("name"), prefs.getString("FB_NAME", ""));
		assertEquals(profile.getString("username"), prefs.getString("FB_USERNAME", ""));

		MainActivity signedIn = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// sliding_std_en is present only once the signed-in layout has been set up.
		assertNotNull(signedIn.findViewById(R.id.sliding_std_en));
	}
}
