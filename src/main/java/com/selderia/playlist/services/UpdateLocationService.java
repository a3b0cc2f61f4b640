/*
 * Keeps a GPS position reported through UpdateLocationTask. Two timers trigger single GPS
 * requests; a 10 s countdown falls back to the last known GPS fix if no update comes.
 * checkLocation commits a fix only when nothing is stored yet or it lies at least 500 m from the
 * stored position, and only while the network is connected. The stored position is written after
 * the task completes. A connectivity receiver resends the stored position when the network
 * returns. onDestroy releases the timers, the receiver and the location updates.
 */
package com.selderia.playlist.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.selderia.playlist.providers.UpdateLocationTask;
import com.selderia.playlist.utils.SettingsManager;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateLocationService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {
	/**
	 * In metres, this is both the commit threshold in checkLocation and the minimum distance
	 * passed to requestLocationUpdates.
	 */
	public static final float MIN_DISTANCE = 500; // m
	/**
	 * In milliseconds, this is both the minimum GPS update interval and the length of the fallback
	 * countdown.
	 */
	public static final long UPDATE_DURATION = 10000;
	/**
	 * In milliseconds: this one is one hour, and SYNCING_FREQUENCY is thirty minutes.
	 */
	public static final int UPDATE_SEQUENT = 3600000;
	public static final int SYNCING_FREQUENCY = 1800000;

	private final String TAG = "UpdateLocationService";

	private final IBinder mBinder = new ServiceBinder();
	private Timer mTimer;
	private Handler mHandler;
	private LocationManager mLocationManager;
	private Timer mTimerCheckLocation;
	private Timer syncingTimer;
	private SharedPreferences prefs;
	private SharedPreferences.Editor edt;
	private CountDownTimer mCDT;
	/**
	 * Holds the latest commit task, which each commit replaces. The network receiver cancels it
	 * before a resend, and onDestroy cancels it too.
	 */
	UpdateLocationTask mUpdateLocationTask = null;
	private SharedPreferences mSharedPreferences;
	public static boolean isServiceSyncing = false;
	public static long lastSync = 0;

	public UpdateLocationService() {
	}

	public void startSyncing() {
		Log.d(TAG, "IN start syncing,,,");
		if (isServiceSyncing) {
			return;
		}
	}

	/**
	 * Returns (latitude, longitude) parsed from string preferences, or null unless both keys
	 * exist. The order matters, because checkLocation passes first and second to Utils.distance as
	 * latitude and longitude.
	 */
	public static Pair<Double, Double> getLastLocation(Context context) {
		SharedPreferences prefs = Statics.getMusicMapPrefs(context);
		Pair<Double, Double> location = null;
		if (prefs.contains("LAST_LONGITUDE")
				&& prefs.contains("LAST_LATITUDE")) {
			location = new Pair<Double, Double>(Double.parseDouble(prefs
					.getString("LAST_LATITUDE", "0")),
					Double.parseDouble(prefs
							.getString("LAST_LONGITUDE", "0")));
		}
		return location;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver registered here is unregistered in onDestroy, so the two calls stay paired.
		registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		this.mTimer = new Timer();
		this.mTimerCheckLocation = new Timer();
		this.syncingTimer = new Timer();
		// Without the permission at creation time, the manager stays null; startLocationUpdate
		// fetches it later once the permission is granted.
		if (hasLocationPermission()) {
			this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// The Handler is created on the main thread, so message 1 posted from mTimer's thread is
		// checked and acted on there.
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1
						&& SettingsManager
								.getInstance(getApplicationContext())
								.isAutoUpdateLocation()
						&& hasLocationPermission()
						&& mLocationManager != null
						&& mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					startLocationUpdate();
				}
				super.handleMessage(msg);
			}
		};

		prefs = Statics.getMusicMapPrefs(this);

		mSharedPreferences = Statics.getSettingsPrefs(this);

		edt = prefs.edit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Both intervals are 10 s, so the countdown fires a single onFinish that falls back to
		// checkLocation(null). Each onStartCommand replaces the countdown, and onLocationChanged
		// cancels it.
		this.mCDT = new CountDownTimer(UPDATE_DURATION, UPDATE_DURATION) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				checkLocation(null);
			}
		};
		// The GPS notice of Around me starts the service with this extra: the user asks for an update
		final boolean asked = intent != null && intent.hasExtra("PROVIDER");
		// Runs at once, then every auto_update_location_schedule ms (default 1800000, that is 30
		// min). Each onStartCommand adds another repeating task to this same timer.
		this.mTimerCheckLocation.schedule(new TimerTask() {
			@Override
			public void run() {
				// With automatic updates off, only the update that the user asked for runs, once
				if (!SettingsManager.getInstance(getApplicationContext()).isAutoUpdateLocation()) {
					if (!asked)
						return;
					// cancel() stops future runs of this TimerTask only; the current run still
					// goes on to request an update.
					cancel();
				}
				startLocationUpdate();
				mCDT.start();
			}
		}, 0, mSharedPreferences.getLong(
				"auto_update_location_schedule",
				1800000L));
		if (mTimer != null) {
			// A second repeating task posts message 1 at the SettingsManager interval. The handler
			// then re-checks the auto-update setting, the permission and the GPS provider.
			this.mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(1);
				}
			}, 0, SettingsManager.getInstance(getApplicationContext())
					.getAutoLocationSchedule());
		}
		// The system will not recreate the service after killing it; it runs again only when
		// something starts it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * A null l, from the countdown, means the last known GPS fix is used. Utils.distance is
	 * multiplied by 1000 and compared with 500 m. For example, 0.4 becomes 400 m and is skipped,
	 * while 0.6 becomes 600 m and commits if the network is connected. With no stored position,
	 * any fix commits.
	 */
	private void checkLocation(Location l) {
		Location location = l;
		if (location == null && mLocationManager != null) {
			location = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location != null) {
			// check distance
			Pair<Double, Double> lastLocation = getLastLocation(getApplicationContext());
			boolean isAllow = false;
			if (lastLocation == null) {
				isAllow = true;
			} else {
				double distance = Utils.distance(lastLocation.first,
						lastLocation.second, location.getLatitude(),
						location.getLongitude()) * 1000;
				isAllow = distance >= MIN_DISTANCE;
			}
			if (isAllow) {
				if (Statics.isNetworkConnected(getApplicationContext())) {
					commit(location.getLatitude(), location.getLongitude());
				}

			}
		}
	}

	/**
	 * Gets the manager here if permission was granted after onCreate. Updates come at most every
	 * 10 s and 500 m, on the main thread whichever thread asks (the check-location timer's has no
	 * looper that runs).
	 */
	private void startLocationUpdate() {
		if (mLocationManager == null && hasLocationPermission()) {
			try {
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mLocationManager != null
				&& mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Updates stay registered until onLocationChanged removes them after a non-null fix,
			// or until onDestroy does.
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, UPDATE_DURATION, MIN_DISTANCE,
					this, Looper.getMainLooper());
		}
	}

	@Override
	public void onDestroy() {
		// Every resource created in onCreate or requested later is released here, before
		// super.onDestroy.
		unregisterReceiver(networkReceiver);
		mTimer.cancel();
		mTimer.purge();
		mTimerCheckLocation.cancel();
		mTimerCheckLocation.purge();
		syncingTimer.cancel();
		syncingTimer.purge();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		if (mUpdateLocationTask != null) {
			mUpdateLocationTask.cancel(true);
		}
		super.onDestroy();
	}

	public class ServiceBinder extends Binder {
		/**
		 * getService is package-private, so only classes in this package can reach the instance
		 * through the binder.
		 */
		UpdateLocationService getService() {
			return UpdateLocationService.this;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Asks for GPS updates with a 5 ms minimum interval and a 5 m minimum distance, delivered
		// on the calling thread's looper.
		if (mLocationManager != null)
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 5, 5, this);

	}

	@Override
	public void onDisconnected() {

	}

	private void commit(final double latitude, final double longitude) {
		// The position is stored whether isSuccess is true or false, so even a failed upload
		// becomes the new reference point for the 500 m check.
		mUpdateLocationTask = new UpdateLocationTask(getApplicationContext(),
				latitude, longitude, new UpdateLocationTask.UpdateLocationListener() {
					@Override
					public void onUpdateComplete(boolean isSuccess) {
						edt = prefs.edit();
						edt.putString("LAST_LONGITUDE",
								String.valueOf(longitude));
						edt.putString("LAST_LATITUDE",
								String.valueOf(latitude));
						edt.commit();
					}
				});
		mUpdateLocationTask.execute();
	}

	/**
	 * When a connected network appears and auto-update is on, this resends the stored position
	 * unless location_committed is true in the music-map preferences. Any pending commit task is
	 * cancelled first, so only one runs at a time.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMgr != null) {
				NetworkInfo info = conMgr.getActiveNetworkInfo();
				if (info != null && info.isAvailable() && info.isConnected()) {
					// auto update location
					if (SettingsManager.getInstance(context)
							.isAutoUpdateLocation()) {
						Pair<Double, Double> loc = UpdateLocationService
								.getLastLocation(context);
						if (!prefs.getBoolean("location_committed", false) && loc != null) {
							if (mUpdateLocationTask != null) {
								mUpdateLocationTask.cancel(true);
								mUpdateLocationTask = null;
							}
							commit(loc.first, loc.second);
						}
						Log.d(TAG, "on network");
					}

				}
			}
		}
	};

	@Override
	public void onLocationChanged(Location location) {
		// Cancelling the countdown first keeps the fallback from committing a second, older fix.
		mCDT.cancel();
		checkLocation(location);
		if (location != null && mLocationManager != null) {
			// Updates are removed after the first non-null fix, so each timer round yields one
			// fix.
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasLocationPermission() {
		// Before Android 6.0, permissions are granted at install time, so older versions always
		// return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheckLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			return permissionCheckLocation == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}
}
