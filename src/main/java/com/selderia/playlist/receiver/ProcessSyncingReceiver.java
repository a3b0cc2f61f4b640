/*
 * Dispatches three sync broadcasts, start, update and stop, to hook methods with empty bodies. A
 * subclass or anonymous instance overrides these hooks to react to a sync starting, its progress
 * messages and its end.
 */
package com.selderia.playlist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProcessSyncingReceiver extends BroadcastReceiver {
    public static final String BROADCAST_START_SYNCING = "com.selderia.playlist.startSyncing";
    public static final String BROADCAST_STOP_SYNCING = "com.selderia.playlist.stopSyncing";
    public static final String BROADCAST_UPDATE_SYNCING = "com.selderia.playlist.updateSyncing";

    public ProcessSyncingReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared against each constant in turn; an action matching none of them is
        // ignored.
        if (intent.getAction().equals(BROADCAST_START_SYNCING)) {
            onStartProcess();
        } else if (intent.getAction().equals(BROADCAST_STOP_SYNCING)) {
            // HAS_DATA defaults to true, so a stop broadcast without the extra is reported as
            // having data.
            onStopProcess(intent.getBooleanExtra("HAS_DATA", true));
        } else if (intent.getAction().equals(BROADCAST_UPDATE_SYNCING)) {
            // The message is null when the broadcast has no message extra.
            onUpdateProcess(intent.getStringExtra("message"));
        }
    }

    public void onStartProcess() {

    }

    public void onUpdateProcess(String msg) {

    }

    public void onStopProcess(boolean hasData) {

    }
}
