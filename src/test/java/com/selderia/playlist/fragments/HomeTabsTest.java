/*
 * Runs the home tabs, Who to follow and Around me against the test server, and usually starts the
 * other users on their own phones before the user under test. Shared static helpers read a list's
 * users through its adapter, tap a row by name, and poll while moving the main looper's clock in
 * 100 ms steps so delayed posts also run. PlaylistFragmentTest reuses openFromWhoToFollow. Server
 * state is checked by asking users.php directly, and location, connectivity and permissions are
 * changed through Robolectric shadows. Order matters within each test: a follow or a location must
 * have reached the server before the next account's session starts.
 */
package com.selderia.playlist.fragments;

import static com.selderia.playlist.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.TestServer;
import com.selderia.playlist.utils.SettingsManager;
import com.selderia.playlist.utils.Statics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6–J8: the home tabs Followings and Followers, Who to follow, and opening a profile from them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

	/**
	 * Each song is title, artist and album, the form startAs takes. Some arrays share an artist,
	 * or the whole song, with another array; that overlap is what the Who to follow and Around me
	 * tests rely on.
	 */
	static final String[] CREEP = { "Creep", "Radiohead", "Pablo Honey" }, JOGA = { "Joga", "Bjork", "Homogenic" },
			SO_WHAT = { "So What", "Miles Davis", "Kind of Blue" }, KARMA = { "Karma Police", "Radiohead", "OK Computer" },
			ROADS = { "Roads", "Portishead", "Dummy" }, HUNTER = { "Hunter", "Bjork", "Homogenic" };

	/** The names a list shows, in its order. */
	static List<String> names(ListView list) {
		// The names are read from the adapter rather than from child views, so rows that are not
		// laid out are included too. Every item must be a User, or the cast fails.
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((User) adapter.getItem(i)).getFullName());
		}
		return names;
	}

	/** Taps the list's row that shows this user. */
	static void tap(ListView list, String name) {
		// indexOf returns -1 when the name is absent, and the assertion reports that before any
		// click is tried.
		int row = names(list).indexOf(name);
		assertTrue(name + " listed", row >= 0);
		// The row view is built from the adapter, so a row off screen can still be tapped. The row
		// index is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Runs the app, its clock moving on, until the condition holds (what the app posts with a delay runs too). */
	static void waitFor(String what, BooleanSupplier done) {
		TestServer.waitFor(what, () -> {
			// Each poll first moves the main looper on by 100 ms, so work the app posts with a
			// delay runs even when nothing else advances the clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return done.getAsBoolean();
		});
	}

	/** Runs the app for a while, so that any late work (a second progress, a reply) is delivered. */
	static void settle() {
		// The wait is measured in wall-clock time. Over about 2 s of polling, the looper is
		// advanced by 100 ms on every check.
		long end = System.currentTimeMillis() + 2000;
		waitFor("a while", () -> System.currentTimeMillis() > end);
	}

	/** What the replacement server answers to this users.php query (to see what reached it). */
	static String server(String query) {
		return AppDriver.serverAnswer("/203.0.113.10/api/users.php?" + query);
	}

	/** From the drawer's Who to follow, opens this user's profile (the user must share some music). */
	static UserDetailsFragment openFromWhoToFollow(MainActivity main, String name) {
		// The drawer handler is called directly with a null view, the same way the tests below
		// open every page.
		main.onSimilarToMe(null);
		waitFor("Who to follow", () -> page(main) instanceof SimilarUserFragment
				&& names((ListView) page(main).getView().findViewById(R.id.list_you_follow)).contains(name));
		tap((ListView) page(main).getView().findViewById(R.id.list_you_follow), name);
		// Waiting for a non-null view lets callers look up the follow button right away.
		waitFor("the profile", () -> page(main) instanceof UserDetailsFragment && page(main).getView() != null);
		return (UserDetailsFragment) page(main);
	}

	/** The home page's tab (0 Followings, 1 Followers), opened from the drawer. */
	static ListView homeTab(MainActivity main, int tab) {
		main.onYouFollow(null);
		// getTab can return null until the pager has created that tab, so the null check comes
		// before getView.
		waitFor("the home page", () -> page(main) instanceof MainFragment && ((MainFragment) page(main)).getTab(tab) != null
				&& ((MainFragment) page(main)).getTab(tab).getView() != null);
		return (ListView) ((MainFragment) page(main)).getTab(tab).getView().findViewById(R.id.list_you_follow);
	}

	@Test
	public void whoToFollowShowsTheServersSuggestionsAndOpensAProfileOnce() throws Exception {
		AppDriver.newPhone(AppDriver.startAs("ben.okafor", CREEP, JOGA));
		AppDriver.newPhone(AppDriver.startAs("david.lindqvist", SO_WHAT));
		// The first session of the account under test is shut down completely. The activity built
		// next runs a second start, which is the case the comment below describes.
		AppDriver.startAs("anna.berg", KARMA).pause().stop().destroy();
		// Opened again, as the first run's wizard may have fetched the suggestions already (the screen then shows the cache).
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The new activity's startup tasks must finish before the drawer is used.
		TestServer.waitForTasks();

		main.onSimilarToMe(null);
		// The cache holds everyone Anna doesn't follow; the server suggests those who share her music: Ben, not David.
		waitFor("the server's suggestions", () -> page(main) instanceof SimilarUserFragment
				&& names((ListView) page(main).getView().findViewById(R.id.list_you_follow)).equals(List.of("Ben Okafor")));

		// The back-stack size before the tap is the baseline. settle then gives any second open
		// time to happen, and the count must still have grown by exactly one.
		int before = main.getSupportFragmentManager().getBackStackEntryCount();
		tap((ListView) page(main).getView().findViewById(R.id.list_you_follow), "Ben Okafor");
		waitFor("Ben's profile", () -> page(main) instanceof UserDetailsFragment);
		settle();
		assertEquals("the profile opens once", before + 1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void followingsAndFollowersListWhoFollows() throws Exception {
		AppDriver.newPhone(AppDriver.startAs("ben.okafor", CREEP, JOGA));
		AppDriver.newPhone(AppDriver.startAs("emma.novak", ROADS, HUNTER));
		ActivityController<MainActivity> session = AppDriver.startAs("carla.mendes", ROADS);
		MainActivity carla = session.get();
		// The follow is made from the third account's session. The wait polls the server's type=1
		// answer until it names the follower, and only then is that session passed to newPhone.
		openFromWhoToFollow(carla, "Emma Novak").getView().findViewById(R.id.btn_follow).performClick();
		waitFor("Carla's follow", () -> server("function=getUserByType&type=1&fbid=100005").contains("carla.mendes"));
		AppDriver.newPhone(session);

		// The followed account is signed in again after the follow, so its Followings tab is empty
		// and its Followers tab lists one user.
		MainActivity main = AppDriver.startAs("emma.novak", ROADS, HUNTER).get();
		ListView followings = homeTab(main, 0);
		assertEquals(List.of(), names(followings));
		// The Followings tab's group_find view is kept, because the next steps check it and tap a
		// button inside it.
		View find = ((Fragment) ((MainFragment) page(main)).getTab(0)).getView().findViewById(R.id.group_find);
		assertEquals("an empty Followings shows its find buttons", View.VISIBLE, find.getVisibility());
		assertEquals(List.of("Carla Mendes"), names((ListView) ((MainFragment) page(main)).getTab(1).getView().findViewById(R.id.list_you_follow)));

		// openFromWhoToFollow calls onSimilarToMe itself, so the profile still opens whatever page
		// this button leads to.
		find.findViewById(R.id.btn_find_similar).performClick();
		openFromWhoToFollow(main, "Ben Okafor").getView().findViewById(R.id.btn_follow).performClick();
		// This time the type=0 answer is polled until it names the followed account, before the
		// tabs are read again.
		waitFor("Emma's follow", () -> server("function=getUserByType&type=0&fbid=100005").contains("ben.okafor"));
		// homeTab opens the home page again from the drawer, so the list checked here belongs to
		// the page shown after the follow.
		ListView now = homeTab(main, 0);
		assertEquals(List.of("Ben Okafor"), names(now));
		assertEquals(View.GONE, ((MainFragment) page(main)).getTab(0).getView().findViewById(R.id.group_find).getVisibility());

		// The reload MainActivity asks of the Followings tab (getData(Activity)) lists the followings, not the followers.
		((YouFollowFragment) ((MainFragment) page(main)).getTab(0)).getData(main);
		// now is the list view from before the reload, and after settle it must still hold only
		// the followed user.
		settle();
		assertEquals(List.of("Ben Okafor"), names(now));
	}

	@Test
	public void aFollowingsReloadTheServerDoesNotAnswerEndsItsLoading() throws Exception {
		MainActivity main = AppDriver.startAs("anna.berg", KARMA).get();
		homeTab(main, 0);
		YouFollowFragment followings = (YouFollowFragment) ((MainFragment) page(main)).getTab(0);
		// Port 1 on the loopback address accepts no connection, so the reload fails. The finally
		// block restores the server even if the wait fails.
		AppDriver.serverAt("http://127.0.0.1:1");
		try {
			followings.getData(main);
			// Even a failed reload must hide the loading layout. With nothing listed, the find
			// buttons must then be visible.
			waitFor("the failed reload", () -> followings.getView().findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		} finally {
			AppDriver.serverAt(null);
		}
		assertEquals(View.VISIBLE, followings.getView().findViewById(R.id.group_find).getVisibility());
	}

	@Test
	public void aroundMeListsThePeopleWithinTheRadiusAndSendsAMove() throws Exception {
		ActivityController<MainActivity> session = AppDriver.startAs("david.lindqvist", SO_WHAT);
		MainActivity david = session.get();
		LocationManager gps = (LocationManager) david.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before Around me opens, so the page waits for a fix instead of showing
		// its notice.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		david.onArroundMe(null);
		waitFor("Around me", () -> page(david) instanceof AroundUserFragment && page(david).isResumed());
		shadowOf(gps).simulateLocation(fix(59.91, 10.75));
		// The location_committed preference is the signal that the position was sent, and the
		// session is handed to newPhone only after it is set.
		waitFor("David's location", () -> Statics.getMusicMapPrefs(david).getBoolean("location_committed", false));
		AppDriver.newPhone(session);

		MainActivity main = AppDriver.startAs("carla.mendes", ROADS).get();
		gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off the page shows its notice; opening the page again with the provider enabled
		// hides it.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.onArroundMe(null);
		waitFor("Around me", () -> page(main) instanceof AroundUserFragment && page(main).isResumed());
		assertEquals("the GPS notice", View.VISIBLE, page(main).getView().findViewById(R.id.tv_gps_notify).getVisibility());

		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.onArroundMe(null);
		waitFor("Around me", () -> page(main) instanceof AroundUserFragment && page(main).isResumed());
		assertEquals(View.GONE, page(main).getView().findViewById(R.id.tv_gps_notify).getVisibility());
		// This fix is 0.08 degrees of latitude north of the other user's fix, about 0.08 × 111 ≈ 9
		// km, which the radius checks below depend on.
		shadowOf(gps).simulateLocation(fix(59.99, 10.75));
		SharedPreferences prefs = Statics.getMusicMapPrefs(main);
		waitFor("the move sent", () -> prefs.getBoolean("location_committed", false));
		// The stored latitude is the string form of the new fix, so it shows the move was kept.
		assertEquals("59.99", prefs.getString("LAST_LATITUDE", ""));

		// David is 9 km away: within the default radius of Settings (50 km), not within 5 km.
		main.onArroundMe(null);
		waitFor("the people around", () -> page(main) instanceof AroundUserFragment
				&& names((ListView) page(main).getView().findViewById(R.id.list_you_follow)).equals(List.of("David Lindqvist")));
		// With a 5 km radius the user 9 km away drops out, so the wait is for the empty-result
		// layout rather than for rows.
		SettingsManager.getInstance(main).setAroundMeRadius(5);
		main.onArroundMe(null);
		waitFor("nobody around", () -> page(main) instanceof AroundUserFragment
				&& page(main).getView().findViewById(R.id.resultLayout).getVisibility() == View.VISIBLE);
		assertEquals(List.of(), names((ListView) page(main).getView().findViewById(R.id.list_you_follow)));
	}

	/** My artists opened on the Playlists tab; Back pressed on the Followings tab gives the Playlists tab its page back. */
	@Test
	public void backOnAnotherTabPutsTheKeptPageBackOnItsOwnTab() throws Exception {
		MainActivity main = AppDriver.startAs("anna.berg", KARMA).get();
		homeTab(main, 0);
		MainFragment home = (MainFragment) page(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The third page is the Playlists tab. Its section header replaces that tab's page with my
		// artists.
		pager.setCurrentItem(MainFragment.THIRD_PAGE);
		waitFor("the Playlists tab", () -> home.getTab(2).getView() != null);
		home.getTab(2).getView().findViewById(R.id.layout_section).performClick();
		waitFor("my artists on the Playlists tab", () -> home.getTab(2) instanceof UserArtistsFragment);
		// Switching to the first page before Back is the case under test. No wait follows, because
		// the checks read the tabs right after Back.
		pager.setCurrentItem(MainFragment.FIRST_PAGE);
		main.onBackPressed();
		assertTrue(home.getTab(0) instanceof YouFollowFragment);
		assertTrue(home.getTab(2) instanceof PlaylistFragment);
	}

	/** J9 without the location permission: the notice why it is needed, dismissed, shows again on the next resume. */
	@Test
	public void aroundMeAsksForTheLocationAgainAfterItsNoticeIsDismissed() throws Exception {
		ActivityController<MainActivity> session = AppDriver.startAs("anna.berg", KARMA);
		MainActivity main = session.get();
		// The permission is denied and its rationale allowed, so Around me shows the explaining
		// dialog. before holds the last dialog so that a new one can be told apart from it.
		shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.onArroundMe(null);
		waitFor("the location notice", () -> page(main) instanceof AroundUserFragment && ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		notice.cancel(); // Back, or a tap beside it
		waitFor("the notice dismissed", () -> !notice.isShowing());
		// Pausing and resuming the activity is what must bring the notice back. The wait ends when
		// some dialog other than the cancelled one is the latest.
		session.pause().resume();
		waitFor("the notice again", () -> ShadowAlertDialog.getLatestAlertDialog() != notice);
	}

	/** A profile tapped in Who to follow as the phone loses its connection, and the home page opened at once. */
	@Test
	public void leavingWhoToFollowRightAfterATapOffline() throws Exception {
		AppDriver.newPhone(AppDriver.startAs("ben.okafor", CREEP, JOGA));
		MainActivity main = AppDriver.startAs("anna.berg", KARMA).get();
		main.onSimilarToMe(null);
		waitFor("Who to follow", () -> page(main) instanceof SimilarUserFragment
				&& names((ListView) page(main).getView().findViewById(R.id.list_you_follow)).contains("Ben Okafor"));
		tap((ListView) page(main).getView().findViewById(R.id.list_you_follow), "Ben Okafor");
		// The connection is dropped right after the tap, with no wait in between, so the profile's
		// loading overlaps the switch to the home page.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.onYouFollow(null);
		// Pending fragment transactions are run and the app is settled, after which the home page
		// must still be on top.
		main.getSupportFragmentManager().executePendingTransactions();
		settle();
		assertTrue(page(main) instanceof MainFragment);
	}

	static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The time is set to now; every other field keeps Location's default.
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
