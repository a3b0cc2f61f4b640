package com.selderia.playlist;

import android.content.Context;
import android.content.Intent;

/**
 * GCM constants and a helper that broadcasts a message to any receiver registered for
 * DISPLAY_MESSAGE_ACTION.
 */
public final class CommonUtilities {
	// Google project id
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

	static final String DISPLAY_MESSAGE_ACTION ="com.androidhive.pushnotifications.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";

	static final String TAG = "AndroidHive GCM";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
