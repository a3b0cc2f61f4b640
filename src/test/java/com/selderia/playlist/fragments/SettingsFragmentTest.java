/*
 * Robolectric tests that drive the app to the Settings screen and through the screens its rows
 * open. Each test calls settings(), which starts the app as one user with three songs, waits for
 * the sync and taps Settings. choose and chosen work a row's single-choice dialog: the first picks
 * an item, the second reopens the row and reads back the saved position. pushedLikeIsBroadcast
 * sends a "like" push through the receiver and the intent service, to show whether the
 * notification setting lets the like broadcast out. Later checks read the static current user and
 * the settings preferences, so they depend on the setup steps before them.
 */
package com.selderia.playlist.fragments;

import static com.selderia.playlist.AppDriver.page;
import static com.selderia.playlist.AppDriver.row;
import static com.selderia.playlist.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.GCMIntentService;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.R;
import com.selderia.playlist.TestServer;
import com.selderia.playlist.utils.Statics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings screen and the screens its rows open: J29 my Facebook interests, J30 my data and stats, J34 the
 * settings that other parts of the app read, J35 my web page, sharing it, the website and About.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * The three songs are by two artists, "The Band" twice and "Other Band" once, which gives the
	 * stats screen its 2-and-1 track counts. Waiting for getNoSong() == 3 keeps the tap from
	 * running until the sync has counted all three.
	 */
	private MainActivity settings() throws Exception {
		MainActivity main = AppDriver.startAs("anna.berg", new String[] { "Blue Song", "The Band", "Album One" },
				new String[] { "Red Song", "The Band", "Album One" }, new String[] { "Green", "Other Band", "Album Two" }).get();
		TestServer.waitFor("the sync", () -> Statics.getCurrentUser().getNoSong() == 3);
		AppDriver.tap(main.getWindow().getDecorView(), "Settings");
		assertTrue(page(main) instanceof SettingsFragment);
		return main;
	}

	private static void choose(String row, int item, MainActivity main) {
		AppDriver.tap(main.getWindow().getDecorView(), row);
		// getLatestAlertDialog returns the dialog the tap just opened, so this list belongs to the
		// row only if that row opens a dialog.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The row view is built from the adapter so performItemClick has a view to hand to the
		// dialog's listener; item serves as both position and id.
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
	}

	private static int chosen(String row, MainActivity main) {
		AppDriver.tap(main.getWindow().getDecorView(), row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is closed so it does not stay over the screen for the next tap. Its list view
		// is read afterwards for the position the row restored.
		dialog.dismiss();
		return dialog.getListView().getCheckedItemPosition();
	}

	@Test
	public void myDataListsMyArtistsOnTheFirstVisit() throws Exception {
		MainActivity main = settings();
		AppDriver.tap(main.getWindow().getDecorView(), "My data and stats");
		assertTrue(page(main) instanceof PlaylistStatsFragment);
		final ListView artists = (ListView) page(main).getView().findViewById(R.id.list_playlist_stats);
		TestServer.waitFor("my artists", () -> artists.getCount() == 2);
		assertEquals("Anna Berg", text(page(main).getView(), R.id.tvUserName));
		// The order of the two artists in the adapter is not fixed. If row 0 is The Band, band is
		// 0 and the other artist is at 1 - band = 1; otherwise band is 1 and the other artist is
		// at row 0.
		int band = text(row(artists, 0), R.id.tv_name_musician).equals("The Band") ? 0 : 1;
		assertEquals("2 tracks", text(row(artists, band), R.id.tvNoSong));
		assertEquals("1 track", text(row(artists, 1 - band), R.id.tvNoSong));

		// Tapping The Band's row opens a CategoryFragment for that artist. It loads after the tap,
		// hence the wait.
		artists.performItemClick(row(artists, band), band, 0);
		TestServer.waitFor("what fans of The Band like", () -> page(main) instanceof CategoryFragment);
		assertEquals("The Band", text(page(main).getView(), R.id.tv_name_musician));
	}

	@Test
	public void myFacebookInterestsWithTheirIconsAndNoneOffline() throws Exception {
		MainActivity main = settings();
		AppDriver.tap(main.getWindow().getDecorView(), "My Facebook likes");
		assertTrue(page(main) instanceof UserLikeDataFragment);
		final ListView likes = (ListView) page(main).getView().findViewById(R.id.list_playlist_stats);
		// A non-null adapter means the interests have arrived; the count is checked only after
		// that.
		TestServer.waitFor("my interests", () -> likes.getAdapter() != null);
		// titles and icons run in parallel: icons[i] is the drawable that the row for titles[i]
		// shows. For example, "Spirited Away" at index 2 pairs with ic_movie.
		String[] titles = { "Chess", "Amelie", "Spirited Away", "University of Oslo", "Dune", "The Hobbit", "Cycling", "Jazz clubs" };
		int[] icons = { R.drawable.ic_game, R.drawable.ic_movie, R.drawable.ic_movie, R.drawable.ic_school, R.drawable.ic_book,
				R.drawable.ic_book, R.drawable.ic_other, R.drawable.ic_other };
		assertEquals(titles.length, likes.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(likes, i), R.id.tv_title));
			// getCreatedFromResId gives the resource the shadowed drawable was made from, so the
			// icon is compared by id rather than by image.
			assertEquals(icons[i], shadowOf(((ImageView) row(likes, i).findViewById(R.id.imv_image)).getDrawable()).getCreatedFromResId());
		}

		main.onBackPressed();
		TestServer.waitFor("the settings", () -> page(main) instanceof SettingsFragment);
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the app sees no connection, so the second tap must answer
		// with a toast instead of loading.
		shadowOf(network).setActiveNetworkInfo(null);
		AppDriver.tap(main.getWindow().getDecorView(), "My Facebook likes");
		TestServer.waitFor("the offline answer", () -> ShadowToast.showedToast("No internet connection."));
	}

	@Test
	public void settingsAreWhatTheirReadersRead() throws Exception {
		MainActivity main = settings();
		Application app = RuntimeEnvironment.getApplication();

		// Item 1 turns notifications off and item 0 turns them back on: off stops the like
		// broadcast and on lets it through.
		choose("Notifications", 1, main);
		assertFalse(pushedLikeIsBroadcast(main));
		choose("Notifications", 0, main);
		assertTrue(pushedLikeIsBroadcast(main));

		// Picking item 2 and then reading it back through chosen shows that the choice was stored
		// and is restored when the dialog reopens.
		choose("Around me radius", 2, main);
		assertEquals(2, chosen("Around me radius", main));

		// The schedule row is enabled only while automatic location updates are on, as the two
		// toggles below show.
		View schedule = main.findViewById(R.id.setting_update_location_sequent);
		choose("Update my location automatically", 1, main);
		assertFalse(schedule.isEnabled());
		choose("Update my location automatically", 0, main);
		assertTrue(schedule.isEnabled());
		choose("Location update schedule", 2, main);
		// Item 2 of the schedule is stored as six hours in milliseconds, 6 * 3600000 = 21600000.
		// 1800000 is only the fallback used if the key is missing.
		assertEquals(2, chosen("Location update schedule", main));
		// UpdateLocationService reads this key itself for one of its timers.
		assertEquals(6 * 3600000L, Statics.getSettingsPrefs(app).getLong("auto_update_location_schedule", 1800000L));
	}

	/** A "like" push goes through GcmBroadcastReceiver to GCMIntentService; true if it sent the like broadcast. */
	private static boolean pushedLikeIsBroadcast(MainActivity main) {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing first keeps broadcasts from an earlier call in the same test from counting
		// toward this result.
		shadowOf(app).clearBroadcastIntents();
		// The push arrives on the C2DM receive action; its "message" extra carries the JSON type
		// the service acts on.
		main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"type\":\"like\"}"));
		// The condition is always true, so this waitFor only gives queued work its turn; the next
		// line needs the receiver to have started the service by then.
		TestServer.waitFor("the push", () -> true);
		Intent push = shadowOf(app).getNextStartedService();
		// Robolectric records started services without running them, so the recorded intent is
		// handed to a newly built GCMIntentService and handled on this thread.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		TestServer.waitFor("the push handled", () -> true);
		// Only the like action counts; any other broadcast sent since the clear is passed over,
		// and none matching gives false.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.selderia.playlist.LikeBroadcastReceiver".equals(sent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void myWebPageSharingTheWebsiteAndAbout() throws Exception {
		MainActivity main = settings();
		View screen = page(main).getView();
		String link = "http://music-site.example/web/anna.berg";
		assertEquals(link, text(screen, R.id.openmylink));

		screen.findViewById(R.id.openmylink).performClick();
		// getNextStartedActivity takes the started intents in order, so each click below is
		// checked against the activity that click alone started.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());

		screen.findViewById(R.id.btnShare).performClick();
		// The share button starts a chooser, and the SEND intent is wrapped inside it under
		// EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

		screen.findViewById(R.id.openlink).performClick();
		assertEquals("http://music-site.example", shadowOf(main).getNextStartedActivity().getDataString());

		screen.findViewById(R.id.setting_about).performClick();
		// About opens as a new page after the click, hence the wait before its view is read.
		TestServer.waitFor("About", () -> page(main) instanceof AboutFragment);
		ViewGroup about = (ViewGroup) page(main).getView();
		assertTrue(AppDriver.shows(about, "Playlist"));
		assertTrue(AppDriver.shows(about, "Version 1.0"));
	}
}
