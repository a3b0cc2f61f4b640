/*
 * Shows the signed-in user's profile page: picture, name, track and artist counts, latest
 * additions, last update time and a list of their artists. onAttach stores the host activity, and
 * onCreateView fills the layout only when that activity and Statics.getCurrentUser() are both
 * present; otherwise it returns the inflated layout untouched. The artist list is backed by the
 * current user's artist list, and when that list is null or empty a GetUserArtistListTask is
 * started and the adapter is rebuilt from the current user when it finishes. Tapping an artist
 * replaces the content frame with a CategoryFragment for that artist, on the back stack.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.ArtistAdapter;
import com.selderia.playlist.providers.GetUserArtistListTask;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;

public class PlaylistStatsFragment extends Fragment {


    /**
     * Set in onAttach and null before it; onCreateView skips all setup while it is null.
     */
    private Activity mContext;

    private TextView tvNoSong;
    private TextView tvLastUDArtist;
    private TextView tvUserName;
    private DisplayImageOptions options;
    private ImageView ivThumb;
    private ImageLoader imageLoader;
    private ListView list;
    private TextView tv_update;
    /**
     * Replaced by a new adapter when the artist fetch finishes, so it is not always the one first
     * given to the list.
     */
    private ArtistAdapter aAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.activity_playlist_stats, container, false);

        // Both are needed; without them the page keeps the layout's defaults and no fetch is
        // started.
        if (mContext != null && Statics.getCurrentUser() != null) {
            User user = Statics.getCurrentUser();

            imageLoader = ImageLoader.getInstance();
            // The same placeholder covers loading, an empty URI and a failed load; RGB_565 stores
            // 2 bytes per pixel instead of 4 for ARGB_8888, halving cached bitmap memory.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.img_no_image)
                    .showImageForEmptyUri(R.drawable.img_no_image)
                    .showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
                    .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

            ivThumb = (ImageView) v.findViewById(R.id.ivThumb);

            // The picture URL is whatever Statics.url returns for the base, followed by the user's
            // fbid and "/picture?type=large"; only onLoadingComplete in the listener does any
            // work.
            imageLoader.displayImage(Statics.url("https://graph.facebook.com/") + user.getFbid()
                            + "/picture?type=large", ivThumb, options,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri,
                                                     View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                                    View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            ivThumb.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {

                        }
                    });


            // tvUserName
            tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            tvUserName.setText(user.getFullName());

            // tvNoSong
            tvNoSong = (TextView) v.findViewById(R.id.tvNumSong);
            // Only a count above 1 takes the plural string, so 0 and 1 both use the singular one;
            // e.g. 3 tracks and 1 artist give the tracks string with 3, then ", ", then the artist
            // string with 1.
            String text = (user.getNoSong() > 1) ? getString(
                    R.string.user_details_tracks, user.getNoSong())
                    : getString(R.string.user_details_track, user.getNoSong());
            text += ", ";
            text += (user.getArtistcount() > 1) ? getString(
                    R.string.user_details_artists, user.getArtistcount())
                    : getString(R.string.user_details_artist, user.getArtistcount());

            tvNoSong.setText(text);

            // tvLastUDArtist
            tvLastUDArtist = (TextView) v.findViewById(R.id.tvLastUDArtist);

            // With no artists the label is "Added: " alone, without getLastUpdate().
            text = (user.getArtistcount() == 0) ? "Added: " : ("Added: " + user.getLastUpdate());

            // Adds one fewer than getNoLastAdd(); e.g. 4 appends " & 3 other tracks", while 1 or
            // less adds nothing.
            if (user.getNoLastAdd() > 1)
                text += " & " + (user.getNoLastAdd() - 1) + " other tracks";

            tvLastUDArtist.setText(text);
            // A marquee only scrolls while its view is selected, so setSelected(true) is what
            // starts the scrolling.
            tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tvLastUDArtist.setSelected(true);

            tv_update = (TextView) v.findViewById(R.id.update_time);
            tv_update.setText(user.getLastUDString());

            // btnFollow
            v.findViewById(R.id.btn_follow).setVisibility(View.INVISIBLE);


            list = (ListView) v.findViewById(R.id.list_playlist_stats);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int pos, long arg3) {
                    // The tapped position indexes the current user's artist list, which is the
                    // list the adapter was built on here and after the fetch.
                    Artist art = Statics.getCurrentUser().getArtists()
                            .get(pos);
                    CategoryFragment fragment = new CategoryFragment();
                    fragment.setArtist(art);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            // The list given here may still be null or empty; the check below starts the fetch for
            // that case.
            aAdapter = new ArtistAdapter(mContext, Statics.getCurrentUser().getArtists(), false);
            list.setAdapter(aAdapter);

            if (user.getArtists() == null || user.getArtists().size() < 1) {
                // The user's ID is turned into a String by appending "" before it is passed to the
                // task.
                new GetUserArtistListTask(mContext, user.getFbid(), user.getID() + "", true, false) {
                    @Override
                    protected void onPostExecute(User result) {
                        super.onPostExecute(result);
                        // The callback runs after the task, once this method has long returned.
                        if (list != null) {
                            ArrayList<Artist> artistsList = Statics.getCurrentUser().getArtists();
                            // The adapter is rebuilt on the user's list as it is now: on a first
                            // visit the one made above holds an empty list that the fetch replaced.
                            if (artistsList != null) {
                                aAdapter = new ArtistAdapter(mContext, artistsList, false);
                                list.setAdapter(aAdapter);
                            }
                            // notifyDataSetChanged runs only for more than one artist; the new
                            // adapter set just above already shows the list either way.
                            if (artistsList != null && artistsList.size() > 1)
                                aAdapter.notifyDataSetChanged();
                        }
                    }
                }.execute();
            }

        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // The cast assumes the root view still has a ViewGroup parent when it is taken out of it.
        if (getView() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        super.onDestroyView();
    }

    /**
     * Uses the same replace-and-back-stack steps as the artist tap; getFragmentManager() needs the
     * fragment to be attached.
     */
    public void loadFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_content, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
