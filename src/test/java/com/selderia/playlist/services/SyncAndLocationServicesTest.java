/*
 * Runs the app's background work end to end against TestServer: the first full sync of the phone's
 * songs, a resync after the library changes, a resync after a failed upload, SongPostingService
 * started by its alarm with no activity alive, and UpdateLocationService started by a boot
 * broadcast. The tests change the phone's library with PhoneMusic.holds, point the app at other
 * servers with AppDriver.serverAt, and check the server's own records through serverSongs and
 * userDetails rather than the screens. Syncs and uploads finish away from the test thread, so
 * every check waits on a condition with TestServer.waitFor; gpsWaitOver moves the main looper's
 * clock inside those conditions so that delayed posts run.
 */
package com.selderia.playlist.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.PhoneMusic;
import com.selderia.playlist.R;
import com.selderia.playlist.TestServer;
import com.selderia.playlist.providers.UpdateLocationTask;
import com.selderia.playlist.utils.Statics;

import java.time.Duration;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J36 the phone's songs synced from the start and from the drawer's refresh, J37 the periodic sync of
 * SongPostingService with no activity alive, J38 the background location sent after a boot.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAndLocationServicesTest {

	private static final String[] ONE = {"Harbour Lights", "Maren Holt", "Tides"};
	private static final String[] TWO = {"Paper Moons", "The Quiet Engines", "Static"};
	/**
	 * ONE and THREE share the artist Maren Holt, so the first sync has 3 songs by 2 artists;
	 * swapping THREE for FOUR later gives 3 songs by 3 artists, the counters checked at the end of
	 * the first test.
	 */
	private static final String[] THREE = {"Salt Road", "Maren Holt", "Tides"};
	private static final String[] FOUR = {"Night Ferry", "Lune Avenue", "Crossings"};

	@Test
	public void phoneSongsReachTheServerAndRemovedOnesAreDeleted() throws Exception {
		MainActivity main = AppDriver.startAs("100001", ONE, TWO, THREE).get();
		TestServer.waitFor("the full sync", () -> ShadowToast.showedToast("All Songs Synced"));
		assertEquals("3 songs shared", text(main, R.id.tvNoSongShare));
		assertEquals("3 songs on your phone", text(main, R.id.tvNoFollowYou));
		// All three songs are on the server and none is marked deleted.
		assertEquals("{Harbour Lights=false, Paper Moons=false, Salt Road=false}", serverSongs(main));

		// a song removed from the phone and a new one, synced from the drawer's refresh row
		PhoneMusic.holds(ONE, TWO, FOUR);
		// Without the reset, the toast from the first sync would satisfy the next wait at once.
		ShadowToast.reset();
		((View) main.findViewById(R.id.imv_refresh).getParent()).performClick();
		TestServer.waitFor("the refresh sync", () -> ShadowToast.showedToast("All Songs Synced"));
		// Salt Road, no longer on the phone, stays on the server marked deleted=true, and Night
		// Ferry is added.
		assertEquals("{Harbour Lights=false, Night Ferry=false, Paper Moons=false, Salt Road=true}", serverSongs(main));
		// The phone still holds three songs: two kept and one new.
		assertEquals("3 songs on your phone", text(main, R.id.tvNoFollowYou));
		// the user's counters follow: three songs of three artists
		TestServer.waitFor("the user's counters", () -> Statics.getCurrentUser().getArtistcount() == 3
				&& Statics.getCurrentUser().getNoSong() == 3);
	}

	@Test
	public void songsAFailedUploadLeftOutGoWithTheNextSync() throws Exception {
		// The first sync sends only ONE; FOUR is added to the phone afterwards.
		MainActivity main = AppDriver.startAs("david.lindqvist", ONE).get();
		TestServer.waitFor("the full sync", () -> ShadowToast.showedToast("All Songs Synced"));
		PhoneMusic.holds(ONE, FOUR);
		View refresh = (View) main.findViewById(R.id.imv_refresh).getParent();
		// Nothing listens on port 1, so the first pass's upload fails. The wait still requires the
		// toast on that pass, and null then restores the default server for a second pass that
		// must send Night Ferry.
		for (String server : new String[] {"http://127.0.0.1:1", null}) {
			AppDriver.serverAt(server);
			ShadowToast.reset();
			refresh.performClick();
			TestServer.waitFor("a refresh sync", () -> ShadowToast.showedToast("All Songs Synced"));
		}
		assertEquals("{Harbour Lights=false, Night Ferry=false}", serverSongs(main));
	}

	@Test
	public void alarmSyncsThePhoneWithNoActivityAlive() throws Exception {
		ActivityController<MainActivity> main = AppDriver.startAs("100002", ONE);
		TestServer.waitFor("the full sync", () -> ShadowToast.showedToast("All Songs Synced"));
		Application app = RuntimeEnvironment.getApplication();
		// The first sync left an alarm scheduled; its PendingIntent's saved intent is what the
		// system would deliver when the alarm fires.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SongPostingService.class.getName(), service.getComponent().getClassName());

		// later, in a new process that no activity has run in, the phone holds one more song when the alarm goes off
		main.pause().stop().destroy();
		// Pending tasks finish before the static activity is cleared, so none of them can see it
		// vanish while running.
		TestServer.waitForTasks();
		// Clearing the static reference makes the service run as it would in a process where no
		// MainActivity was ever created.
		MainActivity.mainActivity = null;
		PhoneMusic.holds(ONE, TWO);
		// handleIntent runs the IntentService's work on the test thread with the alarm's own
		// intent.
		Robolectric.buildIntentService(SongPostingService.class, service).create().handleIntent();
		// The destroyed activity serves only as a Context for reading USER_ID from the prefs.
		TestServer.waitFor("the service's sync", () -> serverSongs(main.get()).contains("Paper Moons=false"));
	}

	@Test
	public void bootStartsLocationUpdatesThatSendFarEnoughMoves() throws Exception {
		// The Session stub reads this property when it opens, so this user's token and account are
		// 100003.
		System.setProperty("facebook.account", "100003");
		MainActivity main = AppDriver.startAndSkipWizard().get();
		Application app = RuntimeEnvironment.getApplication();
		// Drains the services started so far, so the next one taken must come from the boot
		// broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast reaches its receiver only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateLocationService.class.getName(), started.getComponent().getClassName());

		// Only created here; each moveTo then calls startCommand, which runs one location check.
		ServiceController<UpdateLocationService> service = Robolectric.buildService(UpdateLocationService.class, started).create();
		LocationManager gps = (LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE);
		// The service reads GPS fixes, and the shadow reports a provider as disabled until told
		// otherwise.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SharedPreferences prefs = Statics.getMusicMapPrefs(main);

		// the first fix is sent
		moveTo(service, gps, 59.3293, 1);
		// LAST_LATITUDE in the prefs shows that the fix was sent, and the server's user record
		// must hold the same latitude.
		TestServer.waitFor("the first location", () -> gpsWaitOver() && "59.3293".equals(prefs.getString("LAST_LATITUDE", "")));
		assertTrue(userDetails(main).contains("\"lat\":59.3293"));

		// about 110 m further is not far enough
		UpdateLocationTask sent = service.get().mUpdateLocationTask;
		// 59.3303 - 59.3293 = 0.001 degrees of latitude, and at about 111 km per degree that is
		// about 111 m.
		moveTo(service, gps, 59.3303, 2);
		// A real-time floor of 3 s gives a send a chance to start before the test concludes that
		// none did.
		long end = System.currentTimeMillis() + 3000;
		TestServer.waitFor("the second check", () -> gpsWaitOver() && System.currentTimeMillis() > end);
		// An unchanged task object means the service started no new UpdateLocationTask for this
		// move.
		assertSame(sent, service.get().mUpdateLocationTask);

		// about 60 km further is
		moveTo(service, gps, 59.8586, 3);
		// 59.8586 - 59.3293 = 0.5293 degrees, about 59 km.
		TestServer.waitFor("the third location", () -> gpsWaitOver() && "59.8586".equals(prefs.getString("LAST_LATITUDE", "")));
		assertTrue(userDetails(main).contains("\"lat\":59.8586"));

		// with automatic updates switched off in Settings, a far move is not sent
		AppDriver.tap(main.getWindow().getDecorView(), "Settings");
		AppDriver.tap(main.getWindow().getDecorView(), "Update my location automatically");
		ListView onOff = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Clicks the list's second row (position 1), the choice that the comment above calls
		// switched off.
		onOff.performItemClick(onOff.getAdapter().getView(1, null, onOff), 1, 1);
		// The third move started a new task, so the baseline for the next check is read again.
		sent = service.get().mUpdateLocationTask;
		// 60.3913 - 59.8586 = 0.5327 degrees, about 59 km, as far as the move that was sent, so
		// only the setting can hold this one back.
		moveTo(service, gps, 60.3913, 4);
		long later = System.currentTimeMillis() + 3000;
		TestServer.waitFor("the fourth check", () -> gpsWaitOver() && System.currentTimeMillis() > later);
		assertSame(sent, service.get().mUpdateLocationTask);
		service.destroy();
	}

	/** The phone's GPS now reports this latitude, and the service runs a check (each start runs one at once). */
	private static void moveTo(ServiceController<UpdateLocationService> service, LocationManager gps, double latitude,
			int startId) {
		// Longitude stays at 18.0686 on every call, so only the latitude changes the distance
		// between fixes.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(18.0686);
		here.setTime(System.currentTimeMillis());
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Flags 0 and a startId that each caller raises by one imitate successive starts of the
		// service.
		service.startCommand(0, startId);
	}

	/** The 10 s that the service gives the GPS before it reads the last known fix. */
	private static boolean gpsWaitOver() {
		// Idling for 11 s, one more than the service's 10 s wait, runs its delayed read of the
		// fix. It returns true so it can lead an && condition and move the clock again on every
		// poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		return true;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The server's record of the user's songs: title=deleted, in title order. */
	private static String serverSongs(MainActivity main) {
		// TreeMap orders the titles, so the string compares the same whatever order the server
		// returns them in.
		TreeMap<String, Boolean> byTitle = new TreeMap<String, Boolean>();
		try {
			// A missing USER_ID becomes 0 in the query.
			JSONArray songs = new JSONObject(AppDriver.serverAnswer("/203.0.113.1/api/songs.php?function=get_songs&user_id="
					+ Statics.getMusicMapPrefs(main).getInt("USER_ID", 0))).getJSONObject("response").getJSONArray("songs");
			for (int i = 0; i < songs.length(); i++) {
				byTitle.put(songs.getJSONObject(i).getString("title"), songs.getJSONObject(i).getBoolean("deleted"));
			}
		} catch (JSONException e) {
			// A malformed answer fails the test instead of giving a partial map.
			throw new AssertionError(e);
		}
		return byTitle.toString();
	}

	private static String userDetails(MainActivity main) {
		// The same FB_ID goes in as both fbid and curFbId, so the user's details are fetched as
		// seen by that user.
		String fbId = Statics.getMusicMapPrefs(main).getString("FB_ID", "");
		return AppDriver.serverAnswer("/203.0.113.10/api/users.php?function=getUserDetails&fbid=" + fbId + "&curFbId=" + fbId);
	}
}
