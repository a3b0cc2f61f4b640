/*
 * Runs the app's main screen: it sends a logged-out user to the login screen, and for a logged-in
 * user it loads the cached profile, replaces pages in one content frame, and runs the song-sync
 * and user-data tasks in the background. On first launch it asks for runtime permissions and
 * registers the user with the server. That gives the chain saveUserData, then a limited sync, then
 * loading all users' data, then a full sync, and it also schedules the repeating
 * SongPostingService alarm. The SharedPreferences flags IS_FIRST_TIME and USER_ID choose between
 * the first-run and returning-user paths. Static fields let broadcast receivers, notifications and
 * async tasks reach this activity. Pages come from the drawer, from Back, and from notification or
 * receiver messages, which arrive through a Handler.
 */
package com.selderia.playlist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.fragments.AroundUserFragment;
import com.selderia.playlist.fragments.ArtistFragment;
import com.selderia.playlist.fragments.CategoryDetailFragment;
import com.selderia.playlist.fragments.CategoryFragment;
import com.selderia.playlist.fragments.FollowYouFragment;
import com.selderia.playlist.fragments.GlobalUserFragment;
import com.selderia.playlist.fragments.InviteFriendFragment;
import com.selderia.playlist.fragments.LikeFragment;
import com.selderia.playlist.fragments.LoadingFragment;
import com.selderia.playlist.fragments.MainFragment;
import com.selderia.playlist.fragments.PlaylistStatsFragment;
import com.selderia.playlist.fragments.PlaylistTracksFragment;
import com.selderia.playlist.fragments.SearchFragment;
import com.selderia.playlist.fragments.SettingsFragment;
import com.selderia.playlist.fragments.SimilarUserFragment;
import com.selderia.playlist.fragments.UserArtistsFragment;
import com.selderia.playlist.fragments.UserDetailsFragment;
import com.selderia.playlist.fragments.YouFollowFragment;
import com.selderia.playlist.providers.GetUserArtistListLazyLoadingTask;
import com.selderia.playlist.providers.GetUserDetailTask;
import com.selderia.playlist.providers.GetUsersDataFromDBTask;
import com.selderia.playlist.providers.GetUsersDataTask;
import com.selderia.playlist.providers.LogoutTask;
import com.selderia.playlist.providers.PostSongToServerTask;
import com.selderia.playlist.receiver.LikeBroadcastReceiver;
import com.selderia.playlist.receiver.NotificationBroadcastReceiver;
import com.selderia.playlist.receiver.PlaylistBroadcastReceiver;
import com.selderia.playlist.receiver.ProcessSyncingReceiver;
import com.selderia.playlist.services.SongPostingService;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.views.MySlidingPaneLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Single activity that hosts every page in R.id.frame_content and owns the sliding drawer, the
 * title bar, the sort spinner and the sync indicator. Most state lives in static Statics fields or
 * SharedPreferences, so tasks and receivers outside this class read and change the same values.
 */
@SuppressWarnings({ "unused", "deprecation" })
@SuppressLint({ "ClickableViewAccessibility", "InlinedApi" })
public class MainActivity extends BaseActivity {

	private static final String TAG 						= "MainActivity";

	// Action that mPlaylistBroadcastReceiver is registered for in onCreate; that receiver gets a
	// Messenger wrapping mHandler.
	public static final String BROADCAST_VIEW_USER_PLAYLIST = "com.selderia.playlist.viewUserPlaylist";
	// Action that mNotificationBroadcastReceiver is registered for in onCreate; that receiver also
	// posts to mHandler.
	public static final String BROADCAST_VIEW_USER_DETAIL  = "com.selderia.playlist.viewUserDetail";

	// Cleared in onCreate and in onDestroy.
	public static boolean isSync 			= false;
	// Static handle to the live instance, assigned in onCreate; startSyncing passes it to
	// GetUserDetailTask.
	public static MainActivity mainActivity;
	// Key used both for the launch intent extra and for the fbId string in Handler message
	// bundles.
	public static final String EXTRA_FOLLOW_FBID 			= "FOLLOW_FBID";
	// Facebook id whose playlist should open once its profile is shown;
	// checkUserArtistsAndOpenDetails resets it to "" when it opens that user, so the playlist
	// opens only once.
	public static String OPEN_PLAYLIST_FBID = "";
	// Set from the FB_ID_GCM launch extra; openUserProfileFromNotification reads it together with
	// FB_ID_GCM and OPEN_PLAYLIST_GCM and then resets the two flags.
	public static boolean FROM_GCM = false;
	public static String FB_ID_GCM = "";
	public static boolean OPEN_PLAYLIST_GCM = false;
	public static int count = 0;

	public static final int SPLASH_RQ_CODE = 1001;

	private SharedPreferences prefs;

	// The three arguments of the last startSyncing call, kept so a storage-permission grant can
	// repeat that same call from onRequestPermissionsResult.
	private boolean[] syncingParams;

	// Request codes that route onRequestPermissionsResult: 99 is the first-run batch, 101
	// accounts, 103 tasks and 105 storage.
	private final int RC_ALL_PERMISSIONS 		= 99;
	private final int RC_GET_ACCOUNTS_PERMISSION = 101;
	private final int RC_GET_TASKS_PERMISSION 	= 103;
	private final int RC_EXTERNAL_STORAGE_PERMISSION 	= 105;

	// 60*60*1000 = 3,600,000 ms, so the alarm interval is 4 × 3,600,000 = 14,400,000 ms.
	private final int MILLISECONDS_IN_HOUR = 60*60*1000;
	private final int SERVICE_INTERVAL_HOURS = 4;

	private SharedPreferences.Editor edt;

	// Page ids stored in currentFrag; onBackPressed reads only FRAG_SIMILAR_ME and FRAG_ARROUND_ME
	// to choose where Back from a UserArtistsFragment goes.
	public static final int FRAG_GLOBAL_USER 	= 8;
	public static final int FRAG_ARROUND_ME 	= 1;
	public static final int FRAG_PLAYLIST_STATS = 3;
	public static final int FRAG_YOU_FOLLOW 	= 0;
	public static final int FRAG_SIMILAR_ME 	= 2;
	public static final int FRAG_INVITE_FB 		= 4;
	public static final int FRAG_SETTING 		= 5;
	public static final int FRAG_ADD_PLAYLIST 	= 6;
	public static final int FRAG_MY_SHARE 		= 7;
	public static final int FRAG_SHARES 		= 9;

	private int currentFrag = 0;

	// Drawer row that is currently highlighted; setNewPage paints it white before it highlights
	// the row of the new page.
	private LinearLayout ll_current;


	private LinearLayout ll_people, ll_similar, ll_arround, ll_invite, ll_settings, ll_splash_hidden;
	private MySlidingPaneLayout slide;
	private ImageView drawerIcon, profile_pic_menu;
	private ImageView tv_title;
	private TextView tv_name_nav;
	private TextView tv_title_bar;
	private TextView tvNoFollowYou;
	private TextView tvNoSongShare;

	private EditText edt_search;
	private ImageView imvAddPlaylist, mActionShare, mImvRefresh;

	// Double-Back-to-exit flag: the first Back on the root MainFragment sets it, and cDT clears it
	// 3 seconds later.
	private boolean ready = false;
	private CountDownTimer cDT;

	private LikeBroadcastReceiver likeReceiver;
	private NotificationBroadcastReceiver mNotificationBroadcastReceiver;
	private PlaylistBroadcastReceiver mPlaylistBroadcastReceiver;
	private ProcessSyncingReceiver mProcessSyncingReceiver;
	private View viewLoading;

	// When true, returning to a UserArtistsFragment through Back calls its updateView;
	// setHasReload sets it from outside.
	private boolean hasReload = false;
	private SharedPreferences prefsApp;

	private String follow_fbid;

	// Deferred refreshes: they are set while MainFragment is not on screen and consumed by
	// onBackPressed once it is, so each tab reloads only once.
	private boolean reloadFollower = false;
	private boolean reloadLike = false;

	// At most one artist-loading task is meant to run; each new start cancels the one held here.
	private GetUserArtistListLazyLoadingTask getUserArtistsTask;

	private ProgressDialog pd;

	// DB-loading task from onCreate; it is cancelled before a replacement starts and on logout.
	private GetUsersDataFromDBTask dbDataFetchingTask;
	boolean isCheck = false;

	// Main-thread handler that receives messages through the Messengers given to the notification
	// and playlist receivers.
	private Handler mHandler;
	// True between a PostSongToServerTask's onPreExecute and its end; together with postSongsTask
	// it stops a second sync from starting.
	boolean isServiceSyncing = false;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	private SharedPreferences mPrefs;

