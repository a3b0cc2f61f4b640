/*
 * Lets the user pick Facebook friends to invite or follow. When the view is created it opens or
 * reuses the active Facebook session. It then either reuses the shared Statics.lstFriends list or,
 * when that list is null or empty and the network is up, runs two Graph requests at once:
 * getFriends fills the list from /me/invitable_friends with friends not using the app, and
 * getFriendsUser adds /me/friends entries marked as app users. Each callback sets its own flag in
 * a finally block, and whichever finishes second calls sort, which orders the list and builds the
 * adapter. The invite button hands the checked friends to sendInvites, which follows some of them
 * and sends requests to the rest.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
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
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.FacebookFriend;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.FriendAdapter;
import com.selderia.playlist.providers.FollowUserTask;
import com.selderia.playlist.utils.FriendSort;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "InviteFriendFragment";
    private Context mContext;
    private Button btn_skip, btn_invite;
    private ListView list;
    private FriendAdapter fAdapter;
    private MainActivity m;
    /**
     * Passed to the session open calls and set in onCreateView to a SessionStatusCallback, which
     * reloads both friend lists on each call.
     */
    private Session.StatusCallback statusCallback;
    private View loadingLayout;
    private SharedPreferences prefs;
    /**
     * Completion flags for getFriendsUser and getFriends; sort runs only once both are true.
     */
    private boolean isUseApp, isUseNonApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.activity_invite_friends, container, false);
        Session session = Session.getActiveSession();
        // A session that exists but is neither opened nor closed is opened for reading from this
        // fragment; in every other case openActiveSession is asked to open one, with the login UI
        // allowed.
        if (session != null && !session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)
                    .setCallback(statusCallback));
        } else {
            Session.openActiveSession(mContext, this, true, statusCallback);
        }
        if (this.mContext != null) {
            // The cast requires the hosting activity to be MainActivity, which is used for page
            // changes and the follow screen.
            m = (MainActivity) mContext;
            prefs = Statics.getMusicMapPrefs(mContext);
            loadingLayout = v.findViewById(R.id.loadingLayout);
            statusCallback = new SessionStatusCallback();
            list = (ListView) v.findViewById(R.id.list_invite);

            // A non-empty cached list from an earlier visit is shown at once. A null or empty one
            // is fetched again, unless there is no network, in which case the spinner is hidden
            // and a toast is shown.
            if (Statics.lstFriends != null) {
                if (Statics.lstFriends.size() > 0) {
                    loadingLayout.setVisibility(View.GONE);
                    // The adapter is given Statics.countUseApps, not the list itself.
                    fAdapter = new FriendAdapter(mContext, Statics.countUseApps);
                    list.setAdapter(fAdapter);
                } else {
                    if (!Statics.isNetworkConnected(getActivity())) {
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "Network unavaiable!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // getFriends must come first, because it replaces Statics.lstFriends with
                        // a new list that getFriendsUser's callback then appends to.
                        getFriends();
                        getFriendsUser();
                    }
                }
            } else {
                if (!Statics.isNetworkConnected(getActivity())) {
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Network unavaiable!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    getFriends();
                    getFriendsUser();
                }
            }

            btn_skip = (Button) v.findViewById(R.id.btn_skip);
            btn_invite = (Button) v.findViewById(R.id.btn_invite);
            btn_skip.setOnClickListener(this);
            btn_invite.setOnClickListener(this);
            // Both flags start false, so neither callback sorts until the other has also finished.
            isUseApp = false;
            isUseNonApp = false;
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_skip) {
            // Skip leaves this screen for MainFragment through MainActivity.
            m.setNewPage(new MainFragment());
        } else if (v.getId() == R.id.btn_invite) {
            // Invite does nothing until an adapter exists, that is, until a non-empty friend list
            // has been loaded.
            if (fAdapter != null)
                sendInvites();
        }
    }

    private void sendInvites() {
        String users = "";
        Vector<FacebookFriend> friends = fAdapter.getCheckeds();
        Vector<FacebookFriend> friendsUseApp = new Vector<FacebookFriend>();
        
        // An empty selection only shows a toast.
        if (friends.size() >= 1) {
            int setFollowCount = 0;
            for (FacebookFriend friend: friends) {
                // User has already installed the app
                if (friend.isUseApp()) {
                	friendsUseApp.add(friend);
                	
                	// An app-using friend already in the users map is marked followed, counted and
                	// followed through FollowUserTask from the current user; one not in the map is
                	// invited like a friend who does not use the app. For checked friends A (app
                	// user, in the map), B (app user, not in the map) and C (not using the app), A
                	// is followed, users becomes "B,C" and setFollowCount is 1.
                	if ((Statics.containsKeyInHashUsers(friend.getUid())) ){
                		Statics.getUserFromHashUsers(friend.getUid()).setFollowed(true);
                		setFollowCount++;
                		new FollowUserTask(mContext, Statics.getCurrentUser().getID(),
                                Statics.getUserFromHashUsers(friend.getUid()).getID(), 1, false)
                                .execute();
                	} else{
                		// The first id is added bare and later ones with a leading comma, which
                		// gives a comma-separated list with no trailing comma.
                		if (users.length() == 0)
                			users += friend.getUid();
                		else
                			users += "," + friend.getUid();
                	}
                // User hasn't installed the app
                } else {
                    if (users.length() == 0)
                        users += friend.getUid();
                    else
                        users += "," + friend.getUid();
                }
            }
            // When there is any id to invite, the Facebook requests dialog opens with the ids in
            // its to parameter.
            if (users.length() > 0) {
                Log.i("TagFB","InviteFriendFragment :: sendInvites :: inviting users: " + users);
                Bundle params = new Bundle();
                params.putString("message", "Hey. I'm using SeldeRia. Download the app for free to see what music I'm listening to right now.");
                params.putString("to", users);
                showDialogWithoutNotificationBarNew(params);
                Statics.showToast(mContext, "Sending your request...");
                MainActivity m = (MainActivity) mContext;
                // onYouFollow runs right after the dialog is shown, without waiting for its
                // result.
                m.onYouFollow(null);
            } else {
                Log.i("TagFB","InviteFriendFragment :: sendInvites :: all selected users are already using app");
                // With nothing to invite, the sent toast appears only if at least one follow was
                // started.
                if (setFollowCount > 0)
                    Statics.showToast(mContext, "Your request has been sent");
                MainActivity m = (MainActivity) mContext;
                m.onYouFollow(null);
            }
        }
        else Statics.showToast(mContext, "No friend seleted!");
    }
    
    /**
     * Builds a Facebook requests dialog from params on the active session and reports its outcome
     * as a toast.
     */
    private void showDialogWithoutNotificationBarNew(Bundle params) {
        Log.d("TagFB","InviteFriendFragment :: showDialogWithoutNotificationBarNew");
        
        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
                Session.getActiveSession(),
                params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException error) {
                try {
                    if (error != null) {
                        Log.e("TagFB", "InviteFriendFragment :: WebDialog :: onComplete :: error: " + error.toString());
                        if (error instanceof FacebookOperationCanceledException) {
                            Toast.makeText(getActivity()
                                    .getApplicationContext(),
                                    "Request cancelled", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(getActivity()
                                    .getApplicationContext(),
                                    "Network Error",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // With no error, the request id in the result bundle decides the message:
                        // present means the request was sent, absent means the dialog closed
                        // without sending.
                        final String requestId = values.getString("request");
                        Log.i("TagFB", "InviteFriendFragment :: WebDialog :: onComplete :: requestId: " + requestId);
                        if (requestId != null) {
                            Toast.makeText(
                                    mContext,
                                    "Request sent",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(
                                    mContext,
                                    "Request cancelled",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception raised while showing the toasts, such as from getActivity()
                    // returning null once the fragment is detached, is only printed.
                    e.printStackTrace();
                }
            }
        }).build();
        requestsDialog.show();
    }
    
    /**
     * Appends the friends returned by /me/friends to Statics.lstFriends, each marked as using the
     * app, with a picture address built from the Graph base address, the id and
     * /picture?type=normal.
     */
    private void getFriendsUser(){
    	Log.d("TagFB", "InviteFriendFragment :: getFriendsUser");
    	Session session = Session.getActiveSession();
        Request request = new Request(session,
                "/me/friends", null, HttpMethod.GET,
                new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) {
                        Log.d("TagFB", "InviteFriendFragment :: getFriendsUser :: onCompleted");
                        try {
                            GraphObject graphObject = response
                                    .getGraphObject();
                            // A response without a graph object (a failed request) adds nothing, and
                            // still counts as done below.
                            if (graphObject == null) {
                                Log.e("TagFB", "InviteFriendFragment :: getFriendsUser :: graphObject is null");
                                return;
                            }
                            JSONObject jsonObject = graphObject.getInnerJSONObject();
                            Log.i("TagFB", "InviteFriendFragment :: getFriendsUser :: jsonObject: " + jsonObject.toString());
                            JSONArray jsonarray = jsonObject
                                    .getJSONArray("data");
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject elem = jsonarray.getJSONObject(i);
                                if (elem.getString("id").equals(prefs.getInt("USER_ID", 0))) {
                                    return;
                                } else {
                                    Statics.lstFriends.add(new FacebookFriend(elem.getString("id"),
                                            elem.getString("name"),
                                            Statics.url("https://graph.facebook.com/") + elem.getString("id") + "/picture?type=normal",
                                            true));
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } finally {
                            // Marks this half done and sorts if getFriends has already finished;
                            // if it has not, getFriends' callback will sort.
                            isUseApp = true;
                            if (isUseNonApp) {
                                sort();
                            }
                        }
                    }
                });
        // The request runs asynchronously, so its callback fires later, after onCreateView has
        // returned.
        request.executeAsync();
    }
    
    /**
     * Starts a fresh shared friend list and fills it from /me/invitable_friends, each friend
     * marked as not using the app, with the picture address read from picture.data.url.
     */
    private void getFriends() {
        Log.d("TagFB", "InviteFriendFragment :: getFriends");
        // Replacing the list here discards entries from any earlier load before either callback
        // adds new ones.
        Statics.lstFriends = new ArrayList<FacebookFriend>();
        Session session = Session.getActiveSession();
        Request request = new Request(session,
                "/me/invitable_friends", null, HttpMethod.GET,
                new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) {
                        Log.d("TagFB", "InviteFriendFragment :: getFriends :: onCompleted");
                        try {
                            GraphObject graphObject = response
                                    .getGraphObject();
                            if (graphObject == null) {
                                Log.e("TagFB", "InviteFriendFragment :: getFriends :: graphObject is null");
                                return;
                            }
                            JSONObject jsonObject = graphObject.getInnerJSONObject();
                            Log.i("TagFB", "InviteFriendFragment :: getFriends :: jsonObject: " + jsonObject.toString());
                            JSONArray jsonarray = jsonObject
                                    .getJSONArray("data");
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject elem = jsonarray.getJSONObject(i);
                                if (elem.getString("id").equals(prefs.getInt("USER_ID", 0))) {
                                    return;
                                } else {
                                    Statics.lstFriends.add(new FacebookFriend(elem.getString("id"),
                                            elem.getString("name"),
                                            elem.getJSONObject("picture").getJSONObject("data").getString("url"),
                                            false));
                                }
                            }
                        } catch (JSONException ex) {
                            // A JSONException part way through the array keeps the entries added
                            // so far; the finally block still marks this half done.
                            ex.printStackTrace();
                        } finally {
                            isUseNonApp = true;
                            if (isUseApp) {
                                sort();
                            }
                        }
                    }
                });
        request.executeAsync();
    }
    
    /**
     * Orders the shared list with FriendSort and hides the spinner. The adapter is built only for
     * a non-empty list while attached, so an empty result leaves the list without an adapter and
     * the invite button inactive.
     */
    private void sort() {
        Collections.sort(Statics.lstFriends, new FriendSort());
        loadingLayout.setVisibility(View.GONE);
        if (Statics.lstFriends.size() > 0 && mContext != null) {
            fAdapter = new FriendAdapter(mContext, Statics.countUseApps);
            list.setAdapter(fAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the view from its parent before the base class tears it down.
        if (getView() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        super.onDestroyView();
    }

    /**
     * Called by the Facebook session on its state changes. Each call starts both friend loads
     * again when the network is up, which also resets the shared list; with no network it hides
     * the spinner and shows a toast.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            Log.i("TagFB", "InviteFriendFragment :: SessionStatusCallback :: call :: state:" + state);
            if (!Statics.isNetworkConnected(getActivity())) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Network unavaiable!",
                        Toast.LENGTH_SHORT).show();
            } else {
                getFriends();
                getFriendsUser();
            }
        }
    }

}
