/*
 * Shows users near the device and reports the device's position to the server. Each resume starts
 * GetAroundMeTask to refill the list and registers for GPS updates. On Android M and above this
 * happens only after a runtime location permission check. Each pause removes the updates again.
 * Every GPS fix goes to onLocationChanged, which compares it with the previous fix. When the
 * device has moved far enough, it saves the coordinates to preferences and runs
 * UpdateLocationTask, which sets location_committed to true when it succeeds. Tapping a user opens
 * UserDetailsFragment, and tapping the GPS notice starts UpdateLocationService for the gps
 * provider.
 */
package com.selderia.playlist.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.UserAdapter;
import com.selderia.playlist.providers.GetAroundMeTask;
import com.selderia.playlist.providers.UpdateLocationTask;
import com.selderia.playlist.services.UpdateLocationService;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.Utils;

import java.util.ArrayList;

public class AroundUserFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	/**
	 * These are the minimum time in milliseconds (30 seconds) and the minimum distance in metres
	 * (5000) between GPS updates, as passed to requestLocationUpdates.
	 */
	public static final int UPDATE_DURATION = 30000;
	public static final float UPDATE_DISTANCE = 5000;
	private Activity mContext;

	private ListView list;
	private UserAdapter uAdapter;
	private GetAroundMeTask task;
	private View loadingLayout, resultLayout;
	private ArrayList<User> aroundMeUsers;
	private LocationManager mLocationManager;
	/**
	 * Holds latitude first and longitude second. It starts from UpdateLocationService's stored
	 * position, so the first fix can be compared with it.
	 */
	private Pair<Double, Double> lastLocation;

	private SharedPreferences mPrefs;
	private UpdateLocationTask mTask;
	private final int RC_LOCATION_PERMISSION = 12;
	/**
	 * Is true while a permission dialog or request is pending, so that repeated resumes don't
	 * start a second request. It is cleared by the result callback or by cancelling the rationale
	 * dialog.
	 */
	private boolean isRequestingPermission;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreate reads mPrefs and the last location through this activity, so it must be set
		// here first.
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = Statics.getMusicMapPrefs(mContext);
		lastLocation = UpdateLocationService.getLastLocation(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.activity_you_follow, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view fields are filled here. onResume and initLocationManager use them later,
		// including mTvGPSNotify, so they need this step to have run.
		if (mContext != null) {
			loadingLayout = getView().findViewById(R.id.loadingLayout);
			resultLayout = getView().findViewById(R.id.resultLayout);
			list = (ListView) getView().findViewById(R.id.list_you_follow);
			// The list starts empty so the ListView has an adapter before the first fetch
			// finishes.
			aroundMeUsers = new ArrayList<>();
			uAdapter = new UserAdapter(mContext, aroundMeUsers,
					"AddPlaylistFragment");
			list.setAdapter(uAdapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// The detail screen gets the user that Statics.getUserFromHashUsers returns
					// for the tapped row's fbid.
					User user = Statics
							.getUserFromHashUsers((aroundMeUsers.get(pos))
									.getFbid());
					UserDetailsFragment fragment = new UserDetailsFragment();
					fragment.setUser(user);

					FragmentTransaction fragmentTransaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.frame_content, fragment);
					// Adding to the back stack lets the back button return to this list.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

				}
			});

			mTvGPSNotify = (TextView) getView().findViewById(R.id.tv_gps_notify);
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "open_sans_regular.ttf");
			mTvGPSNotify.setTypeface(tf);
			mTvGPSNotify.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,UpdateLocationService.class);
					// The PROVIDER extra tells the service to use the gps provider.
					intent.putExtra("PROVIDER", "gps");
					mContext.startService(intent);
				}
			});
			
			
			if (getView().findViewById(R.id.textView1) != null) {
				((TextView) getView().findViewById(R.id.textView1))
						.setText(R.string.arround_nodata_msg);
			}
		}
	}

	private TextView mTvGPSNotify;
	
	@Override
	public void onResume() {
		((MainActivity) mContext).hideShareAction();
		// Runs on every resume, so the GPS notice and the location updates are set again each time
		// the fragment comes back into view.
		initLocationManager();
		// Cancelling the previous fetch stops an older result from replacing the list after a
		// newer fetch has started.
		if (task != null) {
			task.cancel(true);
		}
		task = new GetAroundMeTask(mContext, GetAroundMeTask.ALL_USER, false) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingLayout.setVisibility(View.VISIBLE);
				resultLayout.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(ArrayList<User> users) {
				super.onSuccess(users);
				loadingLayout.setVisibility(View.GONE);

				aroundMeUsers = users;
				// A new adapter is built around the returned list, because the old adapter still
				// holds the previous list.
				if (mContext != null) {
					uAdapter = new UserAdapter(mContext, aroundMeUsers,
							"AddPlaylistFragment");
					list.setAdapter(uAdapter);
					list.setVisibility(View.VISIBLE);
				}

				// An empty result hides the list and shows resultLayout, which holds the no-data
				// message set in onActivityCreated.
				if (uAdapter != null && uAdapter.getCount() != 0) {
					resultLayout.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				} else {
					resultLayout.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
				}
			}
		};

		task.execute();
		super.onResume();
	}

	private void initLocationManager() {
		// Below Android M the permission is granted at install time, so this starts as true; from
		// M onward the runtime check decides.
		boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = hasPermission("android.permission.ACCESS_FINE_LOCATION", getString(R.string.app_name) + " require permission to detect device location", RC_LOCATION_PERMISSION);
		}
		if (hasPermission) {
			if (mLocationManager == null) {
				mLocationManager = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
			}
			if (mLocationManager != null) {
				if (mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					mTvGPSNotify.setVisibility(View.GONE);
				}else{
					mTvGPSNotify.setVisibility(View.VISIBLE);
				}
				// Updates are registered on every resume and removed in onPause, so they are
				// active only while the fragment is resumed.
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, UPDATE_DURATION, UPDATE_DISTANCE,
						this);
			}
		}else{
			// Without permission the GPS notice is hidden.
			mTvGPSNotify.setVisibility(View.GONE);
		}
	}

    @TargetApi(23)
    private boolean hasPermission(final String permission, String reasonForPermission, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int hasPermission = getActivity().checkSelfPermission(permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                if (isRequestingPermission == true) {
                    return false;
                } else {
                    isRequestingPermission = true;
                    if (getActivity().shouldShowRequestPermissionRationale(permission)) {
                        new AlertDialog.Builder(mContext)
                                .setMessage(reasonForPermission)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().requestPermissions(new String[]{permission}, requestCode);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // No request was made, so a later resume may ask again.
                                        isRequestingPermission = false;
                                    }
                                })
                                .create().show();
                    } else {
                        getActivity().requestPermissions(new String[]{permission}, requestCode);
                    }
                    return false;
                }
            } else {
                return true;
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending flag is cleared first so a later resume can ask again. When the permission
        // is granted, initLocationManager is called at once to start updates without waiting for
        // the next resume.
        isRequestingPermission = false;
        if (requestCode == RC_LOCATION_PERMISSION) {
            // An interrupted request delivers an empty result array
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocationManager();
            } else {
                Toast.makeText(mContext, "ACCESS_FINE_LOCATION Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
	@Override
	public void onDestroy() {
		// Removes the location listener and cancels the list fetch, so neither calls back into a
		// destroyed fragment.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The root view is removed from its parent before the framework tears it down.
		if (getView() != null) {
			((ViewGroup) getView().getParent()).removeView(getView());
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Any exception from removeUpdates is printed and swallowed, so super.onPause still runs.
		try {
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onLocationChanged(Location location) {
		// With no earlier position, distance stays at 500, and 500 × 1000 passes the threshold, so
		// the first fix always sends an update. Otherwise Utils.distance is multiplied by 1000 and
		// compared with 500: a result of 0.3 gives 300 and is skipped, and 0.6 gives 600 and sends
		// an update.
		double distance = 500d;
		if (lastLocation != null) {
			distance = Utils.distance(lastLocation.first,
					lastLocation.second, location.getLatitude(),
					location.getLongitude());
		}
		// lastLocation is replaced on every fix, even when nothing is sent, so the threshold is
		// measured from the previous fix and not from the last position sent.
		lastLocation = new Pair<Double, Double>(location.getLatitude(),
				location.getLongitude());

		if (distance * 1000 >= 500) {
			// Cancels any update still in flight so that only the newest position is sent.
			if (mTask != null) {
				mTask.cancel(true);
				mTask = null;
			}

			// write last Longitude, Latitude and update status to prefs
			SharedPreferences.Editor edt = mPrefs.edit();
			// Marks the saved coordinates as not yet confirmed before the task starts. Only a
			// successful onUpdateComplete sets the flag back to true. The coordinates are stored
			// as strings.
			edt.putBoolean("location_committed", false);
			edt.putString("LAST_LONGITUDE", location.getLongitude() + "");
			edt.putString("LAST_LATITUDE", location.getLatitude() + "");
			edt.commit();

			mTask = new UpdateLocationTask(mContext, location.getLatitude(),
					location.getLongitude(),
					new UpdateLocationTask.UpdateLocationListener() {
						@Override
						public void onUpdateComplete(boolean isSuccess) {
							if (isSuccess) {
								mPrefs.edit()
										.putBoolean("location_committed", true)
										.commit();
							}
						}
					});
			mTask.execute();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are registered again only if initLocationManager has already created the
		// manager.
		if (mLocationManager != null) {
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, UPDATE_DURATION, UPDATE_DISTANCE,
					this);
		}
	}

	@Override
	public void onDisconnected() {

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
}
