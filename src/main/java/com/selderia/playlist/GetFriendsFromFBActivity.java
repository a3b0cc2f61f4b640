/*
 * Runs a three-page onboarding screen: page 0 lists Facebook friends to invite or follow, page 1
 * lists users near the device to follow, and page 2 lists other users from a server lookup to
 * follow. currentPage decides what the single OK button does, and it decides whether late async
 * callbacks may redraw the shared list, loading view and no-data view. Skip, a completed invite
 * and a follow action all go through onSkip to onNextPage, which moves one page forward and
 * finishes the activity after page 2. Page 0 opens a Facebook session, and its status callback
 * sends two Graph requests that both append to Statics.lstFriends and then call sort(). Follows
 * started on page 1 are recorded in followeds so that page 2 can hide those users.
 */
package com.selderia.playlist;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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

public class GetFriendsFromFBActivity extends BaseActivity {
  private final String TAG = "GetFriendsFromFBActivity";
  // 0: facebook friends, 1: users around, 2: similar users
  private int currentPage = 0;

  /**
   * Adapter for page 0 only; it is rebuilt by sort() each time a friends response arrives, and
   * inviteFacebook does nothing while it is still null.
   */
  private FriendAdapter fAdapter; // facebook
  /**
   * Adapter shared by pages 1 and 2; each page replaces it, so onFollowUser always reads the
   * checks of the page on screen.
   */
  private UserSplashAdapter adapter; // users
  private ListView list;
  ImageView noData;
  /**
   * IDs of users that onFollowUser started following; goToThirdPage uses it to mark those users as
   * followed before filtering.
   */
  private ArrayList<Integer> followeds;
  TextView pageId;

  private View layoutLoading;
  private GetAroundMeTask task;

  FollowUserTask followUserTask;
  GetUserByTypeTask getUserByTypeTask;

