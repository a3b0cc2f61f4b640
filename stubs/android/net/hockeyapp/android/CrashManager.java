package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for HockeySDK's CrashManager (a crash-report service): called members only. It keeps and
 * sends no crash reports, so the listener is never called.
 */
public class CrashManager {

	private static final String TAG = "CrashManager";

	public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
		Log.i(TAG, "register: no crash reports are kept or sent");
	}
}
