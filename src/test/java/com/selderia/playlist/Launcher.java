/*
 * Runs the real app in Robolectric by following its chain of started activities for a fixed number
 * of rounds, then draws the top window into a bitmap. Each round consumes at most one
 * started-activity intent from the current top activity and builds that activity, which then
 * becomes the one watched.
 */
package com.selderia.playlist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, against a running replacement server (the setting playlist.server,
 * default http://127.0.0.1:8080): grants the permissions the app asks for, creates MainActivity as Android would, starts each activity the app asks for,
 * presses the sign-in button when the sign-in screen shows, lets the app run, and saves what the screen shows in
 * target/screen.png. Run it with the README's command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		// A value given on the command line is kept; only a missing one gets the default.
		if (System.getProperty("playlist.server") == null) {
			System.setProperty("playlist.server", "http://127.0.0.1:8080");
		}
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, so permission checks pass without
		// prompts.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		Activity top = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fixed 100 rounds of at least 100 ms each, so the capture happens after about ten
		// seconds or more.
		for (int step = 0; step < 100; step++) {
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(type, next).setup().get();
				// The sign-in button is reached as the first child of the first child of the
				// content view.
				if (top instanceof LoginAcitivity) {
					((ViewGroup) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
				}
			}
			TestServer.waitFor("the app", () -> true);
			Thread.sleep(100);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog has its own window, so it is drawn instead of the activity's window.
		View screen = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView().getRootView();
		// The root view must have been laid out: createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath() + " (" + top.getClass().getSimpleName()
				+ (dialog != null && dialog.isShowing() ? ", " + dialog.getClass().getSimpleName() : "") + ")");
	}
}
