/*
 * Drives the whole app under Robolectric against the replacement server: users sign in through
 * AppDriver, the test taps what is on screen, and it checks both the screens and what the server
 * then answers. The private helpers wrap the steps every test repeats: ending a session and
 * setting up the login screen it starts, rebuilding the activity as after a process end, placing
 * the phone at a GPS location, holding the AsyncTask queue, and finding list rows by the name they
 * show. Results that arrive later are awaited with TestServer.waitFor, which runs the main looper
 * until a condition holds, so each test's taps follow the order the app needs.
 */
package com.selderia.playlist;

import static com.selderia.playlist.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.fragments.MainFragment;
import com.selderia.playlist.fragments.SettingsFragment;
import com.selderia.playlist.fragments.SimilarUserFragment;
import com.selderia.playlist.fragments.UserArtistsFragment;
import com.selderia.playlist.utils.Statics;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J2–J5: the first run and its wizard, a returning start, log out, the drawer and the title bar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Ends the session and then builds the activity the app started, from the intent it recorded,
	 * so the login screen runs its own setup. The wait with an always-true condition only idles
	 * the main looper once, so the log-out's posted work runs first. getNextStartedActivity takes
	 * that intent off the record, so a later check sees only newer starts.
	 */
	private static void logOut(ActivityController<MainActivity> main) {
		main.get().onLogout(null);
		TestServer.waitFor("the log-out", () -> true);
		Robolectric.buildActivity(LoginAcitivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
	}

	/** The screen draws for a while (the drawer slides as it draws). */
	private static void draw(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		// A view that has not been laid out has width and height 0, and a bitmap cannot be made
		// that small, so each side is at least 1 pixel.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
		// Thirty steps of 20 ms move the looper clock 600 ms, drawing after each one so the
		// drawer's slide advances frame by frame.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			screen.draw(canvas);
		}
	}

	/** The app's queue of background tasks is busy (as at a first run, while the users' data loads) until this opens. */
	private static CountDownLatch busyQueue() {
		// AsyncTask.execute runs tasks one at a time on SERIAL_EXECUTOR, so this runnable, blocked
		// until the latch is counted down, holds back every task queued after it. A test opens the
		// latch once it has checked what the screen does before those tasks run.
		CountDownLatch open = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				open.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and lets the runnable end, which frees the queue
				// just as opening the latch would.
				Thread.currentThread().interrupt();
			}
		});
		return open;
	}

	/** The phone is at this place (the GPS provider's fix). */
	private static void at(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// The provider is enabled before the location is simulated, and the location carries the
		// current time, so listeners see a fresh GPS reading.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
	}

	/** What the backend answers to users.php with this query. */
	private static String server(String query) {
		// Reads the server's answer for a users.php query directly, without the app, so a test can
		// check what the app sent.
		return AppDriver.serverAnswer("/203.0.113.10/api/users.php?" + query);
	}

	/** The app ends (its process too: no users in memory, no Facebook session) and starts again from the launcher. */
	private static ActivityController<MainActivity> restart(ActivityController<MainActivity> main) {
		// The activity goes through pause, stop and destroy first; the static user cache and the
		// active Facebook session are then cleared by hand, since a real process end would lose
		// them but the JVM keeps them.
		main.pause().stop().destroy();
		Statics.clearHashUsers();
		Session.setActiveSession(null);
		// Built with no intent, as from the launcher, and set up through resume.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Taps what shows this text on the screen (the row or button that holds it). */
	private static void tap(Activity activity, String text) {
		AppDriver.tap(activity.getWindow().getDecorView(), text);
	}

	/** The activity that the app started next; the system starts it. */
	private static String startedActivity(ActivityController<MainActivity> main) {
		// getNextStartedActivity removes the intent it returns, so each call reports the next
		// start not yet seen, or null when there was none.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		if (next == null)
			return null;
		// A login screen is also set up, so its own start-up runs as it would once the system
		// opened it.
		if (next.getComponent().getClassName().equals(LoginAcitivity.class.getName()))
			Robolectric.buildActivity(LoginAcitivity.class, next).setup();
		return next.getComponent().getClassName();
	}

	/** Taps the row of the wizard's list that shows this name. */
	private static void tapRow(ListView list, String name) {
		// Each row is built fresh from the adapter with no recycled view, so rows the list has not
		// laid out are searched as well; the first row whose name text matches is clicked.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.tv_name_invite)).getText().toString().equals(name)) {
				row.performClick();
				return;
			}
		}
		// Fails the test when no row shows the name.
		throw new AssertionError(name + " is not on the list");
	}

	private static boolean shows(ListView list, String name) {
		// Returns false while the list has no adapter yet, so it can be polled from waitFor before
		// the data arrives.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.tv_name_invite)).getText().toString().equals(name))
				return true;
		}
		return false;
	}

	/**
	 * First run of a third account. Two other accounts are set up first, so the wizard has a
	 * friend to follow, a friend to invite and a nearby user to suggest. Each wizard page is then
	 * checked, and the follows are checked on the server.
	 */
	@Test
	public void firstRunWizardFollowsAndInvites() throws Exception {
		// An account that has used the app and signed out, so it exists on the server.
		logOut(AppDriver.startAs("ben.okafor", new String[] { "Creep", "Radiohead", "Pablo Honey" }));
		at(50.08, 14.42);
		ActivityController<MainActivity> emma = AppDriver.startAs("emma.novak", new String[] { "Nude", "Radiohead", "In Rainbows" });
		// Registers the second account near the first location; the always-true wait only runs the
		// looper once.
		emma.get().onArroundMe(null);
		TestServer.waitFor("around me", () -> true);
		// Moves the phone, then waits until the server's nearby answer for the new point within
		// radius 10 holds the expected id, so the location upload has reached it.
		at(59.91, 10.75);
		TestServer.waitFor("the location upload",
				() -> server("function=getNearByUsers&fbid=100001&lat=59.91&long=10.75&radius=10").contains("100005"));
		logOut(emma);

		System.setProperty("facebook.account", "anna.berg");
		PhoneMusic.holds(new String[] { "Karma Police", "Radiohead", "OK Computer" });
		ActivityController<MainActivity> anna = AppDriver.startSignedIn();
		Dialog wizard = AppDriver.wizard();
		ListView list = (ListView) wizard.findViewById(R.id.list_splash);

		// Page 1: Ben uses the app and is followed; Carla does not and gets the requests dialog
		TestServer.waitFor("the Facebook friends", () -> shows(list, "Ben Okafor") && shows(list, "Carla Mendes"));
		tapRow(list, "Ben Okafor");
		tapRow(list, "Carla Mendes");
		// Blocks background tasks before OK, so the page label checked next proves the wizard
		// moves to page 2 without waiting on them; the request toast can only come after the latch
		// opens.
		CountDownLatch busy = busyQueue();
		wizard.findViewById(R.id.btnOkSplash).performClick();
		assertEquals("2 of 3", ((TextView) wizard.findViewById(R.id.pageId)).getText().toString());
		busy.countDown();
		TestServer.waitFor("the request", () -> ShadowToast.showedToast("Request sent"));

		// Page 2: Emma is near
		TestServer.waitFor("the people nearby", () -> shows(list, "Emma Novak"));
		wizard.findViewById(R.id.btnSkip).performClick();

		// Page 3: Emma is suggested, not yet followed
		TestServer.waitFor("the suggestions", () -> shows(list, "Emma Novak") && !shows(list, "Ben Okafor"));
		tapRow(list, "Emma Novak");
		// Same hold for the last page: the dialog must close at once, before the follow tasks run.
		busy = busyQueue();
		wizard.findViewById(R.id.btnOkSplash).performClick();
		assertFalse(wizard.isShowing());
		busy.countDown();

		// Both the friend followed on page 1 and the suggestion followed on page 3 must reach the
		// server's followings of the signed-in user.
		TestServer.waitFor("the follows on the server", () -> {
			String followings = server("function=getUserByType&fbid=100001&type=0");
			return followings.contains("\"100002\"") && followings.contains("\"100005\"");
		});
		assertTrue(page(anna.get()) instanceof MainFragment);
		// The first-run flag is cleared once the wizard ends; the default of true makes a missing
		// key fail the check.
		assertFalse(Statics.getMusicMapPrefs(anna.get()).getBoolean("IS_FIRST_TIME", true));

		// sign-in and saveUserData keep the Facebook profile out of the log
		String profile = Statics.getMusicMapPrefs(anna.get()).getString("FB_JSON", "");
		// Makes sure the stored profile belongs to the signed-in account before the log is
		// searched for it.
		assertTrue(profile.contains("anna.berg"));
		// No log message may contain the whole stored profile text.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(profile));
		}
	}

	/**
	 * Follows one friend on a first run and skips the other two wizard pages. It then restarts as
	 * from a fresh process and checks that the cached user and followings show at once and that
	 * the match percentage fills in later.
	 */
	@Test
	public void returningStartShowsCachedUsersThenTheirMatch() throws Exception {
		logOut(AppDriver.startAs("ben.okafor", new String[] { "Creep", "Radiohead", "Pablo Honey" }));
		System.setProperty("facebook.account", "anna.berg");
		PhoneMusic.holds(new String[] { "Karma Police", "Radiohead", "OK Computer" });
		ActivityController<MainActivity> anna = AppDriver.startSignedIn();
		Dialog wizard = AppDriver.wizard();
		ListView friends = (ListView) wizard.findViewById(R.id.list_splash);
		TestServer.waitFor("the Facebook friends", () -> shows(friends, "Ben Okafor"));
		tapRow(friends, "Ben Okafor");
		wizard.findViewById(R.id.btnOkSplash).performClick();
		wizard.findViewById(R.id.btnSkip).performClick();
		wizard.findViewById(R.id.btnSkip).performClick();
		TestServer.waitFor("the home page", () -> !wizard.isShowing());
		TestServer.waitFor("the follow", () -> server("function=getUserByType&fbid=100001&type=0").contains("\"100002\""));

		// restart clears the in-memory users, so the current user and the home page here must come
		// from what the first run stored.
		ActivityController<MainActivity> again = restart(anna);
		assertTrue(page(again.get()) instanceof MainFragment);
		assertEquals("100001", Statics.getCurrentUser().getFbid());
		ListView followings = (ListView) ((MainFragment) page(again.get())).getTab(0).getView().findViewById(R.id.list_you_follow);
		// The regex needs a number without a leading zero, then "% Match": "37% Match" passes,
		// while "0% Match" or an empty text keeps the wait going.
		TestServer.waitFor("Ben's match", () -> {
			for (int i = 0; followings.getAdapter() != null && i < followings.getAdapter().getCount(); i++) {
				View row = followings.getAdapter().getView(i, null, followings);
				String match = ((TextView) row.findViewById(R.id.tv_match)).getText().toString();
				if (((TextView) row.findViewById(R.id.tvUserName)).getText().toString().contains("Ben")
						&& match.matches("[1-9][0-9]*% Match"))
					return true;
			}
			return false;
		});
	}

	/**
	 * Log-out from both places: the Settings row on a returning start with no Facebook session,
	 * then the drawer row after a fresh sign-in that holds an open session.
	 */
	@Test
	public void logOutFromSettingsAndFromTheDrawer() throws Exception {
		ActivityController<MainActivity> anna = restart(AppDriver.startAs("anna.berg",
				new String[] { "Karma Police", "Radiohead", "OK Computer" }));
		// The push registration id on the server must become non-empty first, so the later wait
		// for it to be empty shows that the log-out cleared it.
		TestServer.waitFor("the push registration",
				() -> !server("function=getUserDetails&fbid=100001&curFbId=100001").contains("\"gcm_regid\":\"\""));

		// A returning start has no Facebook session open: the Settings row logs out all the same
		tap(anna.get(), "Settings");
		assertTrue(page(anna.get()) instanceof SettingsFragment);
		page(anna.get()).getView().findViewById(R.id.logout_fb).performClick();
		assertEquals(LoginAcitivity.class.getName(), startedActivity(anna));
		TestServer.waitFor("the log-out on the server",
				() -> server("function=getUserDetails&fbid=100001&curFbId=100001").contains("\"gcm_regid\":\"\""));
		// A new launch after log-out must go straight to the login screen.
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(LoginAcitivity.class.getName(), startedActivity(next));

		// Signed in again (a first run), the drawer row closes the session opened at sign-in
		anna = AppDriver.startAndSkipWizard();
		// Kept before the tap, so the same session object can be checked as closed afterwards.
		Session session = Session.getActiveSession();
		assertTrue(session.isOpened());
		tap(anna.get(), "Log out");
		assertTrue(session.isClosed());
		assertEquals(LoginAcitivity.class.getName(), startedActivity(anna));
		assertEquals(LoginAcitivity.class.getName(), startedActivity(Robolectric.buildActivity(MainActivity.class).setup()));
	}

	/**
	 * Covers the drawer, the title bar, search, the sync icon, the artist sort and back handling
	 * for an account whose phone holds two artists, one lower-case and one capitalised.
	 */
	@Test
	public void drawerTitleBarAndBack() throws Exception {
		ActivityController<MainActivity> carla = AppDriver.startAs("carla.mendes",
				new String[] { "Dancing Queen", "abba", "Arrival" }, new String[] { "Zero", "Zed", "Zed" });
		MainActivity main = carla.get();
		// The drawer layout, cast below to MySlidingPaneLayout to read whether it is open.
		View drawer = main.findViewById(R.id.sliding_std_en);
		// The colour a drawer row's background takes while its page is shown.
		int highlight = main.getResources().getColor(R.color.settings_bg);

		// Rows open their page, highlighted, and close the drawer
		main.findViewById(R.id.imv_three_line).performClick();
		// The drawer slides as it draws, so it is only open after a run of frames.
		draw(main);
		assertTrue(((com.selderia.playlist.views.MySlidingPaneLayout) drawer).isOpen());
		tap(main, "Who to follow");
		draw(main);
		assertTrue(page(carla.get()) instanceof SimilarUserFragment);
		assertEquals(highlight, ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.ll_similar).getBackground()).getColor());
		assertFalse(((com.selderia.playlist.views.MySlidingPaneLayout) drawer).isOpen());
		tap(main, "Settings");
		assertTrue(page(carla.get()) instanceof SettingsFragment);
		assertEquals(highlight, ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.ll_settings).getBackground()).getColor());
		TextView title = (TextView) main.findViewById(R.id.title_bar);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Settings", title.getText().toString());

		// Back steps back to the home page, then asks for a second press to exit
		main.onBackPressed();
		TestServer.waitFor("the home page", () -> page(carla.get()) instanceof MainFragment);
		main.findViewById(R.id.imv_three_line).performClick();
		draw(main);
		assertTrue(((com.selderia.playlist.views.MySlidingPaneLayout) drawer).isOpen());
		// With the drawer open, back only closes it and the home page stays.
		main.onBackPressed();
		draw(main);
		assertFalse(((com.selderia.playlist.views.MySlidingPaneLayout) drawer).isOpen());
		assertTrue(page(carla.get()) instanceof MainFragment);

		// The search box
		tap(main, "Search");
		assertEquals(View.VISIBLE, main.findViewById(R.id.edt_search).getVisibility());
		// The close button of the search box, shown as the multiplication sign.
		tap(main, "\u00d7");
		assertEquals(View.GONE, main.findViewById(R.id.edt_search).getVisibility());

		// The refresh icon spins while the sync runs; the end of the sync shows
		View refresh = main.findViewById(R.id.imv_refresh);
		// Waits for the first sync to end, then clears the toast record, so the toast asserted at
		// the end must come from this tap's sync.
		TestServer.waitFor("the first syncs", () -> ShadowToast.showedToast("All Songs Synced") && refresh.getAnimation() == null);
		ShadowToast.reset();
		// The text view found sits inside the row, so the click goes to its parent.
		View syncRow = AppDriver.find(main.getWindow().getDecorView(), "Sync my music");
		((View) syncRow.getParent()).performClick();
		boolean spun = false;
		// Runs the main looper one task at a time, at most 100, so the spin is caught between the
		// start and the end of the sync; idling fully could run the whole sync and clear the
		// animation before the check.
		for (int i = 0; i < 100 && !spun; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			spun = refresh.getAnimation() != null;
		}
		assertTrue(spun);
		TestServer.waitFor("the sync", () -> refresh.getAnimation() == null);
		assertTrue(ShadowToast.showedToast("All Songs Synced"));

		// The sort of the title bar: "A - Z" sorts the artist list on screen (by the names' characters,
		// capitals first, where the list's own order ignores case)
		MainFragment home = (MainFragment) page(carla.get());
		((android.support.v4.view.ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(2);
		TestServer.waitFor("the playlists", () -> home.getTab(2).getView() != null);
		home.getTab(2).getView().findViewById(R.id.layout_section).performClick();
		TestServer.waitFor("the artists", () -> home.getTab(2) instanceof UserArtistsFragment && home.getTab(2).getView() != null
				&& ((ListView) home.getTab(2).getView().findViewById(R.id.list_you_follow_detail)).getAdapter() != null
				&& ((ListView) home.getTab(2).getView().findViewById(R.id.list_you_follow_detail)).getAdapter().getCount() == 2);
		ListView artists = (ListView) home.getTab(2).getView().findViewById(R.id.list_you_follow_detail);
		// The list's own order ignores case, so "abba" comes before "Zed".
		assertEquals("abba", ((Artist) artists.getAdapter().getItem(0)).getName());
		Spinner sort = (Spinner) main.findViewById(R.id.spinner_sort);
		// Item 1 is the title bar's A - Z sort: by character code 'Z' (90) is below 'a' (97), so
		// "Zed" moves to the top.
		sort.setSelection(1);
		// Gives the spinner's selection callback time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Zed", ((Artist) artists.getAdapter().getItem(0)).getName());

		// Back steps back through the pages; at the home page it asks for a second press to exit
		for (int i = 0; i < 4 && !ShadowToast.showedToast("Press back again to exit"); i++) {
			// Up to four presses step back from the artist list to the home page; the loop stops
			// at the first exit prompt, so no press is spent on exiting.
			main.onBackPressed();
		}
		assertTrue(ShadowToast.showedToast("Press back again to exit"));
		assertFalse(main.isFinishing());
		// A second press right after the prompt finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