	// Listener for the title-bar share icon, set by showShareAction and cleared by
	// hideShareAction.
	private OnShareListener mOnShareListener;

	private Spinner sortSpinner;
	// Spinner entries; only an entry containing "A - Z" triggers sorting, so the "Sort" entry is a
	// neutral choice.
	String[] sortOptions = {"Sort","A - Z"};

	public boolean getFirstRun() {
		// A missing "firstRun" key reads as true, so only an explicit setRunned makes this false.
		return mPrefs.getBoolean("firstRun", true);
	}

	public void setRunned() {
		// commit writes synchronously, so the flag is on disk before the next read.
		mPrefs.edit().putBoolean("firstRun", false).commit();
	}

	public void firstRunPreferences() {
		// Must run before getFirstRun or setRunned, because mPrefs stays null until then.
		mPrefs = Statics.getMyAppPrefs(getApplicationContext());
	}

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is locked here, which is why onConfigurationChanged only logs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// An empty stored FB_ID means no login, and that sends the user to LoginAcitivity.
		prefsApp = Statics.getMusicMapPrefs(this);
		mainActivity = this;

			if (prefsApp.getString("FB_ID","").length() == 0) {
				// if user is not logged

				Statics.clearHashUsers();
				// finish removes this screen from the task, so Back from login does not return to
				// an empty main screen.
				startActivity(new Intent(this, LoginAcitivity.class));
				finish();

			} else {

				// logged in then...

				if(PostSongToServerTask.sPhones != null)
				{
					// The sync counters are static and would still hold numbers from an earlier
					// session in the same process, so they are emptied before any new count.
					PostSongToServerTask.sPhones.clear();
				}

				if(PostSongToServerTask.exists != null)
				{
					PostSongToServerTask.exists.clear();
				}

				// Resetting these makes the follow lists load again for this session.
				Statics.isFollowingLoaded       = false;
				Statics.isFollowersLoaded       = false;
				Statics.isWhoToFollowLoaded     = false;
				setContentView(R.layout.activity_main);

				// init assigns prefs, edt and every view field, so it must run before any line
				// below touches them.
				init();

				firstRunPreferences();
				if (getFirstRun()) {
					setRunned();

				}

				// First launch: all permissions are requested together. sendUserFBData runs now
				// only if all are already granted; otherwise the RC_ALL_PERMISSIONS result calls
				// it after the user answers, whatever the answer.
				if (prefs.getBoolean("IS_FIRST_TIME", true)) {

					if (checkAllRuntimePermissions(false, getString(R.string.app_name) + " require some permissions to work properly.", RC_ALL_PERMISSIONS)) {
						sendUserFBData();
					}
					Log.d(TAG, "Calling getAllUsersDataInBg from onCreate");
				}

				mHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// Messages without a data bundle are ignored and only passed to the base
						// class.
						if (msg != null && msg.getData() != null) {
							String fbId = msg.getData().getString(EXTRA_FOLLOW_FBID);
							switch (msg.what) {
								// what 2 opens the user's profile without the playlist. It uses
								// the cached user when one is held, else it fetches the user with
								// GetUserDetailTask; openUserDetail returns at once if that fetch
								// gives null.
								case 2:
									Log.i(TAG, "Handler(2) :: handleMessage :: fbId:" + fbId);
									if (fbId != null && fbId.length() > 0) {
										User user = Statics.getUserFromHashUsers(fbId);
										if (user != null) {

											openUserDetail(user, false);

										} else if (Statics.curUserFbId != null) {

											new GetUserDetailTask(MainActivity.this,
													Statics.curUserFbId, fbId, true) {

												@Override
												protected void onPostExecute(User result) {
													super.onPostExecute(result);

													openUserDetail(result, false);
												}

											}.execute();
										}
									}

									break;

								// what 3 is the same lookup as case 2, but the profile opens with
								// its playlist pending.
								case 3:

									Log.i(TAG, "Handler(3) :: handleMessage :: fbId:" + fbId);
									if (fbId != null && fbId.length() > 0) {
										User user = Statics.getUserFromHashUsers(fbId);
										if (user != null) {

											openUserDetail(user, true);

										} else if (Statics.curUserFbId != null) {

											new GetUserDetailTask(MainActivity.this,
													Statics.curUserFbId, fbId, true) {

												@Override
												protected void onPostExecute(User result) {
													super.onPostExecute(result);
													openUserDetail(result, true);
												}

											}.execute();
										}
									}

									break;

								// Any other what carries a follower count. getInt gives 0 when
								// "no_follow" is absent, so a bare message sets the count to zero.
								default:

									int noFollow = msg.getData().getInt("no_follow");
									Log.i(TAG, "Handler(default) :: handleMessage :: noFollow:" + noFollow);

									if (Statics.getCurrentUser() != null) {
										Statics.getCurrentUser().setTotalFollowYou(noFollow);

										Fragment currentFragment = getSupportFragmentManager()
												.findFragmentById(R.id.frame_content);

										// The follower tabs live in MainFragment, so when another
										// page is shown the reload waits until Back returns there.
										if (!(currentFragment instanceof MainFragment))
											reloadFollower = true;
									}

									break;
							}

						}

						super.handleMessage(msg);
					}
				};

				isSync = false;

				Intent intent = getIntent();
				// Launched with a user to show: OPEN_PLAYLIST_FBID is set only when the intent
				// also asks for the playlist.
				follow_fbid = intent.getStringExtra(EXTRA_FOLLOW_FBID);
				if (follow_fbid != null) {
					Log.i("TagNotification", TAG + " :: onCreate() :: follow_fbid:" + follow_fbid);
					if (intent.getBooleanExtra("OPEN_PLAYLIST_GCM", false))
						OPEN_PLAYLIST_FBID = follow_fbid;
				}

				// A notification tapped while the app was in the background names its user here
				if (intent.hasExtra("FB_ID_GCM")) {
					FROM_GCM = true;
					FB_ID_GCM = intent.getStringExtra("FB_ID_GCM");
					OPEN_PLAYLIST_GCM = intent.getBooleanExtra("OPEN_PLAYLIST_GCM", false);
				}

				if (FROM_GCM) {
					Log.i("TagNotification", TAG + " :: onCreate() :: FROM_GCM:"
							+ FROM_GCM + " FB_ID_GCM:" + FB_ID_GCM);
				}

				// Returning user: the profile is read from the local DB first, so the main page
				// can show before any network call.
				if (!prefs.getBoolean("IS_FIRST_TIME", true)) {

					String curFbId = prefs.getString("FB_ID", "");

					DBAdapter dbAdapter = DBAdapter.getDbInstance(MainActivity.this);

					// The id is taken from prefs only when no current user is held yet, so a user
					// already in memory keeps its id.
					if (Statics.getCurrentUser() == null) {
						Statics.curUserFbId = curFbId;
					}

					User curUser = dbAdapter.getUser(curFbId, false);
					if (curUser != null) {
						// The DB copy is stored under Statics.curUserFbId, the id used for the
						// current user from here on.
						Statics.putUserInHashUsers(Statics.curUserFbId, curUser);
					}

					Log.d(TAG, "Statics.curUser ID:" + (Statics.getCurrentUser() != null ? Statics.getCurrentUser().getID() : "none"));

					boolean isMainOpened = false;

					// With a current user the main page opens now; bMainopened then stops the DB
					// task from opening it a second time.
					if (Statics.getCurrentUser() != null) {

						dismissDialog();

						MainFragment mainFragment = new MainFragment();
						mainFragment.setCurTab(0);
						setNewPage(mainFragment);

						isMainOpened = true;

					} else {

						Log.e(TAG, "Statics.getCurrentUser() is null");

						// Without a cached user, the next launch takes the first-run path again.
						edt.putBoolean("IS_FIRST_TIME", true).commit();
					}

					// Anonymous classes can only read final locals, hence this copy.
					final boolean bMainopened = isMainOpened;

					// Cancelling first means only the latest DB task's onPostExecute opens pages.
					if (dbDataFetchingTask != null) {
						dbDataFetchingTask.cancel(true);
					}

					dbDataFetchingTask = new GetUsersDataFromDBTask(MainActivity.this, curFbId, false) {

						@Override
						public void onPostExecute(Void result) {

							// The main page was not opened before the load; the pane stays hidden,
							// and dismissDialog shows it again only if a current user now exists.
							if (!bMainopened) {
								slide.setVisibility(View.INVISIBLE);
								dismissDialog();
							}

							// The counts saved in prefs by an earlier run are shown until a sync
							// reports new ones; with nothing saved, both show "0".
							String msg = getString(R.string.main_shared_songs_msg_6, prefs.getString("sExists", "0"));
							String msg1 = getString(R.string.main_shared_songs_msg_7, prefs.getString("sPhones", "0"));

							tvNoSongShare.setText(Html.fromHtml(msg));
							tvNoFollowYou.setText(Html.fromHtml(msg1));

							if (!bMainopened && Statics.getCurrentUser() != null) {
								MainFragment mainFragment = new MainFragment();
								mainFragment.setCurTab(0);
								setNewPage(mainFragment);
							}

							// A launch aimed at a user opens that profile; otherwise a pending
							// notification is handled, and each launch does only one of the two.
							if (follow_fbid != null) {
								Log.i(TAG, "follow_fbid :: " + follow_fbid);

								if (Statics.getCurrentUser() != null) {
									User followUser = Statics.getUserFromHashUsers(follow_fbid);
									if (followUser != null) {
										checkUserArtistsAndOpenDetails(followUser);
									} else {

										GetUserDetailTask getUserDetailTask = new GetUserDetailTask(MainActivity.this, Statics.curUserFbId, follow_fbid, true) {

											@Override
											protected void onPostExecute(User followUser) {
												super.onPostExecute(followUser);
												if (followUser != null) {
													checkUserArtistsAndOpenDetails(followUser);
												} else {
													Toast.makeText(MainActivity.this, "Unable to get User details from server", Toast.LENGTH_SHORT).show();
												}
											}

										};

										// From Honeycomb on, execute() runs tasks one after
										// another on a serial executor, so the thread pool lets
										// this lookup run beside the other tasks.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											getUserDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										} else {
											getUserDetailTask.execute();
										}
									}
								}

							} else {
								// Opened from a notification
								openUserProfileFromNotification();
							}

							// Notification registration and the full user-data load start only
							// after the local data is on screen.
							gcmRegistration();

							getAllUsersDataInBg();

						}

					};

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						dbDataFetchingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						dbDataFetchingTask.execute();
					}

				}

				// Each receiver gets a Messenger wrapping mHandler, so what they send is handled
				// on the main thread by the switch above.
				mNotificationBroadcastReceiver = new NotificationBroadcastReceiver();
				mNotificationBroadcastReceiver.setMessenger(new Messenger(mHandler));

				mPlaylistBroadcastReceiver = new PlaylistBroadcastReceiver();
				mPlaylistBroadcastReceiver.setMessenger(new Messenger(mHandler));

				// Sync progress arrives as three broadcasts, start, update and stop; they spin,
				// update and stop the refresh icon and the two count texts.
				mProcessSyncingReceiver = new ProcessSyncingReceiver() {

					@Override
					public void onStartProcess() {
						super.onStartProcess();

						Log.d(TAG, "ProcessSyncingReciever onStartProcess");

						startSyncNdCleanAnimation();
					}

					@Override
					public void onUpdateProcess(final String message) {
						super.onUpdateProcess(message);

						// The update may come off the UI thread, so the views are changed through
						// runOnUiThread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tvNoSongShare.setText(message);

								String msg1 = getString(R.string.main_shared_songs_msg_7, PostSongToServerTask.sPhones.size());
								tvNoFollowYou.setText(Html.fromHtml(msg1));
							}

						});
					}

					@Override
					public void onStopProcess(boolean hasData) {
						super.onStopProcess(hasData);

						// At stop the texts are rebuilt from the final sizes of the static
						// collections.
						setNoSongText();

						stopSynchCleanAnimation();

					}

				};

				// Registered only on the logged-in path, so these fields stay null after the early
				// finish, and onDestroy checks for null before unregistering.
				registerReceiver(mNotificationBroadcastReceiver, new IntentFilter(BROADCAST_VIEW_USER_DETAIL));
				registerReceiver(mPlaylistBroadcastReceiver, new IntentFilter(BROADCAST_VIEW_USER_PLAYLIST));

				IntentFilter iProcessFilter = new IntentFilter();
				iProcessFilter.addAction("com.selderia.playlist.startSyncing");
				iProcessFilter.addAction("com.selderia.playlist.updateSyncing");
				iProcessFilter.addAction("com.selderia.playlist.stopSyncing");

				registerReceiver(mProcessSyncingReceiver, iProcessFilter);

				// A returning user whose server id is known syncs at once; USER_ID stays at its
				// default 0 until saveUserData has returned an id.
				if (!prefs.getBoolean("IS_FIRST_TIME", true)) {

					int user_id = prefs.getInt("USER_ID", 0);
					if (user_id > 0) {

						startSyncing(true, false, false);
					}
				}

			}
	}

	// Registers the user with the server off the main thread. It sends the stored Facebook profile
	// data and the device's ANDROID_ID as query parameters of a GET, then saves the returned
	// numeric user id as USER_ID together with DEVICE_ID. On the main thread, and only during
	// first run, it then opens the friends dialog and starts the limited first sync.
	@SuppressWarnings("deprecation")
	private void sendUserFBData() {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				String fbjson = prefs.getString("FB_JSON", "");
				String fbid = prefs.getString("FB_ID", "");
				String fbusername = prefs.getString("FB_USERNAME", "");
				String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				try {

					// Both the connect and the read timeout are 20000 ms, so a stalled server
					// fails within about 20 s per phase, and that failure is caught below.
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 20000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 20000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("function", "saveUserData"));
					nvps.add(new BasicNameValuePair("fbid", fbid));
					nvps.add(new BasicNameValuePair("fbusername", fbusername));
					nvps.add(new BasicNameValuePair("device_id", device_id));
					nvps.add(new BasicNameValuePair("fbjson", fbjson));

					String paramString = "";
					if (nvps != null) {
						// URLEncodedUtils joins the pairs as name=value with &, percent-encoding
						// them as UTF-8; the JSON profile travels inside that query string.
						paramString = URLEncodedUtils.format(nvps, "UTF-8");
					}

					// The profile, user name and device id stay out of the logs
					Log.i(TAG, "calling saveUserData");

					HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/users.php?") + paramString);

					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();

					if (entity != null) {

						InputStream instream = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));

						String line;
						StringBuilder sb = new StringBuilder("");

						// readLine drops line endings, so a "\n" is put back after each line; JSON
						// parsing is not affected by it.
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}

						String responseText = sb.toString();
						Log.i(TAG, "saveUserData response :: " + responseText);

						// The reply must be an object with a "response" object holding "userid". A
						// missing key or a non-numeric id throws, the catch below takes it, and
						// USER_ID is then left unchanged.
						JSONObject jsonObject = new JSONObject(responseText);

						JSONObject jso = jsonObject.getJSONObject("response");

						String userId = jso.getString("userid").toString().trim();
						int user_id = Integer.parseInt(userId);
						edt.putInt("USER_ID", user_id);
						edt.putString("DEVICE_ID", device_id);

						edt.commit();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The result is not used; onPostExecute decides from prefs instead.
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Only first run continues here; a returning user's registration does nothing more
				// on the UI.
				if (prefs.getBoolean("IS_FIRST_TIME", true)) {
					ll_splash_hidden.setVisibility(View.GONE);
					int userId = prefs.getInt("USER_ID", 0);
					// A positive id means this call or an earlier one succeeded.
					if (userId > 0) {
						Log.i(TAG, "Calling GetFriendsFromFBActivity from post execute,,");

						GetFriendsFromFacebookDialog dialog = new GetFriendsFromFacebookDialog(MainActivity.this);
						// The dialog is stretched to full screen before it is shown.
						dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						dialog.show();

						// Get all data in all cases of first running of app.
						startSyncing(true, true, true);
					} else {
						// No user id came back (no network, or an answer without one): the next start sends it again
						Toast.makeText(MainActivity.this, "Unable to reach the server. Please open the app again.", Toast.LENGTH_LONG).show();
					}

				}
			}

		}.execute(null, null, null);

	}


	// The one GetUsersDataTask in flight; getAllUsersDataInBg cancels it before starting another,
	// and logout cancels it too.
	private GetUsersDataTask dataTask;

	// Builds the image loader, prefs and editor, progress dialog and sort spinner, and binds every
	// view. It shows the splash with a spinning disc and loads the profile picture. onCreate calls
	// it right after setContentView.
	private void init() {

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		// Every image request shows img_no_image while loading, for an empty URI and on failure;
		// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image)
				.showImageOnFail(R.drawable.img_no_image)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		viewLoading = findViewById(R.id.loadingMain);

		mImvRefresh = (ImageView) findViewById(R.id.imv_refresh);

		// prefs and edt point at the same file that onCreate read as prefsApp, so the flags agree.
		prefs = Statics.getMusicMapPrefs(this);
		edt = prefs.edit();

		pd = new ProgressDialog(this);
		pd.setMessage("Getting data...");
		pd.setCancelable(false);

		sortSpinner = (Spinner) findViewById(R.id.spinner_sort);
		// CreateSpinner needs sortSpinner bound, so it is called only after findViewById.
		CreateSpinner();

		slide 		= (MySlidingPaneLayout) findViewById(R.id.sliding_std_en);

		TextView textViewVersionName = (TextView) findViewById(R.id.textViewVersionName);
		try {
			String version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			textViewVersionName.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Interval equal to the total gives a single 3-second wait; only onFinish matters, and it
		// closes the double-Back window.
		cDT = new CountDownTimer(3000, 3000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				ready = false;
			}
		};

		edt_search 	= (EditText) findViewById(R.id.edt_search);
		imvAddPlaylist 	= (ImageView) findViewById(R.id.imvAddPlaylist);

		// tv_title holds the title image; the text title tv_title_bar starts hidden, and
		// setNavTitle or the Settings page shows it.
		tv_title 		= (ImageView) findViewById(R.id.tv_title_bar);
		tv_title_bar 	= (TextView) findViewById(R.id.title_bar);
		tv_title_bar.setVisibility(View.GONE);

		tv_name_nav 	= (TextView) findViewById(R.id.tv_name_nav);

		tvNoSongShare 	= (TextView) findViewById(R.id.tvNoSongShare);
		tvNoFollowYou 	= (TextView) findViewById(R.id.tvNoFollowYou);

		profile_pic_menu= (ImageView) findViewById(R.id.profile_pic_menu);

		tv_name_nav.setText(prefs.getString("FB_NAME", ""));
		
		// Loads the profile picture for the stored FB_ID, using the options above for placeholder
		// and failure images.
		imageLoader.displayImage(Statics.url("https://graph.facebook.com/") + prefs.getString("FB_ID", "") + "/picture?type=large",
				profile_pic_menu, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						// The bitmap is set again on completion, on top of the loader's own
						// display into the same view.
						profile_pic_menu.setImageBitmap(bitmap);
					}

					@Override
					public void onLoadingCancelled(String s, View view) {
					}
				});

		ll_people 	= (LinearLayout) findViewById(R.id.ll_people);
		ll_similar 	= (LinearLayout) findViewById(R.id.ll_similar);
		ll_arround 	= (LinearLayout) findViewById(R.id.ll_arroundme);
		ll_invite 	= (LinearLayout) findViewById(R.id.ll_invite);
		ll_settings = (LinearLayout) findViewById(R.id.ll_settings);
		// The splash covers the screen and the disc spins until dismissDialog or
		// loadScreenAfterDialog finds a current user.
		ll_splash_hidden = (LinearLayout) findViewById(R.id.layout_splash_hidden);
		ll_splash_hidden.setVisibility(View.VISIBLE);

		loadingDisc = (ImageView) findViewById(R.id.loadingDisc);
		
		startLoadingAnimation();
		// The People row starts highlighted, matching the MainFragment that opens first.
		ll_people.setBackgroundColor(getResources().getColor(R.color.settings_bg));
		ll_current = ll_people;

		drawerIcon = (ImageView) this.findViewById(R.id.imv_three_line);
		drawerIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.this.onNavigation(v);
			}
		});

		mActionShare = (ImageView) findViewById(R.id.imvShare);
		// Hidden until a page calls showShareAction; a tap does nothing while no listener is set.
		mActionShare.setVisibility(View.GONE);
		mActionShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnShareListener != null)
					mOnShareListener.onShare();
			}
		});

	}

	ImageView loadingDisc;
	RotateAnimation rotate;

	// Spins loadingDisc one full turn every 1500 ms around its own center, forever. The animation
	// is kept in rotate so stopLoadingAnimation can cancel it.
	public void startLoadingAnimation() {
		rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1500);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setFillAfter(true);

		loadingDisc.startAnimation(rotate);
	}

	// Needs rotate already built; init starts the animation, so that holds once init has run. Both
	// the held and the attached animation are cancelled before the view is cleared.
	public void stopLoadingAnimation()
	{
		rotate.cancel();

		if(loadingDisc.getAnimation() != null)
		{
			loadingDisc.getAnimation().cancel();
		}

		loadingDisc.clearAnimation();
	}

	@SuppressWarnings("deprecation")
	public void onNavigation(View v) {

		if (slide.isOpen()) {
			slide.closePane();
		} else {
			slide.openPane();
		}

	}


	// ------------------------------------------

	public void onLogout(View v) {

		// Background loads are stopped before logout.
		if (dataTask != null)
			dataTask.cancel(true);

		if (dbDataFetchingTask != null)
			dbDataFetchingTask.cancel(true);

		// Logout runs only with a current user; otherwise the tap does nothing.
		if (Statics.getCurrentUser() != null) {

			new LogoutTask(MainActivity.this).execute(Statics.curUserFbId);

			slide.openPane();

			// The Facebook session and its stored token are cleared, so the login screen does not
			// reuse them.
			Session session = Session.getActiveSession();

            if (session != null && !session.isClosed()) {
                session.closeAndClearTokenInformation();
            }

            // The LOGOUT extra tells LoginAcitivity that it was opened by a logout.
            finish();

        	Intent i = new Intent(this, LoginAcitivity.class);
			i.putExtra("LOGOUT", true);
			startActivity(i);

        }

	}

	public void onShares(View v) {
		currentFrag = FRAG_SETTING;
		LikeFragment lF = new LikeFragment();
		setNewPage(lF);
	}

	@SuppressWarnings("deprecation")
	public void onYouFollow(View v) {
		currentFrag = FRAG_YOU_FOLLOW;

		MainFragment newFragment = new MainFragment();
		setNewPage(newFragment);
	}

	// Ignored while the syncing progress view in the drawer is visible. With artists already
	// cached, the profile opens at once and the rest loads lazily. Otherwise the page opens when
	// the task reports progress value 1, and any other progress value refreshes a
	// UserDetailsFragment already shown.
	public void onMyShare(View v) {

		if (findViewById(R.id.prog_syncing_nav).getVisibility() != View.VISIBLE) {

			if (getUserArtistsTask != null)
				getUserArtistsTask.cancel(true);

			User curUser = Statics.getCurrentUser();

			// Throws if no current user is held, since curUser is read without a null check.
			if (curUser.getArtists() != null && curUser.getArtists().size() >= 1) {

				getUserArtistsTask = new GetUserArtistListLazyLoadingTask(MainActivity.this,
						Statics.curUserFbId, Statics.getCurrentUser().getID(), true, false);

				getUserArtistsTask.execute();

				currentFrag = FRAG_MY_SHARE;

				UserDetailsFragment newFrag = new UserDetailsFragment();
				newFrag.setUser(Statics.getCurrentUser());

				Log.i(TAG, "curUser.getFullName = " + Statics.getCurrentUser().getFullName());

				setNewPage(newFrag);

			} else {

				showToastOnUiThread("Getting User Artists");

				getUserArtistsTask = new GetUserArtistListLazyLoadingTask(MainActivity.this,
						curUser.getFbid(), curUser.getID(), false, true) {

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);

						if (values[0] == 1) {
							currentFrag = FRAG_MY_SHARE;

							UserDetailsFragment newFrag = new UserDetailsFragment();
							newFrag.setUser(Statics.getCurrentUser());

							Log.i(TAG, "curUser.getFullName = " + Statics.getCurrentUser().getFullName());

							setNewPage(newFrag);
						} else {
							Fragment fragment = getSupportFragmentManager()
									.findFragmentById(R.id.frame_content);

							if (fragment != null) {
								if (fragment instanceof UserDetailsFragment) {
									((UserDetailsFragment) fragment).updateArtistsList();
								}
							}
						}
					}

					@Override
					protected void onPostExecute(User result) {
						super.onPostExecute(result);

						showToastOnUiThread("GetUserArtistListTask :: result:" + result);
						if(result != null){
							Statics.getCurrentUser().compareTo(result);
						}
					}

				};

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getUserArtistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getUserArtistsTask.execute();
				}
			}

		}

	}
	
	public void onAddPlaylist(View v) {
		currentFrag 			= FRAG_ADD_PLAYLIST;
		SearchFragment searchF 	= SearchFragment.newInstance(2);
		setNewPage(searchF);
	}

	public void onArroundMe(View v) {
		currentFrag = FRAG_ARROUND_ME;
		AroundUserFragment newFragment = new AroundUserFragment();
		setNewPage(newFragment);
	}

	public void onSimilarToMe(View v) {
		currentFrag = FRAG_SIMILAR_ME;
		SimilarUserFragment Sf = new SimilarUserFragment();
		setNewPage(Sf);
	}

	public void onInviteFriends(View v) {
		currentFrag = FRAG_INVITE_FB;
		setNewPage(new InviteFriendFragment());
	}

	@SuppressWarnings("deprecation")
	public void onSettings(View v) {
		currentFrag = FRAG_SETTING;
		setNewPage(new SettingsFragment());
	}

	@SuppressWarnings("deprecation")
	public void onSearch(View v) {

		edt_search.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_from_top);

		edt_search.startAnimation(anim);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edt_search, 0);

	}

	public void onCloseSearch(View v) {

		// The window's soft-input mode is set to always hidden before the field fades out and is
		// removed from layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Animation anim = AnimationUtils
				.loadAnimation(this, R.anim.fade_to_top);
		edt_search.startAnimation(anim);

		edt_search.setVisibility(View.GONE);
	}

	// Makes f the one root page: it closes the drawer, empties the back stack, resets title-bar
	// controls, highlights the matching drawer row, and replaces the frame content. Pages opened
	// this way cannot be returned to with Back, unlike openUserDetail.
	@SuppressWarnings("deprecation")
	public void setNewPage(Fragment f) {

		if (slide.isOpen()) {
			slide.closePane();
		}

		String tagName = "currentFragment";

		// popBackStackImmediate pops at once, so the count falls on every loop until the stack is
		// empty.
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}

		// Defaults for every page; the branches below change only what a given page needs.
		imvAddPlaylist.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title_bar.setVisibility(View.GONE);
		showSpinnerForSort();

		// Each branch paints the old row white. Only pages that have a drawer row set a new
		// highlight; for the others, ll_current keeps pointing at the row that was just cleared.
		if (f instanceof MainFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

			ll_people.setBackgroundColor(getResources().getColor(R.color.settings_bg));
			ll_current = ll_people;

		} else if (f instanceof PlaylistStatsFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

		} else if (f instanceof GlobalUserFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

		} else if (f instanceof AroundUserFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

			ll_arround.setBackgroundColor(getResources().getColor(R.color.settings_bg));
			ll_current = ll_arround;

		} else if (f instanceof SimilarUserFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

			ll_similar.setBackgroundColor(getResources().getColor(R.color.settings_bg));
			ll_current = ll_similar;

		} else if (f instanceof InviteFriendFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

			ll_invite.setBackgroundColor(getResources().getColor(R.color.settings_bg));
			ll_current = ll_invite;

		} else if (f instanceof SettingsFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

			ll_settings.setBackgroundColor(getResources().getColor(R.color.settings_bg));
			ll_current = ll_settings;

			tv_title.setVisibility(View.GONE);
			tv_title_bar.setVisibility(View.VISIBLE);
			tv_title_bar.setText("SETTINGS");
			mActionShare.setVisibility(View.GONE);

		} else if (f instanceof SearchFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

		} else if (f instanceof UserArtistsFragment) {

			if (ll_current != null)
				ll_current.setBackgroundColor(getResources().getColor(R.color.white));

			imvAddPlaylist.setVisibility(View.GONE);

			// UserArtistsFragment is tagged "UserDetailFragment", the same tag openUserDetail
			// uses; all other pages get "currentFragment".
			tagName = "UserDetailFragment";

		}

		try {

			// commitAllowingStateLoss lets async callbacks change pages even after the activity's
			// state has been saved, where commit would throw; the catch covers any other failure.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame_content, f, tagName)
					.commitAllowingStateLoss();

			edt_search.setVisibility(View.GONE);

		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	public void onDetailLeader(View v) {

		CategoryFragment fragment = new CategoryFragment();

		setNewPage(fragment);
	}

	// Back first closes the drawer; then the page on screen may consume it (leaving video full
	// screen or stopping a video). Next the back stack is popped, and only with an empty stack do
	// the page-based fallbacks below run.
	@Override
	public void onBackPressed() {

		if (slide.isOpen()) {

			slide.closePane();

		} else {

			boolean result;

			// Check for fragment

			Fragment currentFragment = this.getSupportFragmentManager().findFragmentById(
					R.id.frame_content);

			if (currentFragment instanceof UserDetailsFragment) {

				result = ((UserDetailsFragment) currentFragment).onBack();
				if (result)
					return;

			} else if (currentFragment instanceof MainFragment) {
				result = ((MainFragment) currentFragment).onBack();
				if (result)
					return;
			} else if (currentFragment instanceof ArtistFragment) {

				ArtistFragment frag = ((ArtistFragment) currentFragment);

				if (frag.isFullVideoScreen()) {
					// handle full screen mode
					frag.handleFullScreen(false);
					return;
				} else {
					if (frag.stopYoutubeVideo())
						return;
				}
			} else if (currentFragment instanceof PlaylistTracksFragment) {

				PlaylistTracksFragment frag = ((PlaylistTracksFragment) currentFragment);

				if (frag.isFullVideoScreen()) {
					// handle full screen mode
					frag.handleFullScreen(false);
					return;
				} else {
					if (frag.stopYoutubeVideo())
						return;
				}
			}

			// The back stack holds only openUserDetail pages, so popping returns to the page that
			// was under the profile.
			if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {

				try {
					super.onBackPressed();
					showSpinnerForSort();
				} catch (Exception e) {
					e.printStackTrace();
					// A failing pop ends the activity rather than leaving the frame in an unknown
					// state.
					finish();
				}

				// Check the fragment type

				currentFragment = this.getSupportFragmentManager().findFragmentById(
						R.id.frame_content);

				// Once back on a page, the refreshes deferred while it was hidden run now.
				if (currentFragment instanceof UserArtistsFragment && hasReload) {
					UserArtistsFragment udf = (UserArtistsFragment) currentFragment;
					udf.updateView();
				} else if (currentFragment instanceof MainFragment) {
					MainFragment mf = (MainFragment) currentFragment;
					if (reloadFollower) {
						Log.i(TAG, "reloadFollower");
						reloadFollower = false;
						// The follow tabs are 0 (YouFollowFragment) and 1 (FollowYouFragment);
						// both cast without a type check.
						YouFollowFragment YFF = (YouFollowFragment) mf.getTab(0);
						YFF.getData(this);
						FollowYouFragment FYF = (FollowYouFragment) mf.getTab(1);
						FYF.getData(this);
					}

					if (reloadLike) {
						Log.i(TAG, "reloadLike");
						reloadLike = false;
						MainFragment.TabInfo ti = mf.getMapTabInfo().get("Likes");
						LikeFragment lF = (LikeFragment) ti.fragment;
						lF.getData(this);
					}

					setNavTitle(getString(R.string.app_name));
				}

			} else {

				// Empty back stack. An artists page returns to the list it was opened from, as
				// recorded in currentFrag, and defaults to the main page.
				if (currentFragment instanceof UserArtistsFragment) {

					if (currentFrag == FRAG_SIMILAR_ME) {

						onSimilarToMe(null);

					} else if (currentFrag == FRAG_ARROUND_ME) {

						onArroundMe(null);

					} else {
						onYouFollow(null);
					}

				} else if (currentFragment instanceof MainFragment) {

					// Two Backs within the 3-second cDT window exit: at t = 0 the toast shows, and
					// a second Back at t = 2 s finishes; at t = 4 s ready is false again and the
					// toast repeats.
					if (ready) {

						finish();

					} else {

						ready = true;
						Statics.showToast(getBaseContext(), "Press back again to exit");
						cDT.start();

					}

				} else if (currentFragment instanceof CategoryDetailFragment) {

					CategoryFragment fragment = new CategoryFragment();
					setNewPage(fragment);

				} else if (currentFragment instanceof CategoryFragment) {

					setNewPage(new PlaylistStatsFragment());

				} else {

					// Any other page falls back to the main page, with the People row highlighted.
					setNewPage(new MainFragment());

					if (ll_current != null) {
						ll_current.setBackgroundResource(R.color.white);
					}

					ll_people.setBackgroundColor(getResources().getColor(
							R.color.settings_bg));
					ll_current = ll_people;
				}

			}

		}

	}

	@SuppressWarnings("deprecation")
	public void onRefresh(View v) {

		slide.closePane();
		
		// A full sync, which the re-entry guard in startSyncing ignores if one is already running.
		startSyncing(true, false, false);
	}

	private PostSongToServerTask postSongsTask;

	// Posts the device's songs to the server. doPosting and limitedPosting go to
	// PostSongToServerTask; getUsersDataAfterwards chooses between a full user-data reload and a
	// refresh of only the current user once the task ends.
	private void startSyncing(final boolean doPosting, final boolean limitedPosting,
							  final boolean getUsersDataAfterwards) {
		Log.d(TAG, "startSyncing");

		// Only one sync at a time. postSongsTask is set before execution and isServiceSyncing from
		// onPreExecute, so a call made between them is still blocked.
		if (isServiceSyncing || postSongsTask != null)
			return;

		// Saved before the permission check, so a later grant repeats this exact call: a denied
		// startSyncing(true, true, true) comes back as startSyncing(true, true, true) on grant.
		syncingParams = new boolean[]{doPosting, limitedPosting, getUsersDataAfterwards};

		if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.app_name) + " requires permission to read songs data.", RC_EXTERNAL_STORAGE_PERMISSION))
			return;

		// The long-running notice is shown only for a full sync.
		if (!limitedPosting)
			Toast.makeText(this, "Updating your songs data. It might take a few minutes.", Toast.LENGTH_LONG).show();

		Log.d("TagSyncing", "Calling PostSongToServerTask from MainActivity::startSyncing");
		postSongsTask = new PostSongToServerTask(MainActivity.this, doPosting, limitedPosting) {

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before the background work, so the flag is
				// set before any other startSyncing call can see it.
				isServiceSyncing = true;
				super.onPreExecute();

				Log.i(TAG,
						"SyncSongTask in Update Location Service");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				isServiceSyncing = false;

				setNoSongText();

				// First-run chain: a limited sync is followed by the full user-data load, whose
				// onSuccess starts a full sync. A full sync instead just refreshes the current
				// user.
				if (getUsersDataAfterwards) {
					getAllUsersDataInBg();
				} else {
					if (Statics.curUserFbId != null) {

						new GetUserDetailTask(mainActivity, Statics.curUserFbId, Statics.curUserFbId, false).execute();
					}
				}

				if (!this.limitedPosting)
					Toast.makeText(MainActivity.this, "All Songs Synced", Toast.LENGTH_SHORT).show();

				// Cleared last so that a startSyncing reached later, for example from
				// getAllUsersDataInBg's onSuccess, is not blocked.
				postSongsTask = null;
			}

			@Override
			protected void onCancelled(Boolean result) {
				super.onCancelled(result);
				Log.i("MainActivity", "SyncSongTask cancelled");
				// Cancellation clears both guards, so the next refresh can start.
				isServiceSyncing = false;
				postSongsTask = null;

			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			postSongsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			postSongsTask.execute();
		}
	}

	// Shares a text of the user's artists plus the user's share link through the system chooser.
	// Nothing happens with no user or no artists. One artist uses the singular string; for 5
	// artists the first name is passed with 5 - 1 = 4 for the remaining count.
	public void onShare() {

		User curUser = Statics.getCurrentUser();

		if (curUser != null && curUser.getArtists() != null && curUser.getArtists().size() > 0) {

			String sharedUrl = "http://share.example/web/" + curUser.getUserName();

			String shareBody;

			if (curUser.getArtists().size() == 1) {
				shareBody = getString(R.string.share_user_current_user_,
						curUser.getArtists().get(0).getName());
			} else {
				shareBody = getString(R.string.share_user_current_user,
						curUser.getArtists().get(0).getName(), curUser.getArtists().size() - 1);
			}

			shareBody += "\n" + sharedUrl;

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share"));
		}
	}

	// Loads all users' data. On success it hides the loading view, refreshes the pages, reveals
	// the main UI, starts a full sync, and on first run schedules the repeating SongPostingService
	// alarm.
	private void getAllUsersDataInBg() {
		Log.d(TAG, "getAllUsersDataInBg");

		// Cancelling first means only the newest task's onSuccess changes the screen.
		if (dataTask != null) {
			dataTask.cancel(true);
		}

		dataTask = new GetUsersDataTask(this) {

			@Override
			public void onSuccess() {
				super.onSuccess();

				Log.d(TAG, "getAllUsersDataInBg onSuccess");

				if (Statics.getCurrentUser() != null) {
					// means data is being shown to the user
					viewLoading.setVisibility(View.GONE);
				}

				fillDataToFragments();

				dismissDialog();

				// This call is dropped by startSyncing's guard while another sync is still
				// running.
				startSyncing(true, false, false);

				if (prefs.getBoolean("IS_FIRST_TIME", true)) {

					Log.d("TagSyncing",
							"MainActivity :: starting SongPostingService");

					Intent intent = new Intent(MainActivity.this,
							SongPostingService.class);
					// Request code 0 and flags 0: a later call with an equal intent gets a
					// matching PendingIntent, so the alarm set with it is replaced, not added.
					PendingIntent pintent = PendingIntent.getService(
							MainActivity.this, 0, intent, 0);

					AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

					// First run after one hour, then every SERVICE_INTERVAL_HOURS hours
					alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
							Calendar.getInstance().getTimeInMillis()
									+ MILLISECONDS_IN_HOUR,
							SERVICE_INTERVAL_HOURS * MILLISECONDS_IN_HOUR,
							pintent);

				}

			}

		};

		dataTask.execute();
	}

	// Opens a user's profile and loads the user's artists. With artists cached it opens at once
	// and the task only refreshes the list. Otherwise the page opens when the task reports
	// progress value 1, using the copy now in the shared user cache. In both branches
	// OPEN_PLAYLIST_FBID is consumed if it names this user.
	private void checkUserArtistsAndOpenDetails(final User user) {

		if (user != null) {
			if (getUserArtistsTask != null)
				getUserArtistsTask.cancel(true);

			if (user.getArtists() != null
					&& user.getArtists().size() >= 1) {

				boolean openPlaylist = false;

				// The match is consumed here so the playlist auto-opens once; later visits to this
				// user show only the profile.
				if(user.getFbid().equals(OPEN_PLAYLIST_FBID)) {
					OPEN_PLAYLIST_FBID = "";
					openPlaylist = true;
				}

				openUserDetail(user, openPlaylist);

				getUserArtistsTask = new GetUserArtistListLazyLoadingTask(MainActivity.this,
						user.getFbid(), user.getID(), true, false) {

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);

						final Fragment fragment = getSupportFragmentManager()
								.findFragmentById(R.id.frame_content);

						if (fragment != null) {
							if (fragment instanceof UserDetailsFragment) {
								((UserDetailsFragment) fragment).updateArtistsList();
							}
						}

					}
				};

				getUserArtistsTask.execute();

			} else {

				getUserArtistsTask = new GetUserArtistListLazyLoadingTask(MainActivity.this,
						user.getFbid(), user.getID(), false, true) {

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);

						// Reads the user again from the shared cache, since the task may have
						// stored a fuller copy than the one passed in.
						final User newUser = Statics.getUserFromHashUsers(user.getFbid());

						if (values[0] == 1) {

							boolean openPlaylist = false;

							if(newUser.getFbid().equals(MainActivity.OPEN_PLAYLIST_FBID)) {
								MainActivity.OPEN_PLAYLIST_FBID = "";
								openPlaylist = true;
							}

							openUserDetail(newUser, openPlaylist);

						} else {
							final Fragment fragment = getSupportFragmentManager()
									.findFragmentById(R.id.frame_content);

							if (fragment != null) {
								if (fragment instanceof UserDetailsFragment) {
									((UserDetailsFragment) fragment).updateArtistsList();
								}
							}
						}
					}

				};

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getUserArtistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getUserArtistsTask.execute();
				}
			}
		}
	}

	// Chooses the page after a data reload. A current user with fewer than 1 song goes to the
	// Similar page, the loading page is replaced by the main page, and a main page already shown
	// is set again as root.
	private void fillDataToFragments() {

		final Fragment currentFragment = this.getSupportFragmentManager().findFragmentById(
				R.id.frame_content);

		if (Statics.getCurrentUser() != null
				&& Statics.getCurrentUser().getNoSong() < 1) {
			currentFrag = FRAG_SIMILAR_ME;

			setNewPage(new SimilarUserFragment());

		} else if (currentFragment instanceof LoadingFragment) {
			hasReload = false;

			MainFragment homeFragment = new MainFragment();
			homeFragment.setCurTab(0);
			setNewPage(homeFragment);

		} else if (currentFragment instanceof MainFragment) {

			MainFragment mainFragment = (MainFragment) currentFragment;
			mainFragment.getCurTab();
			setNewPage(mainFragment);
		}
	}

	// Needs GET_TASKS unless the user already declined it, then GET_ACCOUNTS, and only then calls
	// GcmRegistration.handleRegistration. Each missing permission triggers a request, and
	// onRequestPermissionsResult calls this method again, so the checks run one after another.
	private void gcmRegistration() {

		if (!isGetTasksPermissionSkipped && !hasPermission(Manifest.permission.GET_TASKS, getString(R.string.app_name) + " require permission to handle notifications", RC_GET_TASKS_PERMISSION))
			return;

		if (!hasPermission(Manifest.permission.GET_ACCOUNTS, getString(R.string.app_name) + " require permission to show notifications", RC_GET_ACCOUNTS_PERMISSION))
			return;

		new GcmRegistration(this).handleRegistration();
	}

	// Guards against asking again for the same permission while an earlier request of it is still
	// open.
	private boolean isRequestingAccountsPermission = false;
	private boolean isRequestingStoragePermission = false;
	// Set when GET_TASKS is denied, so registration goes on without it.
	private boolean isGetTasksPermissionSkipped = false;

	// Requests every listed permission not yet granted, in one system prompt or after an
	// explanation dialog when showRationale is true. Returns true only when nothing is missing,
	// and below Marshmallow it always returns true, since permissions were granted at install.
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAllRuntimePermissions(boolean showRationale, final String reasonForPermissions, final int requestCode) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.d(TAG, "checkAllRuntimePermissions");

			ArrayList<String> requiredPermissionsList = new ArrayList<>();

			requiredPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			requiredPermissionsList.add(Manifest.permission.GET_TASKS);
			requiredPermissionsList.add(Manifest.permission.GET_ACCOUNTS);

			requiredPermissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

			requiredPermissionsList.add(Manifest.permission.READ_LOGS);

			for (int i = 0; i < requiredPermissionsList.size(); i++) {

				if (checkSelfPermission(requiredPermissionsList.get(i)) == PackageManager.PERMISSION_GRANTED) {
					// The i-- keeps the index on the element that slides into the removed slot:
					// for [A, B, C] with A granted, A is removed at i = 0, i becomes -1 then 0
					// again, and B is checked next.
					requiredPermissionsList.remove(i--);
				}
			}

			if (requiredPermissionsList.size() > 0) {
				final String[] requiredPermissionsArray = new String[requiredPermissionsList.size()];

				String requiredPermissionsString = "";

				for (int i = 0; i < requiredPermissionsList.size(); i++) {
					requiredPermissionsArray[i] = requiredPermissionsList.get(i);

					// Joins the names for the log: for [A, B] this gives "A, B".
					if (!requiredPermissionsString.isEmpty())
						requiredPermissionsString += ", ";

					requiredPermissionsString += requiredPermissionsArray[i];

				}

				Log.d(TAG, "checkAllRuntimePermissions :: RequiredPermissions: " + requiredPermissionsString);

				if (showRationale) {
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.setMessage(reasonForPermissions)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(requiredPermissionsArray, requestCode);
								}

							}).create();
					alertDialog.show();
				} else {
					requestPermissions(requiredPermissionsArray, requestCode);
				}

				// False means a request is now open; the caller's work continues from
				// onRequestPermissionsResult.
				return false;
			}

		}

		return true;
	}

	// True when the permission is granted or the API level is below M. Otherwise it starts one
	// request, with an explanation dialog first when the system advises one, and returns false. A
	// storage or accounts request already open returns false without asking again.
	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasPermission(final String permission, final String reasonForPermission, final int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			int permissionCheckResult = checkSelfPermission(permission);
			if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {

				if (requestCode == RC_EXTERNAL_STORAGE_PERMISSION) {
					if (isRequestingStoragePermission)
						return false;

					isRequestingStoragePermission = true;
				} else if (requestCode == RC_GET_ACCOUNTS_PERMISSION) {
					if (isRequestingAccountsPermission)
						return false;

					isRequestingAccountsPermission = true;
				}

				if (shouldShowRequestPermissionRationale(permission)) {
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.setMessage(reasonForPermission)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(new String[]{permission}, requestCode);
								}

							}).create();
					alertDialog.show();
				} else {
					requestPermissions(new String[]{permission}, requestCode);
				}

				return false;
			}
		} else {
			return true;
		}
	}

	// The in-flight flag is cleared before the result is read, so a denied permission can be asked
	// again later.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == RC_EXTERNAL_STORAGE_PERMISSION) {
			isRequestingStoragePermission = false;
		} else if (requestCode == RC_GET_ACCOUNTS_PERMISSION) {
			isRequestingAccountsPermission = false;
		}
		// An empty result, which happens when the request was interrupted, changes nothing beyond
		// clearing the flags.
		if (grantResults != null && grantResults.length > 0) {

			if (requestCode == RC_GET_TASKS_PERMISSION) {

				// A GET_TASKS denial is recorded as skipped, and registration continues either
				// way.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					isGetTasksPermissionSkipped = true;
					Toast.makeText(this, "GET_TASKS Permission Denied", Toast.LENGTH_SHORT).show();
				}

				gcmRegistration();

			} else if (requestCode == RC_GET_ACCOUNTS_PERMISSION) {

				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					gcmRegistration();
				} else if (permissions != null && permissions.length > 0) {
					Toast.makeText(this, "GET_ACCOUNTS Permission Denied", Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == RC_EXTERNAL_STORAGE_PERMISSION) {

				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// A storage grant repeats the sync that asked for it, with the same three
					// arguments.
					startSyncing(syncingParams[0], syncingParams[1], syncingParams[2]);

				} else if (permissions != null && permissions.length > 0) {
					Toast.makeText(this, "READ_EXTERNAL_STORAGE Permission Denied", Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == RC_ALL_PERMISSIONS) {

				// After the first-run batch, the user is registered whatever was granted or
				// denied.
				sendUserFBData();
			}
		}
	}

	public EditText getEdtSearch() {
		return edt_search;
	}

	public ImageView getImvAddPlaylist() {
		return imvAddPlaylist;
	}

	// Posts a link to the user's page on the Facebook feed through the active session; the result
	// is a toast with Facebook's error message or a success notice. Nothing happens without an
	// active session.
	public void postOnWall() {
		Session session = Session.getActiveSession();
		if (session != null) {

			Bundle postParams = new Bundle();
			postParams.putString("name", "MusicMap Application");
			postParams.putString("caption", "I have uploaded the data to my app");
			postParams.putString("link", "http://203.0.113.10/users/" + prefs.getString("FB_USERNAME", ""));

			postParams.putString("place", "203682879660695");


			Request.Callback callback= new Request.Callback() {
				@Override
				public void onCompleted(Response response) {

					FacebookRequestError error = response.getError();
					if (error != null) {
						Toast.makeText(MainActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
					} else {

						Toast.makeText(MainActivity.this, "Posted to facebook!", Toast.LENGTH_SHORT).show();
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams,
				HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();

		}
	}



	// Unregisters only receivers that were created; on the logged-out path onCreate finished
	// before creating them, so they are null.
	@Override
    protected void onDestroy() {
		
		isSync = false;
		follow_fbid = null;
		
		if(getUserArtistsTask != null){
			getUserArtistsTask.cancel(true);
		}

		if(likeReceiver != null)
		{
			unregisterReceiver(likeReceiver);
		}

		if(mProcessSyncingReceiver != null)
		{
			unregisterReceiver(mProcessSyncingReceiver);
		}

		if(mNotificationBroadcastReceiver != null)
		{
			unregisterReceiver(mNotificationBroadcastReceiver);
		}

		if(mPlaylistBroadcastReceiver != null)
		{
			unregisterReceiver(mPlaylistBroadcastReceiver);
		}
		super.onDestroy();
	}
	

	// Called once the first-run setup has finished. It returns if the activity is finishing or,
	// from API 17 on, destroyed, because a fragment commit on a dead activity fails. With a
	// current user it ends first run and shows the main page; otherwise it keeps the splash and
	// loading page up.
	@SuppressLint("NewApi")
	public void loadScreenAfterDialog() {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if(isDestroyed()){
				return;
			}
		}
		if(isFinishing()){
			return;
		}

		Log.d("MainActivity", "loadScreenAfterDialog :: currentUser: " + Statics.getCurrentUser() + " fbId: " + Statics.curUserFbId);

		if(Statics.getCurrentUser() != null){
			
			// IS_FIRST_TIME is cleared only here, once a user exists, so the next launch takes the
			// returning-user path.
			edt.putBoolean("IS_FIRST_TIME", false);
			edt.commit();
			dismissDialog();
			
			MainFragment mainFragment = new MainFragment();
			mainFragment.setCurTab(0);

			setNewPage(mainFragment);

			stopLoadingAnimation();

		} else {
			
			setNewPage(new LoadingFragment());
			ll_splash_hidden.setVisibility(View.VISIBLE);

			startLoadingAnimation();
		}
	}
	
	// Refreshes the user lists on screen after the shared user cache changes: both follow tabs
	// when MainFragment is shown, or the Similar list; any other page is left as it is.
	public void refreshHashUsersList() {
		
		final Fragment currentFragment = this.getSupportFragmentManager().findFragmentById(
				R.id.frame_content);
		
		if (currentFragment != null) {
			
			if (currentFragment instanceof MainFragment) {
				
				MainFragment mf = (MainFragment) currentFragment;
				
				if (mf.getTab(0) != null
						&& mf.getTab(0) instanceof YouFollowFragment ) {
					final YouFollowFragment youFollowFragment = (YouFollowFragment) mf.getTab(0);
					youFollowFragment.refreshUsersList();
				}
				
				if (mf.getTab(1) != null
						&& mf.getTab(1) instanceof FollowYouFragment) {
					final FollowYouFragment followYouFragment = (FollowYouFragment) mf.getTab(1);
					followYouFragment.reloadData(false);
				}
				
			} else if (currentFragment instanceof SimilarUserFragment) {
				
				final SimilarUserFragment sf = (SimilarUserFragment) currentFragment;
				sf.refreshUsersList();
			}
			
		}
		
	}
	
	public void showToastOnUiThread(final String text) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
	}
	
	// Shows the sizes of PostSongToServerTask.exists and sPhones in the two HTML count texts; when
	// either collection is null the texts keep their old values, and errors are printed and
	// swallowed.
	public void setNoSongText() {
		try {
			if (PostSongToServerTask.sPhones != null
					&& PostSongToServerTask.exists != null) {

				String msg = getString(R.string.main_shared_songs_msg_6,
						PostSongToServerTask.exists.size());
				String msg1 = getString(R.string.main_shared_songs_msg_7,
						PostSongToServerTask.sPhones.size());

				tvNoSongShare.setText(Html.fromHtml(msg));
				tvNoFollowYou.setText(Html.fromHtml(msg1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reveals the main UI and stops the splash only when a current user exists; without one the
	// splash stays up.
	private void dismissDialog() {
		Log.d(TAG, "dismissDialog");

		if (Statics.getCurrentUser() != null) {

			slide.setVisibility(View.VISIBLE);
			stopLoadingAnimation();
			ll_splash_hidden.setVisibility(View.GONE);

		}
	}

	public void setHasReload(boolean val) {
		hasReload = val;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Opens the profile named by a tapped notification, from the cache or by fetching it. The
	// flags are cleared right after the fetch starts, so a later launch without notification
	// extras does not open the profile again.
	private void openUserProfileFromNotification() {
		// In case if opened from notification
		if(FROM_GCM && FB_ID_GCM != null){

			Log.i("TagNotification", TAG + " :: openUserProfileFromNotification :: FB_ID_GCM:" + FB_ID_GCM + " OPEN_PLAYLIST_GCM:" + OPEN_PLAYLIST_GCM);

			final User gcmUser = Statics.getUserFromHashUsers(FB_ID_GCM);
			if(gcmUser != null){

				openUserDetail(gcmUser, OPEN_PLAYLIST_GCM);

			} else if (Statics.curUserFbId != null) {

				GetUserDetailTask getUserDetailTask = new GetUserDetailTask(this,
						Statics.curUserFbId, FB_ID_GCM, true) {

					@Override
					protected void onPostExecute(User result) {
						super.onPostExecute(result);

						openUserDetail(result, OPEN_PLAYLIST_GCM);

					}

				};

				getUserDetailTask.execute();
			}

			FROM_GCM = false;
			OPEN_PLAYLIST_GCM = false;
		}
	}

	// Shows a user's profile on top of the current page, with its playlist opened at once if
	// asked. Unlike setNewPage it adds to the back stack, so Back returns to the page underneath.
	// It returns without change for a null user or a finishing or destroyed activity.
	@SuppressLint("NewApi")
	private void openUserDetail(User user, boolean openPlaylist) {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if(isDestroyed()){
				return;
			}
		}

		if(isFinishing()){
			return;
		}

		// The user details could not be loaded
		if (user == null) {
			return;
		}

		Log.d("TagNotification", TAG + " :: openUserDetail :: user:" + user.getFullName() + " openPlaylist:" + openPlaylist);

		setNavTitle("User's Detail");

		UserDetailsFragment fragment = new UserDetailsFragment();
		fragment.setUser(user);
		fragment.bOpenPlaylistPending = openPlaylist;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frame_content, fragment, "UserDetailFragment");
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commitAllowingStateLoss();
	}

	// The listener takes effect at once, while the icon appears 100 ms later on the view's message
	// queue.
	public void showShareAction(OnShareListener listener) {

		if (mActionShare != null)
			mActionShare.postDelayed(new Runnable() {

				@Override
				public void run() {
					mActionShare.setVisibility(View.VISIBLE);
				}

			}, 100);

		this.mOnShareListener = listener;

	}

	// Removing the listener as well means a tap that is still in the queue does nothing.
	public void hideShareAction() {
		if (mActionShare != null)
			mActionShare.setVisibility(View.GONE);

		this.mOnShareListener = null;

	}

	// Shows the text title without hiding the title image; setNewPage resets both for the next
	// page.
	public void setNavTitle(final String title) {
		tv_title_bar.setVisibility(View.VISIBLE);
		tv_title_bar.setText(title);
	}

	public void setNavTitle(final int titleRes) {
		setNavTitle(getString(titleRes));
	}

	// Spinner Starts --------------------------------

	public void CreateSpinner() {

		// Copies the fixed options into a list that the adapter and getDropDownView both read.
		final ArrayList<String> sortItems=new ArrayList<>();

		for (int i=0; i<sortOptions.length; i++)
		{

			sortItems.add(sortOptions[i]);
		}



		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {

				// Choosing "A - Z" sorts the ArtistFragment found by tag and the visible
				// UserArtistsFragment page; "Sort", including the selection the spinner reports
				// when first laid out, sorts nothing.
				String sortString = sortSpinner.getSelectedItem().toString();

				ArtistFragment fragment = (ArtistFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("ArtistFragment");

				if (fragment != null && fragment.isVisible() && sortString.contains("A - Z"))
					fragment.sortAscending();

				Fragment currentFragment = getSupportFragmentManager()
						.findFragmentById(R.id.frame_content);

				// The artist list is a page of the home or profile pager: the page on screen is the one to sort.
				if (currentFragment != null && currentFragment.getChildFragmentManager().getFragments() != null)
					for (Fragment page : currentFragment.getChildFragmentManager().getFragments())
						if (page instanceof UserArtistsFragment && page.getUserVisibleHint())
							currentFragment = page;

				// The class must be exactly UserArtistsFragment, so subclasses are not sorted
				// here.
				if(currentFragment != null && currentFragment.getClass().equals(UserArtistsFragment.class)
						&& currentFragment.isVisible() && sortString.contains("A - Z"))
					((UserArtistsFragment) currentFragment).sortAscending();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

	    ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this, R.drawable.spinner_item, sortItems){

			@SuppressLint("InflateParams")
			@Override
			public View getDropDownView(int position, View convertView,
										ViewGroup parent) {

				View v = convertView;
				// A recycled row is reused, and a new one is inflated only when none is passed in.
				if (v == null) {
					LayoutInflater myInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = myInflater.inflate(R.layout.simple_spinner_dropdown_item, null);
				}

				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				View imageView = v.findViewById(R.id.spinner_img);

				imageView.setVisibility(View.GONE);

				// Any ":False" in an item's text is removed before it is shown.
				tv.setText(sortItems.get(position).replace(":False", ""));


				// ArrayAdapter enables every item by default, so rows are white unless isEnabled
				// is overridden.
				boolean disabled = !isEnabled(position);

				if (disabled) {

					// Set the disable item text color
					tv.setTextColor(Color.GRAY);
				}
				else {

					tv.setTextColor(Color.WHITE);
				}

				return v;
			}

		};


		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortAdapter);

	}

	public void showSpinnerForSort() {
		sortSpinner.setVisibility(View.VISIBLE);
	}

	public void hideSpinnerForSort() {
		sortSpinner.setVisibility(View.GONE);
	}

	// Spins the refresh icon once every 700 ms, forever, while a sync broadcast says a sync is
	// running.
	private void startSyncNdCleanAnimation() {

		RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);

		if (mImvRefresh != null)
			mImvRefresh.startAnimation(anim);
	}

	private void stopSynchCleanAnimation() {

		// Setting the animation to null detaches it, so the spin stops when the icon is drawn
		// again.
		if (mImvRefresh != null)
			mImvRefresh.setAnimation(null);
	}

	// Implemented by pages that offer sharing; MainActivity calls onShare when the share icon is
	// tapped.
	public interface OnShareListener {
		public void onShare();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);


		// Only logs; with portrait locked in onCreate, nothing in the layout depends on
		// orientation.
		Log.d(TAG, "onConfigurationChanged :: Orientation is " + newConfig.orientation);


	}
}
