/*
 * Obtains a GCM registration id for an activity and reports it to the server. Google Play Services
 * is checked first. A stored id saved under the current app version is reused and sent to the
 * server on a new thread. Otherwise a fresh id is requested in the background, then stored with
 * the versionCode and sent. If that first request fails with an IOException, a separate thread
 * retries it.
 */
package com.selderia.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selderia.playlist.utils.ServerUtilities;
import com.selderia.playlist.utils.Statics;

import java.io.IOException;

public class GcmRegistration {

	private final String TAG = "GcmRegistration";

	private GoogleCloudMessaging gcm;
	/**
	 * Written by both the AsyncTask and the retry thread, and read by the server-sending code.
	 */
	private String regId;
	private Activity activity;
	private SharedPreferences sharedPreferences;
	private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public GcmRegistration(Activity activity) {
		super();
		this.activity = activity;
		this.sharedPreferences = Statics.getMusicMapPrefs(activity);
	}

	public void handleRegistration() {

		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(activity);
			regId = getStoredRegistrationId(activity);
			
			// An empty id means there is none stored, or the app version has changed since it was
			// saved.
			if (regId.length() < 1) {
				registerInBackground();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The user id comes from the preferences as an int. When it is unset this
						// sends "0".
						ServerUtilities.register(activity, ""+sharedPreferences.getInt("USER_ID", 0), regId);
					}
				}).start();
			}
		
		} else {
			Log.e(TAG, "No valid Google Play Services APK found.");
		}

	}

	/**
	 * Any result other than SUCCESS returns false. A recoverable error also shows the Play
	 * Services dialog, which uses request code 9000.
	 */
	private boolean checkPlayServices() {
		boolean result=true;
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported by GCM.");
				Toast.makeText(activity,activity.getString(R.string.your_device_is_not_supported_by_gcm), Toast.LENGTH_LONG).show();
			}
			result=false;
		}
		return result;
	}

	private void storeRegistrationId(Context context, String regid) {
		int appVersion = getAppVersion(context);
		
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("GCM_Reg_ID", regid);
		// The version is saved with the id so that getStoredRegistrationId can discard the id
		// after an app upgrade.
		editor.putInt("app_version", appVersion);
		editor.commit();
	}

	private String getStoredRegistrationId(Context context) {

		String registrationId = sharedPreferences.getString("GCM_Reg_ID", "");
		if (registrationId.length() < 1) {
			registrationId="";
			Log.i(TAG, "Registration not found.");
			return registrationId;
		}
		// A missing app_version reads as 4. An id stored without a version is therefore kept only
		// while versionCode is 4.
		int registeredVersion = sharedPreferences.getInt("app_version", 4);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			registrationId="";
			Log.i(TAG, "App version changed.");
			return registrationId;
		}

		return registrationId;
	}

	private synchronized void stopThread(Thread theThread)
	{
	}

	private void registerInBackground() {
		// With no network connection nothing is started and no id is requested.
		if(Statics.isNetworkConnected(activity))
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(activity);
					}
					// register blocks on the network, which is why it runs in doInBackground.
					regId = gcm.register(CommonUtilities.SENDER_ID);
					msg = "Device registered, registration ID=" + regId;

				} catch (IOException ex) {
					
					msg = "Error :" + ex.getMessage();

					// Retry registration up to five times, three seconds apart
					new Thread ()
					{
					    @Override
					    public void run()
					    {
					    	int registration_attempt = 0;
							while(true){
								// Each pass waits 3 seconds and tries again. An empty result loops
								// while the count is below 5, so there are at most 5 attempts,
								// about 15 seconds in all.
								registration_attempt+=1;
								try {
									try {
										Thread.sleep(3*1000);
										Log.i(TAG, "registering on GCM, attempt: "+registration_attempt);
										// If register throws here, regId keeps its earlier value.
										// Attempt 1 then sees "" and continues.
										regId = gcm.register(CommonUtilities.SENDER_ID);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									if((regId==null||regId.trim().length()<1)&&registration_attempt<5){
										continue;
									}
									
									// A non-empty id is stored and sent. After the fifth failed
									// attempt nothing is saved and the thread returns.
									if(regId!=null&&regId.length()>1){
										 //Store the Regisration details in shared Preferences
										storeRegistrationId(activity, regId);
										//Send Registered ID to server
										ServerUtilities.register(activity, ""+sharedPreferences.getInt("USER_ID", 0), regId);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
									
									if(regId!=null&&regId.length()>1){
										 //Store the Regisration details in shared Preferences
										storeRegistrationId(activity, regId);
										//Send Registered ID to server
										ServerUtilities.register(activity, ""+sharedPreferences.getInt("USER_ID", 0), regId);
										
									}
								}
								stopThread(this);
								return;
							}	
					    }
					}.start();
				}
				
				// After an IOException, regId still holds the empty stored value unless the retry
				// thread has already set it. In that case this block is skipped and storing is
				// left to the retry thread.
				if(regId!=null&&regId.length()>1){
					//Store the Regisration details in shared Preferences
					storeRegistrationId(activity, regId);
					//Send Registered ID to server
					ServerUtilities.register(activity, ""+sharedPreferences.getInt("USER_ID", 0), regId);
				}
				
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, "registerInBackground::onPostExecute :: msg: " + msg);
				
			}
		}.execute(null, null, null);
	}

	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// versionCode is the number compared in getStoredRegistrationId.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package is expected to succeed, so failure is raised as an
			// unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
