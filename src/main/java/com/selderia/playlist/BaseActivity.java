/*
 * Base activity that checks for updates in onCreate and registers the crash reporter again on
 * every resume. Once crash reports have been sent, it shows a thank-you toast. Each report's
 * description is a dump of the device log, read through logcat, and it is collected only when the
 * log-reading permission check passes.
 */
package com.selderia.playlist;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class BaseActivity extends FragmentActivity {
	public static String APP_ID = "YOUR_HOCKEYAPP_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkForUpdates();
	}

	@Override
	protected void onResume() {
		checkForCrashes();
		super.onResume();
	}

	private void checkForCrashes() {
		CrashManager.register(this, APP_ID, new CrashManagerListener() {
			public void onCrashesSent() {
				// runOnUiThread posts the toast to the main thread, whichever thread the callback
				// runs on.
				runOnUiThread(new Runnable () {
					public void run() {
						Toast.makeText(BaseActivity.this, "Crash data was sent. Thanks!", Toast.LENGTH_SHORT).show();
					}
				});
			}
			public String getDescription(){
				String description = "";
				
				try {
					if(hasReadLogsPermission()) {
						// The -d option makes logcat dump its current buffer and exit, so the read
						// loop below ends. The filter keeps TAG at debug level and silences every
						// other tag.
						Process process = Runtime.getRuntime().exec("logcat -d TAG:D *:S");
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

	                    StringBuilder log=new StringBuilder();
	                    String line;
	                    try {
	                        while ((line = bufferedReader.readLine()) != null) {
	                            log.append(line);
	                            log.append(System.getProperty("line.separator"));
	                        }
	                    } finally {
	                        // Runs in finally so the stream is closed and the process destroyed
	                        // even when a read throws.
	                        bufferedReader.close();
	                        process.destroy();
	                    }
	                    
	                    description = log.toString();
					}
				} catch (IOException e) {

				}
			    // Stays the empty string when the permission is missing or the log read fails with
			    // an IOException.
			    return description;
			}
		});
	}

	private void checkForUpdates() {
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasReadLogsPermission() {
		boolean result = true;
		// Below API 23 there is no runtime check, so result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			int permissionCheck = checkSelfPermission( Manifest.permission.READ_LOGS);
			result = permissionCheck == PackageManager.PERMISSION_GRANTED;
		}
	    return result;
	}
}
