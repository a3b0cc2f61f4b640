/*
 * Drives the app under Robolectric as a user would. It starts TestServer, grants every requested
 * permission, lets MainActivity redirect to LoginAcitivity, presses the sign-in button and builds
 * the MainActivity that opens next. Other helpers add the wizard, a chosen account and phone
 * songs, a data wipe, and a wait for syncs counted by stopSyncing broadcasts. View helpers find,
 * read and tap views by the text they show.
 */
package com.selderia.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selderia.playlist.utils.Statics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
		// Grants exactly the permissions the manifest requests, so no permission prompt interrupts
		// the flow.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without a signed-in user the first MainActivity is expected to start LoginAcitivity;
		// otherwise the assert fails the run.
		Intent toLogin = shadowOf(first).getNextStartedActivity();
		assertEquals(LoginAcitivity.class.getName(), toLogin.getComponent().getClassName());
		// The sign-in button is taken to be the first child of the layout's root, so a change to
		// that layout breaks the lookup.
		final LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, toLogin).setup().get();
		((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		// Waits until the login screen has started its next activity, which marks the end of
		// sign-in.
		TestServer.waitFor("sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
		// setup runs create, start, postCreate, resume and visible on the MainActivity built from
		// the intent that the login screen started.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** A first run: signs in, then skips the three pages of the wizard; returns MainActivity on its home page. */
	public static ActivityController<MainActivity> startAndSkipWizard() throws Exception {
		ActivityController<MainActivity> main = startSignedIn();
		Dialog wizard = wizard();
		// One skip press per wizard page, and the wizard dialog must be gone before the home page
		// is returned.
		for (int page = 0; page < 3; page++) {
			wizard.findViewById(R.id.btnSkip).performClick();
			TestServer.waitFor("the next page", () -> true);
		}
		TestServer.waitFor("the home page", () -> !wizard.isShowing());
		return main;
	}

	/** Waits for the first run's wizard (the current user known) and returns it. */
	public static Dialog wizard() {
		// Both conditions must hold: the dialog is the friends wizard, and the current user is
		// already in the users map.
		TestServer.waitFor("the wizard", () -> ShadowDialog.getLatestDialog() instanceof GetFriendsFromFacebookDialog
				&& Statics.getCurrentUser() != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Signs in as this Facebook account on a phone holding these songs {title, artist, album}, as startAndSkipWizard. */
	public static ActivityController<MainActivity> startAs(String account, String[]... songs) throws Exception {
		// Set before startAndSkipWizard so that sign-in uses the chosen account.
		System.setProperty("facebook.account", account);
		PhoneMusic.holds(songs);
		return startAndSkipWizard();
	}

	/**
	 * Ends that session and wipes the app's data (preferences, local tables), as on another phone: the next start is
	 * a first run. The server keeps what the session did (its user, songs, follows).
	 */
	public static void newPhone(ActivityController<MainActivity> main) {
		main.pause().stop().destroy();
		TestServer.waitFor("the session's end", () -> true);
		Application app = RuntimeEnvironment.getApplication();
		// All three preference files are emptied, so the next start is a first run.
		Statics.getMusicMapPrefs(app).edit().clear().commit();
		Statics.getMyAppPrefs(app).edit().clear().commit();
		Statics.getSettingsPrefs(app).edit().clear().commit();
		// Lists the app's tables through its content provider. In the LIKE pattern, ! escapes the
		// underscore, so only names starting with n_ match, not n followed by any character.
		Cursor tables = app.getContentResolver().query(Uri.parse("content://musicMap/sqlite_master"),
				new String[] { "name" }, "type = 'table' AND name LIKE 'n!_%' ESCAPE '!'", null, null);
		while (tables.moveToNext()) {
			// Each table is emptied with no selection, which deletes every row but keeps the
			// table.
			app.getContentResolver().delete(Uri.parse("content://musicMap/" + tables.getString(0)), null, null);
		}
		tables.close();
	}

	/**
	 * A first run on a phone that holds these songs ({title, artist, album}), signed in as account (a Facebook id
	 * or username): the prefs of an earlier user of this app are cleared first, as on a new phone. Returns
	 * MainActivity once the first run's song syncs (the limited one before getAllUsers, the full one after) ended.
	 */
	public static ActivityController<MainActivity> startSignedIn(String account, String[]... songs) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Only this preference file is cleared here, while newPhone clears all three.
		Statics.getMusicMapPrefs(app).edit().clear().commit();
		System.setProperty("facebook.account", account);
		PhoneMusic.holds(songs);
		// Broadcasts pile up over the run, so syncs are counted from this baseline. With 3 ended
		// before, the wait ends at 5: one for the limited sync and one for the full one.
		final int before = syncsEnded(app);
		ActivityController<MainActivity> main = startSignedIn();
		TestServer.waitFor("the song sync", () -> syncsEnded(app) >= before + 2);
		return main;
	}

	private static int syncsEnded(Application app) {
		int ended = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.selderia.playlist.stopSyncing".equals(sent.getAction())) {
				ended++;
			}
		}
		return ended;
	}

	/** The replacement server's answer to a GET of pathAndQuery, e.g. "/203.0.113.1/api/songs.php?function=..". */
	public static String serverAnswer(String pathAndQuery) {
		// Opens a plain URL connection to TestServer without going through the app, and reads the
		// whole body as UTF-8.
		try (java.io.InputStream in = new java.net.URL(TestServer.start().url() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Points the app's addresses at base, e.g. a port where no server listens; null points them back at the server. */
	public static void serverAt(String base) throws java.io.IOException {
		// This is the property Statics.url reads, so every later request of the app goes to base.
		System.setProperty("playlist.server", base != null ? base : TestServer.start().url());
	}

	/** The page that MainActivity shows in its content frame. */
	public static Fragment page(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	/** The row at position of list, as its adapter makes it. */
	public static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row instead of reusing one.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of the TextView id under view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps what shows this text under root: the text's view or its nearest clickable parent. */
	public static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull("no view shows " + text, view);
		// Climbs to the first clickable ancestor; for example, a TextView inside a clickable row
		// taps the row.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		TestServer.waitFor(text, () -> true);
	}

	/** True if a view under root shows this text. */
	public static boolean shows(View root, String text) {
		return find(root, text) != null;
	}

	/** The view under view that shows this text, or null. */
	static View find(View view, String text) {
		// Searches depth-first with children in order. The first view whose text equals text
		// exactly, case included, is returned.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
