/*
 * Drives incoming push messages end to end in Robolectric and reads back what the app posts.
 * message builds a JSON payload, deliver sends it as the GCM receive broadcast and runs the
 * started GCMIntentService by hand, and push waits for the resulting notification, found by
 * comparing the shadow NotificationManager's list before and after. The helpers share
 * application-wide state: the started-service queue, the "prefs" entry previousTime that spaces
 * out non-playlist notifications, and the shadow ActivityManager task list, which decides whether
 * the app counts as on top, in the background or not running. deliver must drain older started
 * services before it broadcasts, or it would run the wrong intent.
 */
package com.selderia.playlist;

import static com.selderia.playlist.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selderia.playlist.fragments.FollowYouFragment;
import com.selderia.playlist.fragments.MainFragment;
import com.selderia.playlist.fragments.UserDetailsFragment;
import com.selderia.playlist.services.SongPostingService;
import com.selderia.playlist.utils.SettingsManager;
import com.selderia.playlist.utils.Statics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J39 push registration, J40 a push of each type posts its notification, J41 a notification opens the sender's
 * profile with the app on top, in the background and not running.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * Sender id used in every message; a second sender's message is made by replacing this id in
	 * the JSON text.
	 */
	private static final String BEN = "100002";

	@Test
	public void returningStartRegistersForPush() throws Exception {
		// Set before the first start so that the sign-in account matches fbid and curFbId in the
		// server query at the end of the test.
		System.setProperty("facebook.account", "100004");
		// The first run is torn down completely, so the next build of MainActivity is a returning
		// start rather than a first one.
		AppDriver.startAndSkipWizard().pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		SharedPreferences prefs = Statics.getMusicMapPrefs(again);
		// Registration finishes asynchronously, so the stored id is polled until it is non-empty
		// instead of being read once.
		TestServer.waitFor("the registration id", () -> prefs.getString("GCM_Reg_ID", "").length() > 0);
		// The default 0 makes a missing app_version fail, unless the package's versionCode is
		// itself 0.
		assertEquals(again.getPackageManager().getPackageInfo(again.getPackageName(), 0).versionCode,
				prefs.getInt("app_version", 0));
		// Quoting both ends of the id means a server record holding only part of the id does not
		// match.
		String registered = "\"gcm_regid\":\"" + prefs.getString("GCM_Reg_ID", "") + "\"";
		TestServer.waitFor("the server's record", () -> AppDriver.serverAnswer(
				"/203.0.113.10/api/users.php?function=getUserDetails&fbid=100004&curFbId=100004").contains(registered));
	}

	@Test
	public void pushOfEachTypePostsItsNotification() throws Exception {
		TestServer.start();
		// the push starts the process: no activity has set up the image loader
		if (ImageLoader.getInstance().isInited()) {
			// Destroying the loader leaves it uninitialised, the state a process started by a push
			// is in, so the service must handle that itself.
			ImageLoader.getInstance().destroy();
		}
		// the notification is up before the service ends and lets the phone sleep
		deliver(message("songs_added", "Ben Okafor added 3 songs", true));
		// deliver does not wait, so the notification must already be posted when handleIntent
		// returns; index 0 works because nothing was posted before in this test.
		assertEquals("Ben Okafor added 3 songs", text(notifications().get(0)));
		// Playlist messages are not held to the 30-second rule, so this one and the next follow
		// each other with no time passing.
		assertEquals("Ben Okafor added the playlist Coast", text(push(message("playlist_added",
				"Ben Okafor added the playlist Coast", false))));
		assertEquals("Ben Okafor added tracks to Coast", text(push(message("tracks_added_in_playlist",
				"Ben Okafor added tracks to Coast", false))));
		// follow and mChanges are held to the 30-second rule, so the stored time is moved back
		// before each of them.
		thirtySecondsPass();
		assertEquals("Ben Okafor is now following you", text(push(message("follow", "Ben Okafor is now following you", true))));
		thirtySecondsPass();
		assertEquals("Ben Okafor changed his music", text(push(message("mChanges", "Ben Okafor changed his music", true))));
		// the changes ask for a song sync
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// getNextStartedService removes each intent it returns; deliver already took
		// GCMIntentService's own start, so the next one is the sync request.
		assertEquals(SongPostingService.class.getName(), sync.getComponent().getClassName());
	}

	@Test
	public void notificationsFollowTheSettingAndTheThirtySecondRule() throws Exception {
		TestServer.start();
		// The setting is restored in finally, so a failed assertion cannot leave later pushes in
		// this application silent.
		SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
		settings.setShowNotification(false);
		try {
			deliver(message("follow", "Ben Okafor is now following you", true));
			deliver(message("playlist_added", "Ben Okafor added the playlist Coast", false));
			// With the setting off, neither a message held to the 30-second rule nor a playlist
			// message posts anything.
			assertEquals(0, notifications().size());
		} finally {
			settings.setShowNotification(true);
		}
		// This first non-playlist notification opens the 30-second window that the next follow
		// falls into.
		push(message("songs_added", "Ben Okafor added 3 songs", true));
		// a second one within 30 s is left out, one that opens a playlist is not
		deliver(message("follow", "Ben Okafor is now following you", true));
		push(message("playlist_added", "Ben Okafor added the playlist Coast", false));
		List<String> texts = new ArrayList<String>();
		for (Notification shown : notifications()) {
			texts.add(text(shown));
		}
		// Two, not three: the follow sent inside the window added nothing.
		assertEquals(2, texts.size());
		assertTrue(texts.contains("Ben Okafor added 3 songs"));
		assertTrue(texts.contains("Ben Okafor added the playlist Coast"));
	}

	@Test
	public void notificationOpensTheSendersProfileWhereverTheAppIs() throws Exception {
		// Signing in as BEN first makes him a user on the server, so the second account can find
		// him.
		AppDriver.startSignedIn(BEN, new String[] {"Copper Skies", "Ines Varga", "Coast"}).pause().stop().destroy();
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the prefs drops the stored sign-in, so startAs signs in afresh as another
		// account.
		Statics.getMusicMapPrefs(app).edit().clear().commit();
		ActivityController<MainActivity> main = AppDriver.startAs("100001", new String[] {"Harbour Lights", "Maren Holt", "Tides"});
		TestServer.waitFor("Ben among the users", () -> Statics.getUserFromHashUsers(BEN) != null);

		// on top: Ben's follow reloads the Followers tab, and its notification opens his profile
		tasks(app.getPackageName());
		String followed = message("follow", "Ben Okafor is now following you", true);
		// Drops the message's closing brace and appends a no_follow field before closing it again.
		Notification follow = push(followed.substring(0, followed.length() - 1) + ",\"no_follow\":1}");
		// One follower shows that the follow push reloaded the Followers tab of the running
		// activity.
		TestServer.waitFor("Ben among the followers", () -> followers(main.get()) == 1);
		// Sending the PendingIntent does what tapping the notification would do.
		follow.contentIntent.send();
		TestServer.waitFor("Ben's profile", () -> "Ben Okafor".equals(profileShown(main.get())));

		// in the background: the notification starts MainActivity, which opens his profile (a later one from Carla too)
		main.pause().stop();
		// The launcher task is listed first, so the app counts as running but in the background.
		tasks("com.android.launcher", app.getPackageName());
		thirtySecondsPass();
		// The intent saved in the PendingIntent is read out, and later the activity is built from
		// it directly.
		Intent open = shadowOf(push(message("songs_added", "Ben Okafor added 3 songs", true)).contentIntent).getSavedIntent();
		thirtySecondsPass();
		// The second sender's push arrives before the activity starts, and the profile shown must
		// still be BEN's.
		push(message("songs_added", "Carla Mendes added 2 songs", true).replace(BEN, "100003"));
		ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class, open).setup();
		TestServer.waitFor("Ben's profile", () -> "Ben Okafor".equals(profileShown(back.get())));

		// not running: MainActivity starts with his id and opens his profile once, on the Playlists tab (Carla's later too)
		back.pause().stop().destroy();
		main.destroy();
		// An empty task list means the app is not running at all.
		tasks();
		open = shadowOf(push(message("tracks_added_in_playlist", "Ben Okafor added tracks to Coast", false)).contentIntent)
				.getSavedIntent();
		push(message("tracks_added_in_playlist", "Carla Mendes added tracks to Dunes", false).replace(BEN, "100003"));
		// The notification's intent carries the sender's id in EXTRA_FOLLOW_FBID.
		assertEquals(BEN, open.getStringExtra(MainActivity.EXTRA_FOLLOW_FBID));
		MainActivity started = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		// Page 1 of the profile's pager is the Playlists tab.
		TestServer.waitFor("Ben's playlists", () -> "Ben Okafor".equals(profileShown(started))
				&& ((ViewPager) fragment(started).getView().findViewById(R.id.pager)).getCurrentItem() == 1);
		// A single back-stack entry shows the profile was opened once, not again for the second
		// sender.
		assertEquals(1, started.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** A push from Ben: user is his record (opens his profile) or his id alone (opens his playlists). */
	private static String message(String type, String text, boolean userRecord) {
		// time is in seconds. For example, message("follow", "x", false) gives
		// {"type":"follow","message":"x","time":"<seconds>","fbid":"100002","user":2}; the result
		// always ends in "}", which the no_follow splice relies on.
		return "{\"type\":\"" + type + "\",\"message\":\"" + text + "\",\"time\":\"" + System.currentTimeMillis() / 1000
				+ "\",\"fbid\":\"" + BEN + "\",\"user\":" + (userRecord ? "{\"id\":2,\"fbid\":\"" + BEN + "\"}" : "2") + "}";
	}

	/** GCM hands the message to the app's receiver, which passes it on to GCMIntentService. */
	private static void deliver(String message) {
		Application app = RuntimeEnvironment.getApplication();
		// The empty loop drains the queue, so the intent read after the broadcast is the one it
		// started.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// An ordered broadcast with the package as category, which is how GCM delivers; the null
		// argument means no receiver permission is required.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", message), null);
		// Idling the main looper runs the receiver, which starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// The service is created and its intent handled synchronously on this thread.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	/** Delivers the message and returns the notification it posts (once the sender's picture has loaded). */
	private static Notification push(String message) {
		// A copy taken before delivery; what the shadow holds afterwards, minus this copy, is the
		// new notification.
		List<Notification> before = notifications();
		deliver(message);
		// The notification appears only once the sender's picture has loaded, so it is polled for.
		TestServer.waitFor("the notification", () -> notifications().size() > before.size());
		List<Notification> after = notifications();
		after.removeAll(before);
		return after.get(0);
	}

	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A new list, so that removeAll in push never changes the shadow's own list.
		return new ArrayList<Notification>(shadowOf(manager).getAllNotifications());
	}

	private static String text(Notification notification) {
		// String.valueOf turns a missing text into "null", which fails an equality check instead
		// of throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Non-playlist notifications are shown at most once in 30 s: the test lets that time pass. */
	private static void thirtySecondsPass() {
		SharedPreferences shown = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
		// Moves the stored time back 31 seconds. For example, a stamp of 1000 becomes 969, so a
		// message timed at 1000 counts as 31 s later; an absent stamp becomes -31.
		shown.edit().putLong("previousTime", shown.getLong("previousTime", 0) - 31).commit();
	}

	/** The device's running tasks, the top one first; each is a task of the given package. */
	private static void tasks(String... packages) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String name : packages) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// Top and base activity are set to one component, named after the package.
			task.topActivity = task.baseActivity = new ComponentName(name, name + ".Main");
			tasks.add(task);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private static int followers(MainActivity main) {
		Fragment home = page(main);
		for (Fragment page : ((MainFragment) home).getChildFragmentManager().getFragments()) {
			if (page instanceof FollowYouFragment) {
				// The row count of the Followers list; -1 below means the tab is not created yet,
				// so waitFor keeps polling.
				return ((ListView) page.getView().findViewById(R.id.list_you_follow)).getAdapter().getCount();
			}
		}
		return -1;
	}

	private static Fragment fragment(MainActivity main) {
		// Lets 500 ms of main-looper time pass, so pending fragment changes and posted work run
		// before the page is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return page(main);
	}

	/** The name on the profile that MainActivity shows, or null. */
	private static String profileShown(MainActivity main) {
		Fragment shown = fragment(main);
		// Null for any other fragment, or before its view exists, so waiters keep polling.
		if (!(shown instanceof UserDetailsFragment) || shown.getView() == null) {
			return null;
		}
		return ((TextView) shown.getView().findViewById(R.id.tvUserName)).getText().toString();
	}
}
