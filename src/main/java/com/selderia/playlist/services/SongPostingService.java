/*
 * Runs a song-posting task each time an intent arrives, unless storage reading is denied or an
 * earlier run is flagged as in progress. isServiceSyncing is set in the task's onPreExecute and
 * cleared in onPostExecute or onCancelled. After a finished run, the service stops itself. quit
 * then kills the process if the top task's activity belongs to another package.
 */
package com.selderia.playlist.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.selderia.playlist.providers.PostSongToServerTask;

import java.util.List;

public class SongPostingService extends IntentService {
    private final String TAG = "SongPostingService";
    private boolean isServiceSyncing = false;
    private PostSongToServerTask postSongsTask;

    public SongPostingService() {
        // The system creates the service through this no-argument constructor, which gives
        // IntentService an empty worker-thread name.
        super("");
    }

    public SongPostingService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "SongPostingService::onCreate");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Intents that arrive while the flag is set, or without storage permission, are dropped
        // rather than queued for later.
        if (isServiceSyncing || !hasStoragePermission())
            return;
        if (postSongsTask != null) {
            // Cancelling with true allows an in-flight doInBackground to be interrupted. Its
            // onCancelled then clears the flag.
            postSongsTask.cancel(true);
        }
        postSongsTask = new PostSongToServerTask(SongPostingService.this,
                true, false) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d(TAG, "postSongsTask::onPreExecute");
                // onPreExecute runs on the thread that calls execute, so the flag is set before
                // onHandleIntent returns.
                isServiceSyncing = true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                Log.d(TAG, "postSongsTask::onPostExecute");
                isServiceSyncing = false;
                // The result has already been delivered at this point. quit may end the whole
                // process, so it must stay the last step.
                SongPostingService.this.stopSelf();
                SongPostingService.this.quit();

            }

            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                Log.e(TAG, "postSongsTask::onCancelled");
                isServiceSyncing = false;
            }
        };
        postSongsTask.execute();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasStoragePermission() {
        // Before Android 6.0, permissions are granted at install time, so older versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            return permissionCheckStorage == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * getRunningTasks(1) gives the top task. When its top activity is from another package, the
     * process is killed and System.exit follows. Any exception, including an empty task list,
     * leaves the process running.
     */
    private void quit() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            boolean isVisible = getPackageName().equalsIgnoreCase(taskList.get(0).topActivity.getPackageName());
            if (!isVisible) {
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
                System.exit(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
