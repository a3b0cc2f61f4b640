/*
 * Shows the users the current user follows, read from the shared user cache in Statics, sorted
 * with UserSort and displayed through a UserAdapter. After the activity is created, init wires
 * three buttons that open other pages through MainActivity, fills the list from the cache, and
 * starts a GetUserByTypeTask when Statics.isFollowingLoaded is false; that task reports back
 * through onStartGetData, onGotData and onError. Tapping a row loads that user's artists from the
 * database, then checkUserSongsCount decides whether to fetch artists over the network before
 * UserDetailsFragment is shown. The users list, the adapter and selectedUser are shared by these
 * callbacks, and onDestroyView cancels the three tracked tasks.
 */
package com.selderia.playlist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.UserAdapter;
import com.selderia.playlist.providers.GetUserArtistListFromDBTask;
import com.selderia.playlist.providers.GetUserArtistListLazyLoadingTask;
import com.selderia.playlist.providers.GetUserByTypeTask;
import com.selderia.playlist.providers.GetUserPlaylistsListTask;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.UserSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class YouFollowFragment extends Fragment implements GetUserByTypeTask.GetDataListener {

    private final String TAG = "YouFollowFragment";

    /**
     * The same object as mActivity, typed as Activity; the tasks and toasts use it as their
     * context.
     */
    private Activity mContext;

    private View mLoadingLayout;
    private Button find_similar, find_fb_friend, find_by_name;

    /**
     * Kept from onAttach so getFragmentActivity can still return an activity when getActivity()
     * gives null.
     */
    private FragmentActivity mActivity;

    private ListView list;
    private LinearLayout group_find;
    private UserAdapter uAdapter;
    /**
     * Backs the adapter, and the click listener indexes into it; onGotData replaces it with a new
     * list and builds a new adapter at the same time, so positions stay in step.
     */
    private ArrayList<User> users;
    private GetUserByTypeTask mTask;
    /**
     * The row last tapped; checkUserSongsCount reads it after the database task finishes, and the
     * lazy-loading progress handler reassigns it from the cache.
     */
    private User selectedUser;

    private GetUserArtistListLazyLoadingTask getUserArtistsTask;
    private GetUserArtistListFromDBTask getArtistsFromDbTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;
        mContext = activity;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null root means no parent layout params are applied to the root view,
        // which is why the lint warning is suppressed.
        return inflater.inflate(R.layout.activity_you_follow, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init calls getView(), which only returns the view once onCreateView has returned, so it
        // runs here and not earlier.
        init();
    }

    private void init() {

        list = (ListView) getView().findViewById(R.id.list_you_follow);

        mLoadingLayout = getView().findViewById(R.id.loadingLayout);
        // Stays hidden until onStartGetData shows it for an empty list.
        mLoadingLayout.setVisibility(View.GONE);

        group_find = (LinearLayout) getView().findViewById(R.id.group_find);
        find_similar = (Button) group_find.findViewById(R.id.btn_find_similar);
        find_fb_friend = (Button) group_find.findViewById(R.id.btn_find_fb_friend);
        find_by_name = (Button) group_find.findViewById(R.id.btn_find_by_name);

        find_similar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity m = (MainActivity) getActivity();
                m.setNewPage(new SimilarUserFragment());
            }
        });

        find_fb_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity m = (MainActivity) getActivity();
                m.setNewPage(new InviteFriendFragment());
            }
        });

        find_by_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity m = (MainActivity) getActivity();
                m.setNewPage(SearchFragment.newInstance(2));
            }
        });


        list.setVisibility(View.VISIBLE);

        users = new ArrayList<User>();
        int hashUsersSize = Statics.getHashUsers().size();
        Log.i(TAG, "hashUsersSize:" + hashUsersSize);

        Set<String> fbIds = Statics.getHashUsers().keySet();

        // Any cached user whose getID() matches one already added is skipped, so a user stored
        // under several keys is listed once; the inner scan makes this quadratic in the number of
        // followed users.
        for (String key : fbIds) {
            User user = Statics.getUserFromHashUsers(key);
            if (user != null && user.isFollowed()) {
                boolean skipUser = false;
                for(int i=0; i < users.size(); i++) {
                    if(users.get(i).getID() == user.getID()) {
                        skipUser = true;
                        break;
                    }
                }
                if(!skipUser)
                    users.add(user);
            }
        }

        Log.i(TAG, "Followings Users size:" + users.size());

        Collections.sort(users, new UserSort());
        uAdapter = new UserAdapter(getActivity(), users, "YouFollowFragment::init");
        list.setAdapter(uAdapter);


        // With nothing followed, the find buttons replace the empty list.
        if (users.size() < 1 ) {
            group_find.setVisibility(View.VISIBLE);
        } else {
            group_find.setVisibility(View.GONE);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // The listener reads the field, not a captured list, so after onGotData swaps in a
                // new list the position still matches what the adapter shows.
                selectedUser = users.get(pos);

                if(selectedUser != null) {
                    // Looks the row up again in the cache by fbid, so the later tasks work on the
                    // same instance that the lazy-loading progress handler reads back; the list
                    // entry is the fallback.
                    selectedUser = Statics.getUserFromHashUsers(selectedUser.getFbid());
                    if(selectedUser == null) {
                        //Incase we didn't find user in the HashMap of users, lets get it from our user List(users)
                        selectedUser = users.get(pos);
                    }
                }
                if(selectedUser != null) {
                    getUserArtistsFromDB();
                } else {
                    Log.e(TAG, "Selected User is Null :: pos:" + pos + " users size:" + users.size());
                    Toast.makeText(mContext, "Selected User is Null :: pos:" + pos + " users size:" + users.size(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When following is already loaded, the cached list stands and no network fetch starts.
        if (!Statics.isFollowingLoaded)
            getData();
    }

    /**
     * Rebuilds the list of followed users from the cached users and refreshes the view.
     */
    public void refreshUsersList() {
        int index, top;
        if (getActivity() == null)
            return;

        // refreshUsersList is public and may be called before init has run, so the list and
        // adapter are created here if missing.
        if (users == null) {
            users = new ArrayList<>();
            uAdapter = new UserAdapter(getActivity(), users, "YouFollowFragment::refreshUsersList");

            // The ListView may not be created yet when this method is invoked.
            if(list != null)
                list.setAdapter(uAdapter);
        }

        if (uAdapter == null) {
            uAdapter = new UserAdapter(getActivity(), users, "YouFollowFragment::refreshUsersList");

            // The ListView may not be created yet when this method is invoked.
            if(list != null)
                list.setAdapter(uAdapter);
        }

        // The list is cleared once a followed user is found, or after the loop if the cache holds
        // none.
        boolean doClear = true;

        // Unlike init, this rebuild does not skip entries with a duplicate ID.
        Set<String> fbIds = Statics.getHashUsers().keySet();
        for (String key : fbIds) {
            User user = Statics.getUserFromHashUsers(key);
            if (user != null && user.isFollowed()) {

                if (doClear) {
                    doClear = false;
                    users.clear();
                }

                users.add(user);
            }
        }
        if (doClear)
            users.clear();
        Collections.sort(users, new UserSort());

        mLoadingLayout.setVisibility(View.GONE);

        if (users.size() < 1) {
            group_find.setVisibility(View.VISIBLE);
        } else {
            group_find.setVisibility(View.GONE);
        }

        // Keeps the first visible row and its pixel offset; for example index 5 with top -30
        // brings row 5 back, scrolled 30 pixels up, after the data changes.
        if (uAdapter != null) {
            // Save ListView scroll state
            index = list.getFirstVisiblePosition();

            View v = list.getChildAt(0);
            top = (v == null) ? 0 : (v.getTop());

            uAdapter.notifyDataSetChanged();

            // Restore previous state (including selected item index and
            // scroll position)
            list.setSelectionFromTop(index, top);
        }
    }

    //Gets User's Artist list from database
    private void getUserArtistsFromDB() {

        // The anonymous subclass chains checkUserSongsCount to run once the database load is done.
        getArtistsFromDbTask = new GetUserArtistListFromDBTask(mContext, selectedUser) {
            @Override
            protected void onPostExecute(User result) {
                super.onPostExecute(result);

                checkUserSongsCount();
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getArtistsFromDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getArtistsFromDbTask.execute();
        }
    }

    private void checkUserSongsCount() {
        // Sums songs over all artists; artists with 3, null and 2 songs give 5.
        int songCount = 0;
        ArrayList<Artist> userArtists = selectedUser.getArtists();
        if (userArtists != null) {
            for (int i = 0; i < userArtists.size(); i++) {
                Artist artist = userArtists.get(i);
                if (artist != null && artist.getSongs() != null && artist.getSongs().size() > 0) {
                    songCount += artist.getSongs().size();
                }
            }
        }

        // Playlists are fetched only while the user object has none and the device is online; this
        // task is not kept, so it is not cancelled later.
        if (selectedUser.getPlaylists() == null && Statics.isNetworkConnected(mContext))
            (new GetUserPlaylistsListTask(mContext, selectedUser)).execute();


        // Cancels any earlier artist load, so quick taps on two rows do not both feed the details
        // page.
        if (getUserArtistsTask != null) {
            getUserArtistsTask.cancel(true);
        }

        // Three cases: no songs and online starts a full load and opens the details page on its
        // first progress update; artists already present starts a background refresh and opens the
        // page at once; anything else only shows the no-internet toast.
        if (songCount < 1 && Statics.isNetworkConnected(mContext)) {
            getUserArtistsTask = new GetUserArtistListLazyLoadingTask(mContext, selectedUser.getFbid(), selectedUser.getID(), false, true) {
                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);

                    // Takes the cached instance again, so the details page is given whatever the
                    // cache holds for this fbid.
                    selectedUser = Statics.getUserFromHashUsers(selectedUser.getFbid());

                    // A progress value of 1 opens the details page; later values only refresh its
                    // artist list, and only while a UserDetailsFragment is still in frame_content.
                    if (values[0] == 1) { // First update for UI
                        loadUserDetailFragment(selectedUser);
                    } else {
                        // Update real-time list
                        if (getActivity() != null) {
                            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content);
                            if (fragment != null) {
                                if (fragment instanceof UserDetailsFragment)
                                    ((UserDetailsFragment) fragment).updateArtistsList();
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute(User result) {
                    super.onPostExecute(result);

                    // A null result leaves selectedUser as it is and shows the no-saved-data
                    // toast.
                    if (result != null) {
                        if (result.getArtists() != null)
                            selectedUser.setArtists(result.getArtists());
                        // Genres are deduplicated case-insensitively by whole name, so after
                        // ["Punk Rock"] a later "Rock" is kept.
                        ArrayList<String> allGen = new ArrayList<String>();
                        if (result.getGenre() != null)
                            for (String gen : result.getGenre()) {
                                if (!Artist.hasGenreName(allGen, gen)) {
                                    allGen.add(gen);
                                }
                            }

                        selectedUser.setGenre(allGen);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_saved_data), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getUserArtistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getUserArtistsTask.execute();
            }

        } else if (selectedUser != null && selectedUser.getArtists() != null && selectedUser.getArtists().size() > 0) {
            // Update real-time list

            getUserArtistsTask = new GetUserArtistListLazyLoadingTask(mContext, selectedUser.getFbid(), selectedUser.getID(), true, false) {
                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);

                    if (getActivity() != null) {
                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content);
                        if (fragment != null) {
                            if (fragment instanceof UserDetailsFragment)
                                ((UserDetailsFragment) fragment).updateArtistsList();
                        }
                    }
                }
            };
            // Uses plain execute(), so from Honeycomb on this refresh waits behind other serially
            // run tasks, unlike the thread-pool runs above.
            getUserArtistsTask.execute();
            loadUserDetailFragment(selectedUser); // bring UI
        } else {
            Toast.makeText(getActivity(), getString(R.string.txt_not_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the user detail fragment and adds the transaction to the back stack.
     */
    private void loadUserDetailFragment(User user) {
        // Any exception, such as a null activity, is caught and ignored, and the current page
        // stays as it is.
        try {

            UserDetailsFragment fragment = new UserDetailsFragment();
            fragment.setUser(user);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_content, fragment);
            // Pressing back then returns to this list.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {

        }
    }


    public void getData() {

        // Cancelling the previous fetch means its callbacks do not arrive after the new one
        // starts.
        if (mTask != null)
            mTask.cancel(true);

        if (Statics.getCurrentUser() != null) {
            if(getActivity() != null) {
                // Starts only while attached; getData(Activity) is the variant that can fall back
                // to the activity saved in onAttach.
                mTask = new GetUserByTypeTask(getActivity(), Statics.curUserFbId, 0, this);
                mTask.execute();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (getUserArtistsTask != null) {
            getUserArtistsTask.cancel(true);
        }
        if (getArtistsFromDbTask != null) {
            getArtistsFromDbTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onStartGetData() {
        // The loading view appears only when nothing is shown yet, so a reload over an existing
        // list keeps the list visible.
        if (users.size() == 0)
            mLoadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGotData(ArrayList<User> users) {
        mLoadingLayout.setVisibility(View.GONE);

        // A null result changes nothing except hiding the loading view.
        if (users != null) {
            if (Statics.getCurrentUser() != null) {
                // set following count
                Statics.getCurrentUser().setTotalYouFollow(users.size());
            }

            if (getActivity() != null) {
                // Replaced only while attached; when detached, the size check below runs on the
                // old list.
                this.users = users;
                uAdapter = new UserAdapter(getActivity(), this.users, "YouFollowFragment::onGotData");
                list.setAdapter(uAdapter);
            }
            if (this.users.size() < 1) {
                group_find.setVisibility(View.VISIBLE);

            } else {
                list.setVisibility(View.VISIBLE);
                group_find.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Loads with type 0, as getData() does, and falls back to the activity saved in onAttach, so it
     * can start while detached.
     */
    public void getData(Activity act) {
        if (mTask != null)
            mTask.cancel(true);

        if (Statics.getCurrentUser() != null) {
            // getFragmentActivity may still return null if onAttach never ran.
            mTask = new GetUserByTypeTask(getFragmentActivity(), Statics.curUserFbId, 0, this);
            mTask.execute();
        }
    }

    /**
     * Prefers the live activity and falls back to the one saved in onAttach.
     */
    public FragmentActivity getFragmentActivity() {
        if (getActivity() != null)
            return getActivity();
        else if (mActivity != null)
            return mActivity;
        else
            return null;
    }

    @Override
    public void onError(String error) {
        mLoadingLayout.setVisibility(View.GONE);
        // After an error, a list that is already filled stays on screen; only an empty one shows
        // the find buttons.
        if (users != null && users.size() > 0) {
            list.setVisibility(View.VISIBLE);
            group_find.setVisibility(View.GONE);
        } else {
            group_find.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Rebuilds from the cache each time the fragment resumes, so follows changed on other
        // pages show up; this runs before super.onResume().
        refreshUsersList();
        MainActivity.mainActivity.showToastOnUiThread("On Resume You follow Fragment");
        super.onResume();
    }
}