  private Button btnOkSplash;
  private TextView tv;
  /**
   * Preferences from Statics.getMusicMapPrefs supply USER_ID and FB_ID, and they receive the last
   * known coordinates on page 1.
   */
  private SharedPreferences prefs;
  private SharedPreferences.Editor edt;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    init();
    goToFirstPage();
  }

  private void init() {
    // Resets the shared friend list on every create, because both Graph callbacks only append to
    // it. countUseApps stays -1 until the /me/friends response sets it.
    Statics.lstFriends = new ArrayList<FacebookFriend>();
    Statics.countUseApps = -1;
    prefs = Statics.getMusicMapPrefs(this);
    edt = prefs.edit();

    noData = (ImageView) findViewById(R.id.no_data);
    list = (ListView) findViewById(R.id.list_splash);

    tv = (TextView) findViewById(R.id.tv_splash);
    Typeface tf = Typeface.createFromAsset(getAssets(), "open_sans_regular.ttf");
    tv.setTypeface(tf);

    layoutLoading = findViewById(R.id.layoutLoading);
    btnOkSplash = (Button) findViewById(R.id.btnOkSplash);

    followeds = new ArrayList<Integer>();
    pageId = (TextView) findViewById(R.id.pageId);
  }

  /**
   * Called by the layout and internally with a null View; onNextPage ignores the argument.
   */
  public void onSkip(View v) {
    stopCDT();
    onNextPage();
  }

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
   * Splits the checked friends. A friend who uses the app and is found in Statics' user map is
   * followed at once through FollowUserTask and marked followed locally; the uid of every other
   * friend joins a comma-separated list for the Facebook request dialog. Example: checked A (app
   * user, in map), B and C (not app users) leads to a follow for A and a "to" value of "B,C". With
   * nothing checked, only a toast shows and the page stays.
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
              followUserTask =
                  new FollowUserTask(this, Statics.getCurrentUser().getID(),
                      Statics.getUserFromHashUsers(f.getUid()).getID(), 1, false);
              followUserTask.execute();
            } else {
              // The first uid goes in without a separator, so the list never starts with a comma.
              if (users.length() == 0) {
                users += f.getUid();
              } else {
                users += ("," + f.getUid());
              }
            }
          } else {
            if (users.length() == 0) {
              users += f.getUid();
            } else {
              users += ("," + f.getUid());
            }
          }
        }

        if (users.length() > 0) {
          Bundle params = new Bundle();
          params.putString("message",
              "Hey. I'm using SeldeRia. Download the app for free to see what music I'm listening to right now.");
          params.putString("to", users);
          showDialogWithoutNotificationBarNew(params);

        }

        // The toast and the page change run as soon as the dialog is shown; the dialog's own
        // listener reports the real outcome later.
        if (users.length() > 0) {
          Statics.showToast(this, "Your request has been sent");
          onSkip(null);
          return;
        } else {
          if (i > 0) {
            Statics.showToast(this, "Your request has been sent");
            onSkip(null);
            return;
          }
          // Reached when no uid was collected, so no dialog opened; the screen still moves on.
          onSkip(null);
        }
      } else {
        Statics.showToast(this, "No friend seleted!");
      }

    }
  }


  /**
   * Builds a requests dialog on the active session. Its listener maps the outcome: a cancel
   * exception gives "Request cancelled", any other error gives "Network Error", and a result with
   * a "request" id gives "Request sent". A result with no id means the dialog closed without
   * sending, so it also shows "Request cancelled".
   */
  private void showDialogWithoutNotificationBarNew(Bundle params) {
    WebDialog requestsDialog =
        (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

              @Override
              public void onComplete(Bundle values, FacebookException error) {
                if (error != null) {
                  if (error instanceof FacebookOperationCanceledException) {
                    Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT)
                        .show();
                  } else {
                    Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT)
                        .show();
                  }
                } else {
                  final String requestId = values.getString("request");
                  if (requestId != null) {
                    Toast.makeText(getApplicationContext(), "Request sent", Toast.LENGTH_SHORT)
                        .show();
                  } else {
                    Toast.makeText(getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT)
                        .show();
                  }
                }
              }

            }).build();
    requestsDialog.show();
  }

  /**
   * Follows only users who are checked and not already followed, and only when a USER_ID above 0
   * is stored (the default is 0). The toast shows whenever anything is checked, even if no follow
   * started. The page always advances, even with nothing checked.
   */
  private void onFollowUser() {
    int userId = prefs.getInt("USER_ID", 0);
    if (adapter != null && adapter.getCheckeds().size() > 0) {
      for (User u : adapter.getCheckeds()) {
        if (!u.isFollowed() && userId > 0) {
          followUserTask = new FollowUserTask(this, userId, u.getID(), 1, false);
          followUserTask.execute();
          followeds.add(u.getID());
        }
      }
      Statics.showToast(this, "Your request has been sent");
    }
    onSkip(null);
  }

  public static List<String> getFacebookPermissions() {
    List<String> permissions = new ArrayList<String>();
    permissions.add("email");
    return permissions;
  }

  private void goToFirstPage() {
    currentPage = 0;
    tv.setText("Getting facebook friends...");
    btnOkSplash.setText("Invite");
    layoutLoading.setVisibility(View.VISIBLE);
    list.setVisibility(View.GONE);
    noData.setVisibility(View.GONE);

    // allowLoginUI is true, so openActiveSession always opens a session and statusCallback will
    // run for its state changes.
    openActiveSession(this, true, statusCallback, getFacebookPermissions());
  }

  /**
   * Both fetchers check session.isOpened(), so a state change of a session that is not open sends
   * no request.
   */
  private Session.StatusCallback statusCallback = new Session.StatusCallback() {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      getFriends(session);
      getFriendsUser(session);
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Hands the login UI's result to the session that openActiveSession set as active, so its open
    // request can complete.
    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
  }

  /**
   * Builds a new session and opens it for reading when a cached token was loaded or login UI is
   * allowed. Otherwise it returns null and leaves the active session unchanged.
   */
  public static Session openActiveSession(Activity activity, boolean allowLoginUI,
      Session.StatusCallback callback, List<String> permissions) {
    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions)
        .setCallback(callback);
    Session session = new Session.Builder(activity).build();
    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
      Session.setActiveSession(session);
      session.openForRead(openRequest);
      return session;
    }
    return null;
  }

  /**
   * Fetches /me/friends, the friends who use the app. Each entry becomes a FacebookFriend flagged
   * true, with a picture URL built from the Graph base, the id and "/picture?type=normal".
   * countUseApps is set to the number of entries. A null GraphObject returns before sort(); a JSON
   * error is logged and sort() still runs.
   */
  private void getFriendsUser(Session session) {
    if (session.isOpened()) {
      Request request = new Request(session, "/me/friends", null, HttpMethod.GET, new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
          JSONObject jsonObject;
          try {
            GraphObject graphObject = response.getGraphObject();
            if (graphObject == null) {
              return;
            }
            jsonObject = graphObject.getInnerJSONObject();
            Log.d(TAG, "FB_FRIENDS : " + jsonObject.toString());

            JSONArray fFriends = jsonObject.getJSONArray("data");
            Statics.countUseApps = fFriends.length();
            for (int i = 0; i < fFriends.length(); i++) {
              JSONObject object = fFriends.getJSONObject(i);
              if (object.getString("id").equals(prefs.getInt("USER_ID", 0))) {
                return;
              }
              FacebookFriend friend =
                  new FacebookFriend(object.getString("id"), object.getString("name"),
                      Statics.url("https://graph.facebook.com/") + object.getString("id") + "/picture?type=normal", true);
              Statics.lstFriends.add(friend);
            }
          } catch (JSONException ex) {
            ex.printStackTrace();
          }
          sort();
        }
      });
      request.executeAsync();
    }
  }


  /**
   * Fetches /me/invitable_friends after a connectivity check. Entries are flagged false and take
   * their picture from picture.data.url.
   */
  private void getFriends(Session session) {
    if (session.isOpened()) {
      if (!Statics.isNetworkConnected(this)) {
        Statics.showToast(this, "No internet connection!");
        return;
      }
      Request request =
          new Request(session, "/me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
              JSONObject jsonObject;
              try {
                GraphObject graphObject = response.getGraphObject();
                if (graphObject == null) {
                  return;
                }
                jsonObject = graphObject.getInnerJSONObject();
                Log.d(TAG, "FB_FRIENDS : " + jsonObject.toString());

                JSONArray fFriends = jsonObject.getJSONArray("data");

                for (int i = 0; i < fFriends.length(); i++) {
                  JSONObject object = fFriends.getJSONObject(i);
                  if (object.getString("id").equals(prefs.getInt("USER_ID", 0))) {
                    return;
                  }
                  // An entry without that nested picture is dropped alone; the loop carries on
                  // with the rest.
                  try {
                    FacebookFriend friend =
                        new FacebookFriend(object.getString("id"), object.getString("name"),
                            object.getJSONObject("picture").getJSONObject("data").getString("url"),
                            false);
                    Statics.lstFriends.add(friend);
                  } catch (Exception ex) {

                  }
                }
              } catch (JSONException ex) {
                ex.printStackTrace();
              }
              sort();
            }
          });
      request.executeAsync();
    }
  }

  /**
   * Runs after each of the two responses, so the list is re-sorted with FriendSort and the adapter
   * rebuilt twice. The second response shows the merged list. The UI changes only while page 0 is
   * showing; a response that arrives later just sorts the list. Any exception is swallowed.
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
          fAdapter = new FriendAdapter(this, Statics.countUseApps);
          list.setAdapter(fAdapter);
        }

        tv.setText(Html
            .fromHtml("Let's Start. Who's Playlist would you like to view? <br/><b>Pick 3 Friends</b>"));
      }

    } catch (Exception ex) {

    }
  }


  private LocationManager mLocationManager;

  /**
   * Before API 23 permissions are granted at install, so the method returns true; from API 23 on
   * it checks fine location at runtime.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean hasLocationPermission() {
    boolean hasPermission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int check = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
      hasPermission = check == PackageManager.PERMISSION_GRANTED;
    }
    return hasPermission;
  }

  /**
   * Takes the last GPS fix if GPS is enabled, otherwise the last network fix, and stores the
   * longitude and latitude as strings. With no fix it falls back to the current user's lon/lat and
   * passes byFB=true to GetAroundMeTask. With neither, the stored values stay as they were.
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

      Location location = null;
      if (hasLocationPermission()) {
        mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) {
          location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Check network enable
        if (location == null) {
          // Check network provider is enabled or not
          boolean isNetworkEnabled =
              mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
          if (isNetworkEnabled) {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          }
        }
      }
      boolean byFB = false;

      if (location != null) {
        edt.putString("LAST_LONGITUDE", location.getLongitude() + "");
        edt.putString("LAST_LATITUDE", location.getLatitude() + "");

        // commit() writes synchronously, so the coordinates are saved before the task is built.
        edt.commit();
      } else if (Statics.getCurrentUser() != null) {
        // Get FB Location
        byFB = true;
        edt.putString("LAST_LONGITUDE", Statics.getCurrentUser().getLon() + "");
        edt.putString("LAST_LATITUDE", Statics.getCurrentUser().getLat() + "");

        edt.commit();
      }

      // The result is used only while page 1 is still showing, since Skip may have moved on. A
      // null list leaves the loading view up; an empty list shows no-data.
      task = new GetAroundMeTask(this, GetAroundMeTask.WITHOUT_FOLLOW, byFB) {
        @Override
        public void onSuccess(ArrayList<User> us) {
          super.onSuccess(us);
          if (currentPage == 1) {
            if (us != null) {
              layoutLoading.setVisibility(View.GONE);
              list.setVisibility(View.VISIBLE);
              tv.setText(Html
                  .fromHtml("You can also find music <font color=\"#0394c9\">around you</font>.<br/>Download the app with your friends with you to instantly view their playlists"));
              if (us.size() == 0) {
                list.setVisibility(View.GONE);
                layoutLoading.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
                return;
              }
              noData.setVisibility(View.GONE);
              adapter = new UserSplashAdapter(GetFriendsFromFBActivity.this, us);
              list.setAdapter(adapter);
            }
          }
        }
      };
      task.execute();
    } catch (Exception ex) {
      ex.printStackTrace();
      list.setVisibility(View.GONE);
      layoutLoading.setVisibility(View.GONE);
      noData.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Asks GetUserByTypeTask for type 2 with the stored FB_ID.
   */
  private void goToThirdPage() {
    try {
      currentPage = 2;
      pageId.setText("3 of 3");

      layoutLoading.setVisibility(View.VISIBLE);
      list.setVisibility(View.GONE);
      noData.setVisibility(View.GONE);

      getUserByTypeTask =
          new GetUserByTypeTask(this, prefs.getString("FB_ID", ""), 2) {
            // Ignores the result string and builds the list from Statics.getHashUsers(). Users in
            // followeds are marked followed, then only unfollowed users whose fbid differs from
            // FB_ID are kept. Example: a map holding self, A (in followeds) and B shows only B.
            @Override
            protected void onPostExecute(String result) {
              super.onPostExecute(result);
              try {
                tv.setText(Html
                    .fromHtml("We're now comparing your playlist with others to help you <font color=\"#0394c9\">discover new music</font>. Try following these folks"));

                ArrayList<User> users = new ArrayList<User>();
                Collection<User> hashUsers = Statics.getHashUsers().values();
                for (User u : hashUsers) {
                  if (followeds.contains(u.getID())) {
                    u.setFollowed(true);
                  }
                  if (!u.isFollowed() && !u.getFbid().equals(prefs.getString("FB_ID", ""))) {
                    users.add(u);
                    Log.d(TAG, "USER : " + u.getFirstName());
                  }
                }

                if (users.size() == 0) {
                  list.setVisibility(View.GONE);
                  layoutLoading.setVisibility(View.GONE);
                  noData.setVisibility(View.VISIBLE);
                  return;
                }

                noData.setVisibility(View.GONE);
                layoutLoading.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);

                adapter = new UserSplashAdapter(GetFriendsFromFBActivity.this, users);
                list.setAdapter(adapter);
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
   * Cancels the previous page's loading task before starting the next one; the follows that Invite
   * and Follow started go on. Leaving page 2 cancels the loading tasks and closes the screen.
   */
  private void onNextPage() {
    switch (currentPage) {
      case 0:
        Log.i(TAG, "onNextPage :: go to 2nd page");
        goToSecondPage();
        break;
      case 1:
        Log.i(TAG, "onNextPage :: go to 3rd page");
        if (task != null) {
          task.cancel(true);
        }
        goToThirdPage();
        break;
      case 2:
        Log.i(TAG, "onNextPage :: end");
        if (task != null) {
          task.cancel(true);
        }
        if (getUserByTypeTask != null) {
          getUserByTypeTask.cancel(true);
        }
        finish();
        break;
    }
  }

  /**
   * Every touch anywhere on the screen passes through stopCDT before normal dispatch.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    stopCDT();
    return super.dispatchTouchEvent(ev);
  }

  private void stopCDT() {
  }

  @Override
  public void onBackPressed() {
    // Back is disabled on this screen
  }

  /**
   * Logs, then finishes as usual; onNextPage calls this to close the screen after page 2.
   */
  @Override
  public void finish() {
    Log.i(TAG, "finish");
    super.finish();
  }

  /**
   * Logs and returns the framework's answer unchanged.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public boolean isDestroyed() {
    Log.i(TAG, "isDestroyed");
    return super.isDestroyed();
  }

  /**
   * Logs and returns the framework's answer unchanged.
   */
  @Override
  public boolean isFinishing() {
    Log.i(TAG, "isFinishing");
    return super.isFinishing();
  }
}
