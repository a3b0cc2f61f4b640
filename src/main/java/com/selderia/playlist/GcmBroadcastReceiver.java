/*
 * Passes each incoming push message on to GCMIntentService as a wakeful service start, so the
 * device stays awake while the message is handled.
 */
package com.selderia.playlist;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives the GCM messages and hands each one to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private final static String TAG = "GcmBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		// setComponent points this same intent at the service, so its extras arrive unchanged;
		// startWakefulService takes the wake lock before the service starts.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
