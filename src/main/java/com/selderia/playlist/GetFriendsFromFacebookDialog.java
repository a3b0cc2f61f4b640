/*
 * A three-page onboarding dialog that fills a list view per page: Facebook friends to invite,
 * users near the device to follow, then suggested users to follow. The Ok and Skip buttons call
 * onOk and onSkip, and both end in onNextPage, which moves currentPage from 0 to 1 to 2 and then
 * hands off to MainActivity and dismisses. Every page loads asynchronously and shows either the
 * list or the no-data image when its callback fires. Callbacks check currentPage so a late answer
 * does not overwrite a later page. The friend list lives in Statics.lstFriends, and followeds
 * carries the IDs followed on page two into page three.
 */
package com.selderia.playlist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.selderia.playlist.Objects.FacebookFriend;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.FriendAdapter;
import com.selderia.playlist.adapters.UserSplashAdapter;
import com.selderia.playlist.providers.FollowUserTask;
import com.selderia.playlist.providers.GetAroundMeTask;
import com.selderia.playlist.providers.GetUserByTypeTask;
import com.selderia.playlist.utils.FriendSort;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog sets itself non-cancelable, and onBackPressed is empty, so in this code it closes
 * only through onNextPage after the third page.
 */
public class GetFriendsFromFacebookDialog extends Dialog {

	private final String TAG = "GetFriendsFromFacebookDialog"; 
	
	private TextView pageId;
	private ListView list;
	private FriendAdapter fAdapter;
	private UserSplashAdapter adapter;
	private Button btnOkSplash, mBtnSkip;
	/**
	 * prefs is read for USER_ID and FB_ID, and edt writes LAST_LONGITUDE and LAST_LATITUDE on page
	 * two.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor edt;

	/**
	 * IDs of users followed from page two; page three marks them followed so they are filtered out
	 * of its suggestions.
	 */
	private ArrayList<Integer> followeds;

	private View layoutLoading;

	ImageView noData;
	FollowUserTask followUserTask;
	GetUserByTypeTask getUserByTypeTask;
	/**
	 * Page index 0, 1 or 2; it picks the action in onOk and onNextPage and guards the asynchronous
	 * callbacks in sort and onSuccess.
	 */
	private int currentPage = 0;
	private GetAroundMeTask task;
	private LocationManager mLocationManager;

	private TextView tv;
	
		
	
