/*
 * Starts UpdateLocationService on every broadcast this receiver gets, whatever its action; the
 * intent's contents are never read.
 */
package com.selderia.playlist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selderia.playlist.services.UpdateLocationService;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent locationServiceIntent = new Intent(context, UpdateLocationService.class);
        context.startService(locationServiceIntent);
    }
}
