/*
 * Handles a playlist broadcast carrying a non-empty FOLLOW_FBID, in the same way as the
 * notification receiver but with what 3. When isRunning finds no task of this app, the id is
 * stored in MainActivity.OPEN_PLAYLIST_FBID and MainActivity is launched in a new task with the id
 * as an extra. Otherwise the id goes to the Messenger set by setMessenger. Missing or empty ids,
 * and a running app without a Messenger, produce nothing.
 */
package com.selderia.playlist.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.selderia.playlist.MainActivity;

import java.util.List;

public class PlaylistBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "PlaylistBroadcastReceiver";
    private Messenger messenger = null;

    public void setMessenger(Messenger m) {
        messenger = m;
    }

    public void onReceive(Context context, Intent intent) {
        String strFbId = intent.getStringExtra("FOLLOW_FBID");
        Log.i("TagNotification", TAG + " :: onReceive :: fbId:" + strFbId);
        if (strFbId != null && strFbId.length() > 0) {
            if (!isRunning(context)) {
                // The static field is set before the launch, so the id can be read there as well
                // as from the intent extra.
                MainActivity.OPEN_PLAYLIST_FBID = strFbId;
                Intent it = new Intent(context, MainActivity.class);
                it.putExtra("FOLLOW_FBID", strFbId);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            } else if (messenger != null) {
                Message msg = new Message();
                // Both receivers use the FOLLOW_FBID key, so what 3 is the only thing that lets
                // the handler tell a playlist request from a notification follow (what 2).
                msg.what = 3;
                Bundle bundle = new Bundle();
                bundle.putString("FOLLOW_FBID", strFbId);
                msg.setData(bundle);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true as soon as any running task's base activity has this package name, compared
     * case-insensitively. Any exception, for example from the service lookup, leaves the result
     * false. This method is public here, unlike the private one in the notification receiver.
     */
    public boolean isRunning(Context context) {
        boolean result = false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                    result = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
