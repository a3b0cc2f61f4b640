/*
 * Shows one user's profile header (photo, name, track and artist counts, recent additions, follow
 * button) above a three-tab pager whose tab fragments are built for that user. The inner adapter
 * keeps each tab's current fragment in mFragments and a displaced one in mBackFragments, so
 * update() swaps a tab's content and onBack() puts the previous one back. setUser() must run
 * before the view is created, unless the user comes back from saved state. Following or
 * unfollowing changes the local user and the shared user cache at once, then runs FollowUserTask,
 * which saves the user to the database when it finishes. onShare() sends a text intent built from
 * the user's loaded artists.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.providers.FollowUserTask;
import com.selderia.playlist.utils.CustomSparseFragmentsArray;
import com.selderia.playlist.utils.Statics;
import com.viewpagerindicator.TabPageIndicator;

public class UserDetailsFragment extends Fragment implements MainActivity.OnShareListener {

    private final String TAG = "UserDetailsFragment";

    /**
     * Tab titles; their count (three) is what getCount() returns, so it must agree with PAGE_COUNT
     * and the page constants.
     */
    private static final String[] CONTENT = new String[] { "Last Added",
            "Playlists", "Genres" };

    /**
     * Tab positions, also used as keys in both fragment arrays.
     */
    public static final int FIRST_PAGE = 0, SECOND_PAGE = 1, THIRD_PAGE = 2, PAGE_COUNT = 3;

    /**
     * When set to true, the next updateView() call clears it and switches to the Playlists tab one
     * second later.
     */
    public boolean bOpenPlaylistPending;
    private Context mContext;

    /**
     * Current fragment shown in each tab, keyed by page index; it starts with three null slots
     * that getItem() fills on demand.
     */
    private CustomSparseFragmentsArray<Fragment> mFragments;
    /**
     * Fragment that a tab showed before replace() was called with pushPrevious; back() shows it
     * again and removes the entry.
     */
    private CustomSparseFragmentsArray<Fragment> mBackFragments;

    private GoogleMusicAdapter adapter;

    private ViewPager pager;

    private TabPageIndicator indicator;

    private SharedPreferences prefs;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private ImageView ivThumb;

    private User user;

    private TextView tvUserName;
    private TextView tvNoSong;
    private TextView tvLastUDArtist;
    private TextView tv_update;

    private Button btn_follow;
    private FollowUserTask followUserTask;

    /**
     * Last position passed to getItem(); it is only written to the log.
     */
    private int index = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The context is later cast to MainActivity, so the host activity must be a MainActivity.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFragments = (CustomSparseFragmentsArray<Fragment>) savedInstanceState
                    .getSerializable("mFragments");
            mBackFragments = (CustomSparseFragmentsArray<Fragment>) savedInstanceState
                    .getSerializable("mBackFragments");
            // A user already given through setUser() wins over the one from the saved state.
            if (user == null)
                user = (User) savedInstanceState.getSerializable("user");
        }

        return inflater.inflate(R.layout.user_playlist_fragment, container,
                false);
    }

    /**
     * setUser() must have been called before this runs, or the user restored from the saved state,
     * since user is dereferenced without a null check. Returns early when the fragment is no longer
     * attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null)
            return;

        // The arrays must be read before the adapter is built, because its constructor creates
        // fresh arrays only when mFragments is still null.
        if (savedInstanceState != null) {
            mFragments = (CustomSparseFragmentsArray<Fragment>) savedInstanceState
                    .getSerializable("mFragments");
            mBackFragments = (CustomSparseFragmentsArray<Fragment>) savedInstanceState
                    .getSerializable("mBackFragments");

        }

        // The child fragment manager ties the tab fragments to this fragment instead of to the
        // activity.
        adapter = new GoogleMusicAdapter(getChildFragmentManager());

        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        indicator.setContext(getActivity());
        indicator.setViewPager(pager);

        prefs = Statics.getMusicMapPrefs(mContext);

        imageLoader = ImageLoader.getInstance();
        // The same placeholder covers loading, empty URI and failure; images are cached in memory
        // and on disk, and RGB_565 uses two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_no_image)
                .showImageForEmptyUri(R.drawable.img_no_image)
                .showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ivThumb = (ImageView) getView().findViewById(R.id.ivThumb);
        // The picture URL is built from the user's fbid, so getFbid() must not be null here or
        // below.
        imageLoader.displayImage(Statics.url("https://graph.facebook.com/")
                + user.getFbid() + "/picture?type=large", ivThumb, options,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        // Only completion is handled; the other states keep the placeholder set in
                        // options.
                        ivThumb.setImageBitmap(loadedImage);

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

        tvUserName = (TextView) getView().findViewById(R.id.tvUserName);
        tvUserName.setText(user.getFullName());
        tvNoSong = (TextView) getView().findViewById(R.id.tvNumSong);
        String trackCount = "";
        // Only a count above one picks the plural string: 5 gives user_details_tracks, while 1 and
        // 0 both give user_details_track.
        if (user.getNoSong() > 1)
            trackCount = getString(R.string.user_details_tracks,
                    user.getNoSong());
        else
            trackCount = getString(R.string.user_details_track,
                    user.getNoSong());

        // Track and artist phrases are joined by a comma and a space into one line.
        trackCount += ", ";

        // Artist count
        trackCount += user.getArtistcount() > 1 ? getString(
                R.string.user_details_artists, user.getArtistcount())
                : getString(R.string.user_details_artist, user.getArtistcount());

        tvNoSong.setText(trackCount);
        tvLastUDArtist = (TextView) getView()
                .findViewById(R.id.tvLastUDArtist);

        String last_artist_name = "";
        // With no artists only the prefix is shown, without the last update value.
        if (user.getArtistcount() == 0) {
            last_artist_name = "Added: ";
        } else {
            last_artist_name = "Added: " + user.getLastUpdate();
        }
        // Extra tracks are counted beyond the first one: getNoLastAdd() of 4 appends " & 3 other
        // tracks".
        if (user.getNoLastAdd() > 1) {
            int count = user.getNoLastAdd() - 1;
            last_artist_name += " & " + count + " other tracks";
        }
        tvLastUDArtist.setText(last_artist_name);
        // A marquee scrolls only while the view is selected, hence setSelected(true).
        tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvLastUDArtist.setSelected(true);
        tv_update = (TextView) getView().findViewById(R.id.update_time);
        tv_update.setText(user.getLastUDString());
        btn_follow = (Button) getView().findViewById(R.id.btn_follow);

        // The button is hidden when the user is the signed-in one, matched either by the FB_ID
        // preference or by Statics.curUserFbId.
        if (user.getFbid().equals(prefs.getString("FB_ID", ""))) {
            btn_follow.setVisibility(View.GONE);
        } else if (user.getFbid().equals(Statics.curUserFbId)) {
            btn_follow.setVisibility(View.GONE);
        } else {
            btn_follow.setVisibility(View.VISIBLE);
        }

        // updateView() at the end sets the label again and, for a user not followed, replaces this
        // background with bg_button.
        if (user.isFollowed()) {
            btn_follow.setText("Unfollow");
            btn_follow
                    .setBackgroundResource(R.drawable.rectangle_transperent);
        } else {
            btn_follow.setText(" Follow ");
			((MainActivity) mContext).hideShareAction();
            btn_follow.setBackgroundResource(R.drawable.rectangle_transperent);
        }

        btn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollow();
            }
        });

		// Besides the button state, updateView() asks the host to refresh its user list and
		// handles a pending playlist request.
		updateView();
    }

	/**
	 * Brings the follow button in line with the user's followed flag and asks the host to refresh
	 * its user list; btn_follow is used unguarded, so this must not run before onViewCreated(). It
	 * also shows a toast on every call.
	 */
	public void updateView(){
		if(user!=null){		
		if (user.isFollowed()) {
            btn_follow.setText("Unfollow");

            btn_follow.setBackgroundResource(R.drawable.rectangle_transperent);
			((MainActivity) mContext).refreshHashUsersList();
        } else {
            btn_follow.setText(" Follow ");
            btn_follow.setBackgroundResource(R.drawable.bg_button);
			((MainActivity) mContext).refreshHashUsersList();
        }
		}
		if (bOpenPlaylistPending) {
            // The flag is cleared before posting, so a second call does not schedule the switch
            // again.
            bOpenPlaylistPending = false;
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    openPlaylist();
                }
            }, 1000);
        }

		MainActivity.mainActivity.showToastOnUiThread("UserDetailsFragment opened");
	}
    /**
     * Does nothing when offline or when there is no current user; otherwise it flips the followed
     * state in the UI, the user and the shared cache before the request is sent.
     */
    private void onFollow() {
        if (Statics.isNetworkConnected(mContext)
                && Statics.getCurrentUser() != null) {
            // Any earlier request is cancelled so that only the latest toggle is sent.
            if (followUserTask != null)
                followUserTask.cancel(true);
            if (user.isFollowed()) {
                btn_follow.setText(" Follow ");
                btn_follow
                        .setBackgroundResource(R.drawable.rectangle_transperent);
                user.setFollowed(false);
				((MainActivity) mContext).hideShareAction();
                // The cached copy in the shared user map is kept in line with this user's flag.
                if (Statics.containsKeyInHashUsers(user.getFbid())) {
                    Statics.getUserFromHashUsers(user.getFbid()).setFollowed(
                            false);
                }
                // This branch passes 0 and the follow branch passes 1; the other arguments are the
                // same.
                followUserTask = new FollowUserTask(mContext, Statics
                        .getCurrentUser().getID(), user.getID(), 0,
                        true) {
                    // The user is saved with its new followed flag whatever the result string is.
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        DBAdapter adapter = DBAdapter.getDbInstance(mContext);
                        adapter.addUser(user, false);
                    };
                };

                // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is
                // used to let this request run alongside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    followUserTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    followUserTask.execute();
            } else {
                btn_follow.setText("Unfollow");
                btn_follow.setBackgroundResource(R.drawable.rectangle_transperent);
                user.setFollowed(true);
				((MainActivity) mContext).showShareAction(this);
				((MainActivity) mContext).refreshHashUsersList();
                if (Statics.containsKeyInHashUsers(user.getFbid())) {
                    Statics.getUserFromHashUsers(user.getFbid()).setFollowed(
                            true);
                }
                followUserTask = new FollowUserTask(mContext, Statics
                        .getCurrentUser().getID(), user.getID(), 1,
                        true) {
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        DBAdapter adapter = DBAdapter.getDbInstance(mContext);
                        adapter.addUser(user, false);
                    };
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    followUserTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    followUserTask.execute();

            }
			
			// Runs after either branch; after an unfollow it turns the background into bg_button,
			// replacing the one set above.
			updateView();
        }

    }

    /**
     * Replaces the fragment of the tab now shown; with pushPrevious the old one is kept for
     * onBack().
     */
    public void update(Fragment fragment, boolean pushPrevious) {
        Log.i(TAG, "update :: Current position is : " + pager.getCurrentItem() + ".. Index is : " + index);
        adapter.replace(pager.getCurrentItem(), fragment, pushPrevious);
    }

    /**
     * Refreshes the Last Added fragment and, if the tab now shown is a UserArtistsFragment, that
     * one too; a failed cast or a missing fragment is swallowed, so either step is skipped on its
     * own.
     */
    public void updateArtistsList() {
        try {
            ((UserLastAddedFragment) mFragments.get(FIRST_PAGE))
                    .updateUser();
        } catch (Exception ex) {
        }
        try {
            Fragment currentFragment = adapter
                    .getItem(pager.getCurrentItem());
            if (currentFragment instanceof UserArtistsFragment) {
                ((UserArtistsFragment) currentFragment).updateUser();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true when a saved fragment was put back in the current tab, so the caller can skip
     * its own back handling.
     */
    public boolean onBack() {
        return adapter.back();
    }

    // Open Playlist fragment
    private void openPlaylist() {
        Log.d("TagNotification", "UserDetailsFragment :: openPlaylist");
        // Switches the pager to the Playlists tab and shows there the Playlists fragment saved in
        // the back stack, if there is one.
        if (mBackFragments.size() > 0) {

            Fragment fragment = mBackFragments
                    .get(SECOND_PAGE);

            if (fragment != null) {
                // The tab must be selected first, because update() replaces the fragment at the
                // pager's current item.
                pager.setCurrentItem(SECOND_PAGE);
                UserDetailsFragment.this.update(fragment, false);
            } else {
                Log.e("TagNotification",
                        "UserDetailsFragment :: openPlaylist :: SECOND_PAGE fragment is null");
                pager.setCurrentItem(SECOND_PAGE);
            }
        } else {
            Log.e("TagNotification",
                    "UserDetailsFragment :: openPlaylist :: mBackFragments.size:"
                            + mBackFragments.size());
            pager.setCurrentItem(SECOND_PAGE);
        }

    }

    /**
     * Pager adapter that builds each tab's fragment on demand and lets a tab's content be swapped
     * and restored.
     */
    class GoogleMusicAdapter extends FragmentStatePagerAdapter {

        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);

            // Fresh arrays are made only when none were restored; the three null slots are filled
            // later by getItem().
            if (mFragments == null) {
                mFragments = new CustomSparseFragmentsArray<Fragment>();
                mBackFragments = new CustomSparseFragmentsArray<Fragment>();
                for (int i = FIRST_PAGE; i < PAGE_COUNT; i++) {
                    mFragments.put(i, null);
                }
            }
        }

        /**
         * If the saved pager state cannot be restored, the exception is swallowed and the pager
         * keeps its new state.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                super.restoreState(state, loader);
            } catch (Exception ex) {
            }
        }

        /**
         * Puts back the fragment saved for the current tab; returns false when there is none.
         */
        public boolean back() {
            if (mBackFragments.size() > 0) {
                Fragment fragment = mBackFragments
                        .get(pager.getCurrentItem());
                if (fragment != null) {
                    // It is passed with pushPrevious false, so the fragment being left is not kept
                    // and a second back finds no entry for this tab.
                    UserDetailsFragment.this.update(fragment, false);
                    mBackFragments.remove(pager.getCurrentItem());
                    return true;
                }
            }
            return false;
        }

        public void replace(int position, Fragment fragment,
                boolean pushPrevious) {
            // If any slot is empty, all three are filled; getItem() only creates the missing ones,
            // so after this every slot holds a fragment.
            if (mFragments.get(FIRST_PAGE) == null
                    || mFragments.get(SECOND_PAGE) == null
                    || mFragments.get(THIRD_PAGE) == null) {
                mFragments.put(FIRST_PAGE, getItem(FIRST_PAGE));
                mFragments.put(SECOND_PAGE, getItem(SECOND_PAGE));
                mFragments.put(THIRD_PAGE, getItem(THIRD_PAGE));
            }
            Fragment old_fragment = mFragments.get(position);
            if (old_fragment != null) {
                if (pushPrevious) {
                    mBackFragments.put(position, old_fragment);
                }
                mFragments.put(position, fragment);
                notifyDataSetChanged();
            }
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged(), which is how
         * a replaced fragment gets shown.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Creates the tab's fragment for the current user the first time and returns the stored
         * one after that, including one put in by replace().
         */
        @Override
        public Fragment getItem(int position) {
            UserDetailsFragment.this.index = position;
            Log.e("check", "Current position is : " + pager.getCurrentItem()
                    + ".. Index is : " + index);
            if (mFragments.get(position) == null) {
                switch (position) {
                    case FIRST_PAGE:
                        mFragments.put(FIRST_PAGE, UserLastAddedFragment
                                .newInstance(user));
                        break;
                    case SECOND_PAGE:
                        mFragments.put(SECOND_PAGE, PlaylistFragment
                                .newInstance(user));
                        break;
                    case THIRD_PAGE:
                        mFragments.put(THIRD_PAGE, GenreFragment
                                .newInstance(user));
                        break;
                }
            }
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the three titles.
            return CONTENT[position % CONTENT.length];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }

    /**
     * The view is detached from its parent so it can be inflated again later. A follow request
     * still running ends and saves the user; it is cancelled only when the fragment goes.
     */
    @Override
    public void onDestroyView() {
        if (getView() != null)
            ((ViewGroup) getView().getParent()).removeView(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancelling here, not in onDestroyView(), lets a request outlive the view.
        if (followUserTask != null) {
            followUserTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Must be called before the view is created, because onViewCreated() uses the user without a
     * null check.
     */
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the user is saved here; the fragment arrays are rebuilt when no saved copy is
        // found.
        outState.putSerializable("user", user);
    }

	@Override
	public void onShare() {
		// The shared link is built from the user's user name.
		String sharedUrl = "http://share-host.example/web/"
                + user.getUserName();
				String shareBody = null;
				// With no artists loaded, the body stays empty and the shared text is a line break
				// followed by the link.
				if(user.getArtists() == null || user.getArtists().isEmpty())
					shareBody = ""; // no artist loaded: the link alone
				else if(TextUtils.equals(Statics.curUserFbId, user.getFbid())){
					// On the signed-in user's own profile, one artist picks the singular string;
					// otherwise the first artist is named and the rest counted, so four loaded
					// artists give 3.
					if(user.getArtistcount()==1)
						shareBody = getString(R.string.share_user_current_user_, user.getArtists().get(0).getName());
					else
						shareBody = getString(R.string.share_user_current_user, user.getArtists().get(0).getName(), user.getArtists().size()-1);
				}else{
					// For another user the first name is included; an artist count other than 1
					// uses the loaded list size in the same way.
					if(user.getArtistcount()==1)
						shareBody = getString(R.string.share_user_other_user_, user.getFirstName(), user.getArtists().get(0).getName());
					else if(user.getArtists().size()!=0)	
						shareBody = getString(R.string.share_user_other_user, user.getFirstName(), user.getArtists().get(0).getName(), user.getArtists().size()-1);
				}
				// The link always follows the body on its own line.
				shareBody = shareBody + "\n"
                + sharedUrl;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        // The system chooser lets the user pick which app receives the text, with "Share" as its
        // title.
        UserDetailsFragment.this.startActivity(Intent.createChooser(
                sharingIntent, "Share"));
	}

}
