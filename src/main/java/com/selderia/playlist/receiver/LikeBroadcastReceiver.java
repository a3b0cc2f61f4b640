/*
 * Turns a like broadcast into a message sent to the Messenger set through setMessenger. A second
 * action is also matched, but its hook, onLogoutGCM, has an empty body here.
 */
package com.selderia.playlist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class LikeBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.selderia.playlist.LikeBroadcastReceiver";

    private Messenger messenger = null;

    public void setMessenger(Messenger m) {
        messenger = m;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any action other than the two compared are ignored.
        if (intent.getAction().equals(ACTION)) {
            onLike();
        } else if (intent.getAction().equals("com.selderia.playlist.LogoutBroadcastReceiver")) {
            onLogoutGCM();
        }
    }

    public void onLogoutGCM() {

    }

    public void onLike() {
        if (messenger != null) {
            // The message has what 0 and no data, so the handler learns only that a like happened,
            // not what was liked.
            Message msg = new Message();
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


}
