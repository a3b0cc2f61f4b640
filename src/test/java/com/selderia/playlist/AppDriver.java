package com.selderia.playlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.selderia.playlist.utils.Statics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: drives the app from its start as a user does, against the replacement server (TestServer): the
 * device grants the permissions the app asks for, MainActivity sends the user to sign-in, the sign-in button is
 * pressed, and MainActivity opens again. The system property facebook.account picks the account.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Signs in from the launcher and returns the MainActivity that opens after sign-in (a first run shows the wizard). */
	public static ActivityController<MainActivity> startSignedIn() throws Exception {
		TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent toLogin = shadowOf(first).getNextStartedActivity();
		assertEquals(LoginAcitivity.class.getName(), toLogin.getComponent().getClassName());
		final LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, toLogin).setup().get();
		((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		TestServer.waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** A first run: signs in, then skips the three pages of the wizard; returns MainActivity on its home page. */
	public static ActivityController<MainActivity> startAndSkipWizard() throws Exception {
		ActivityController<MainActivity> main = startSignedIn();
		TestServer.waitFor("the wizard", () -> ShadowDialog.getLatestDialog() instanceof GetFriendsFromFacebookDialog
				&& Statics.getCurrentUser() != null);
		Dialog wizard = ShadowDialog.getLatestDialog();
		for (int page = 0; page < 3; page++) {
			wizard.findViewById(R.id.btnSkip).performClick();
			TestServer.waitFor("the next page", () -> true);
		}
		TestServer.waitFor("the home page", () -> !wizard.isShowing());
		return main;
	}

	/**
	 * A first run on a phone with these songs ({title, artist, album}), signed in as account: the app's preferences
	 * start empty, the wizard is skipped, and it returns once all songs are synced.
	 */
	public static ActivityController<MainActivity> startWithSongs(String account, String[]... songs) throws Exception {
		Statics.getMusicMapPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
		System.setProperty("facebook.account", account);
		PhoneMusic.holds(songs);
		ShadowToast.reset();
		ActivityController<MainActivity> main = startAndSkipWizard();
		TestServer.waitFor("the sync", () -> ShadowToast.showedToast("All Songs Synced"));
		return main;
	}
}
