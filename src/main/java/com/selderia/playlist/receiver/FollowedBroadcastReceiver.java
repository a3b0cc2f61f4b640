/*
 * Forwards a follow-count broadcast to the Messenger given through setMessenger. The count and id
 * go in a bundle on a message with what 1. Broadcasts that arrive before a Messenger is set are
 * dropped.
 */
package com.selderia.playlist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class FollowedBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.selderia.playlist.FollowedBroadcastReceiver";

    private Messenger messenger = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("test", "inside followed broadcast");
        if (messenger != null) {
            // -1 is the default for a missing extra, so a broadcast without no_follow, or with a
            // negative one, sends nothing, while zero is still forwarded.
            int noFollow = intent.getIntExtra("no_follow", -1);
            String fbid = intent.getStringExtra("fb_id");

            if (noFollow >= 0) {
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putInt("no_follow", noFollow);
                bundle.putString("fb_id", fbid);
                msg.setData(bundle);
                try {
                    // A RemoteException on send is only printed; the broadcast is not retried.
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void setMessenger(Messenger m) {
        messenger = m;
    }
}