	// STATUS CALLBACK CODE
		private Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Both requests run on each session status change, and each checks isOpened
				// itself, so states before the session opens produce no request; both append to
				// the same Statics.lstFriends.
				getFriends(session);
				getFriendsUser(session);
			}
		};

	/**
	 * The context must be an Activity, since goToFirstPage casts it, and a MainActivity, since
	 * onNextPage casts it. setContentView must come before init, which looks up views, and init
	 * before goToFirstPage, which uses those views.
	 */
	public GetFriendsFromFacebookDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.context = context;
		setContentView(R.layout.activity_splash);
		init();
		goToFirstPage();
	}

	
	Context context;

	
	private void init() {
		// Clears the shared static friend list for this run; countUseApps stays -1 until the
		// /me/friends response sets it.
		Statics.lstFriends = new ArrayList<FacebookFriend>();
		Statics.countUseApps = -1;
		prefs = Statics.getMusicMapPrefs(context);
		edt = prefs.edit();
		
		noData = (ImageView) findViewById(R.id.no_data);

		list = (ListView) findViewById(R.id.list_splash);
		tv = (TextView) findViewById(R.id.tv_splash);
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "open_sans_regular.ttf");
		tv.setTypeface(tf);

		mBtnSkip = (Button) findViewById(R.id.btnSkip);
		mBtnSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSkip(v);
				
			}
		});
		layoutLoading = findViewById(R.id.layoutLoading);
		btnOkSplash = (Button) findViewById(R.id.btnOkSplash);
		btnOkSplash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOk(v);
			}
		});

		followeds = new ArrayList<Integer>();
		pageId = (TextView) findViewById(R.id.pageId);

	}

	/**
	 * Skip advances without any follow or invite.
	 */
	public void onSkip(View v) {
		stopCDT();
		onNextPage();
	}

	/**
	 * Page 0 sends invitations and pages 1 and 2 send follows; both actions then call onSkip, so
	 * Ok also advances.
	 */
	public void onOk(View v) {
		switch (currentPage) {
		case 0:
			inviteFacebook();
			break;
		case 1:
		case 2:
			onFollowUser();
			break;
		}
	}

	/**
	 * Does nothing while fAdapter is null, before the friend list has loaded. Checked friends who
	 * use the app and are already in Statics' user hash are followed directly with FollowUserTask.
	 * Every other checked friend's uid is joined into one comma-separated "to" value for a single
	 * request dialog. With no friend checked, the dialog shows a toast and stays on the page.
	 */
	private void inviteFacebook() {
		if (fAdapter != null) {
			String users = "";
			Vector<FacebookFriend> friends = fAdapter.getCheckeds();
			if (friends.size() != 0) {
				int i = 0;
				for (FacebookFriend f : friends) {
					if (f.isUseApp()) {
						if (Statics.containsKeyInHashUsers(f.getUid())) {
							Statics.getUserFromHashUsers(f.getUid()).setFollowed(true);
							followUserTask = new FollowUserTask(context, Statics.getCurrentUser().getID(), Statics
									.getUserFromHashUsers(f.getUid()).getID(), 1, false);
							followUserTask.execute();
						} else {
							// A comma goes only between ids, so uids 12 then 34 give "12,34".
							if (users.length() == 0) {
								users += f.getUid();
							} else {
								users += "," + f.getUid();
							}
						}
					} else {
						if (users.length() == 0) {
							users += f.getUid();
						} else {
							users += "," + f.getUid();
						}
					}
				}
				// The request dialog opens only when at least one uid needs an invitation rather
				// than a follow.
				if (users.length() > 0) {
					Bundle params = new Bundle();
					params.putString("message", "Hey. I'm using SeldeRia. Download the app for free to see what music I'm listening to right now.");
					params.putString("to", users);
					showDialogWithoutNotificationBarNew(params);
				}

				// The page advances right after the request dialog is shown, without waiting for
				// its result; the listener's toast comes later.
				if (users.length() > 0) {
					Statics.showToast(context, "Your request has been sent");
					onSkip(null);
				} else {
					if(i>0){
						Statics.showToast(context, "Your request has been sent");
						onSkip(null);
					} else {
						onSkip(null);
					}
				}

			} else {
				Statics.showToast(context, "No friend seleted!");
			}
		}
	}

	/**
	 * Builds a Facebook requests dialog on the active session. A cancel exception, or a result
	 * with no "request" id, shows "Request cancelled", and any other error shows "Network Error".
	 */
	private void showDialogWithoutNotificationBarNew(Bundle params) {
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params)).
				setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(context.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
							}
						} else {
							final String requestId = values.getString("request");
							if (requestId != null) {
								Toast.makeText(context.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context.getApplicationContext(), "Request cancelled", Toast
										.LENGTH_SHORT).show();
							}
						}
					}
				}).build();
		requestsDialog.show();
	}

	private void onFollowUser() {
		// USER_ID defaults to 0 when absent, and the userId > 0 check then skips every follow,
		// though the toast still shows if users were checked.
		int userId = prefs.getInt("USER_ID", 0);
		if (adapter != null && adapter.getCheckeds().size() > 0) {
			for (User u : adapter.getCheckeds()) {
				// Users the adapter already marks as followed are not followed again.
				if (!u.isFollowed() && userId > 0) {
					followUserTask = new FollowUserTask(context, userId, u.getID(), 1, false);
					followUserTask.execute();
					// Recorded so page three can hide this user.
					followeds.add(u.getID());
				}
			}
			Statics.showToast(context, "Your request has been sent");
		}
		onSkip(null);
	}

	
	
	/**
	 * Only the email read permission is requested when the session opens.
	 */
	public static List<String> getFacebookPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		return permissions;
	}

	/**
	 * Resets the first page to its loading state before opening the session; the friend requests
	 * fire from statusCallback once the session reports a state.
	 */
	private void goToFirstPage() {
		currentPage = 0;
		tv.setText("Getting facebook friends...");
		btnOkSplash.setText("Invite");
		layoutLoading.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		noData.setVisibility(View.GONE);
		openActiveSession((Activity) context, true, statusCallback, getFacebookPermissions());
	}

	/**
	 * Builds a fresh Session. It opens the session for read and makes it active when a cached
	 * token was loaded or login UI is allowed; otherwise it returns null and leaves the active
	 * session unchanged.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback,
			List<String> permissions) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
		Session session = new Session.Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

	/**
	 * Fetches /me/friends, friends who use the app, and adds each with the app flag true and a
	 * Graph picture URL built from the id. countUseApps is set to the size of the returned array.
	 * A response without a graph object returns before sort, so the loading view stays up until
	 * the other request sorts.
	 */
	private void getFriendsUser(Session session) {
		if (session.isOpened()) {
			new Request(session, "/me/friends", null, HttpMethod.GET, new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					try {
						GraphObject go = response.getGraphObject();
						if (go == null) return;
						JSONObject jso = go.getInnerJSONObject();
						Log.d(TAG, "FB_FRIENDS : "+jso.toString());
						JSONArray arr = jso.getJSONArray("data");
						Statics.countUseApps = arr.length();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject json = arr.getJSONObject(i);
							if (json.getString("id").equals(prefs.getInt("USER_ID", 0))) {
								return;
							}

							Statics.lstFriends.add(new FacebookFriend(json.getString("id"), json.getString("name"),
									Statics.url("https://graph.facebook.com/") + json.getString("id") + "/picture?type=normal", true));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// sort runs after each of the two friend requests, so the list is rebuilt once
					// per response in whichever order they arrive.
					sort();
				}
			}).executeAsync();
		}
	}

	/**
	 * Fetches /me/invitable_friends, adds them with the app flag false and the URL from
	 * picture.data. An entry lacking that nested picture is skipped by the inner catch while the
	 * loop goes on. Without a connection it only shows a toast and no request is sent.
	 */
	private void getFriends(Session session) {
		if (session.isOpened()) {
			if (!Statics.isNetworkConnected(context)) {
				Statics.showToast(context, "No internet connection!");
			} else {
				new Request(session, "/me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						try {
							GraphObject go = response.getGraphObject();
							if (go == null) return;
							JSONObject jso = go.getInnerJSONObject();
							Log.d(TAG, "FB_FRIENDS : "+jso.toString());
							JSONArray arr = jso.getJSONArray("data");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject json = arr.getJSONObject(i);
								if (json.getString("id").equals(prefs.getInt("USER_ID", 0))) {
									return;
								}
								try {
									Statics.lstFriends.add(new FacebookFriend(json.getString("id"), json.getString("name"),
											json.getJSONObject("picture").getJSONObject("data").getString("url"), false));
								} catch (Exception ex) {
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sort();

					}
				}).executeAsync();
			}
		}
	}

	/**
	 * Sorts the shared list with FriendSort and, only while page 0 is current, swaps loading for
	 * the list or the no-data image. A response arriving after the user moved on still sorts the
	 * list but leaves the later page's views alone.
	 */
	private void sort() {
		try {
			Collections.sort(Statics.lstFriends, new FriendSort());
			if (currentPage == 0) {
				if (Statics.lstFriends.size() == 0) {
					list.setVisibility(View.GONE);
					layoutLoading.setVisibility(View.GONE);
					noData.setVisibility(View.VISIBLE);
				} else {
					noData.setVisibility(View.GONE);
					layoutLoading.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					fAdapter = new FriendAdapter(context, Statics.countUseApps);
					list.setAdapter(fAdapter);
				}
				tv.setText(Html.fromHtml("Let's Start. Who's Playlist would you like to view? <br/><b>Pick 3 Friends</b>"));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runtime permissions exist only from API 23, so older devices report the permission as held.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasLocationPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int permissionCheck = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
			return permissionCheck == PackageManager.PERMISSION_GRANTED;
		}

		return true;

	}

	/**
	 * 2nd Page 
	 */
	private void goToSecondPage() {
		try {
			currentPage = 1;
			btnOkSplash.setText("Follow");
			pageId.setText("2 of 3");
			tv.setText("Finding out users around you...");
			layoutLoading.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			noData.setVisibility(View.GONE);
			// The last known GPS fix is tried first, then the network provider's fix, each only if
			// that provider is enabled.
			Location lastLocation = null;
			if(hasLocationPermission()){
				mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

				if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}

				if (lastLocation == null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}

			boolean byFB = false;

			// Coordinates are stored as strings. Without a device fix, the current user's stored
			// lon and lat are used and byFB is set. With neither, the saved values from earlier
			// runs are left as they were.
			if(lastLocation != null){
				edt.putString("LAST_LONGITUDE", lastLocation.getLongitude()+"");
				edt.putString("LAST_LATITUDE", lastLocation.getLatitude()+"");
				edt.commit();
			}
			else{
				if(Statics.getCurrentUser()!=null){
					edt.putString("LAST_LONGITUDE", Statics.getCurrentUser().getLon()+"");
					edt.putString("LAST_LATITUDE", Statics.getCurrentUser().getLat()+"");
					edt.commit();
					byFB = true;
				}
			}

			// The anonymous subclass shows the nearby users, but only while page 1 is still
			// current, so results arriving after a skip are dropped. An empty result shows the
			// no-data image.
			task = new GetAroundMeTask((Activity) context, GetAroundMeTask.WITHOUT_FOLLOW,byFB) {

				@Override
				public void onSuccess(ArrayList<User> us) {
					super.onSuccess(us);
					if (currentPage == 1 && us != null) {
						layoutLoading.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
						tv.setText(Html.fromHtml("You can also find music <font color=\"#0394c9\">around you</font>." +
								"<br/>Download the app with your friends with you to instantly view their playlists"));
						if (us.size() == 0) {
							list.setVisibility(View.GONE);
							layoutLoading.setVisibility(View.GONE);
							noData.setVisibility(View.VISIBLE);
						} else {
							noData.setVisibility(View.GONE);
							adapter = new UserSplashAdapter((Activity) context, us);
							list.setAdapter(adapter);
						}
					}
				}
			};
			task.execute();
		} catch (Exception ex) {
			// Any failure while setting up the page shows the no-data image instead of leaving the
			// loading view up.
			ex.printStackTrace();
			list.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}
	}

	private void goToThirdPage() {
		try {
			currentPage = 2;
			pageId.setText("3 of 3");
			layoutLoading.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			noData.setVisibility(View.GONE);
			// The response string is not read. The list is built from Statics' user hash after the
			// task finishes, leaving out users already followed and the user whose FB id matches
			// the stored FB_ID.
			getUserByTypeTask = new GetUserByTypeTask(context, prefs.getString("FB_ID", ""), 2) {
				@Override
				protected void onPostExecute(String response) {
					super.onPostExecute(response);
					try {
						tv.setText(Html.fromHtml("We're now comparing your playlist with others to help you <font color=\"#0394c9\">discover new music</font>. Try following these folks"));
						ArrayList<User> users = new ArrayList<User>();
						Collection<User> hashUsers = Statics.getHashUsers().values();
						for (User user : hashUsers) {
							if (followeds.contains(user.getID())) user.setFollowed(true);
							if (!user.isFollowed() && !user.getFbid().equals(prefs.getString("FB_ID", ""))) {
								users.add(user);
								Log.d("GetFriendsFromFacebookDialog", "USER : "+user.getFirstName());
							}
						}
						if (users.size() == 0) {
							list.setVisibility(View.GONE);
							layoutLoading.setVisibility(View.GONE);
							noData.setVisibility(View.VISIBLE);
						} else {
							noData.setVisibility(View.GONE);
							layoutLoading.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							adapter = new UserSplashAdapter((Activity) context, users);
							list.setAdapter(adapter);
						}
					} catch (Exception ex) {

					}
				}
			};
			getUserByTypeTask.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			list.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Cancels the loading task of the page being left; the follows sent run to their end. After
	 * page 2 it cancels the loading tasks, hands control to MainActivity.loadScreenAfterDialog and
	 * dismisses.
	 */
	private void onNextPage() {
		switch (currentPage) {
		case 0:// go to 2 page
			Log.i(TAG, "onNextPage :: go to 2nd page");
			goToSecondPage();
			break;
		case 1:// go to 3 page
			Log.i(TAG, "onNextPage :: go to 3rd page");
			if (task != null) task.cancel(true);
			goToThirdPage();
			break;
		case 2: // end
			Log.i(TAG, "onNextPage :: end");
			if (task != null) task.cancel(true);
			if (getUserByTypeTask != null) getUserByTypeTask.cancel(true);
			((MainActivity) context).loadScreenAfterDialog();
			dismiss();
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		stopCDT();
		return super.dispatchTouchEvent(ev);
	}

	private void stopCDT(){
	}

	/**
	 * Left empty so the back key cannot skip or close the onboarding pages.
	 */
	@Override
	public void onBackPressed() {

	}

	
}
