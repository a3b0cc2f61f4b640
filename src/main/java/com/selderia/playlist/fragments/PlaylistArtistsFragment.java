/*
 * Shows one playlist belonging to a user: its avatar, name, artist count, added and last-updated
 * dates, and a list of its artists. setPlaylistDetails supplies the user and playlist.
 * onActivityCreated builds the screen only when a context and user are present, showing a progress
 * dialog that showData, reached through updateView, dismisses once the list adapter is set.
 * Tapping an artist converts its PlaylistArtist to an Artist through Statics and opens an
 * ArtistFragment. The fragment serves as MainActivity's share listener, registered in onResume.
 * onStop asks MainActivity to reload when the follow state changed while the fragment was shown.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.ArtistListAdapter;
import com.selderia.playlist.utils.Statics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlaylistArtistsFragment extends Fragment implements MainActivity.OnShareListener {
	private TextView tvUserName;
	private TextView tvNoSong;
	private TextView tvLastUDArtist;
	private TextView tv_update;	
	private ArtistListAdapter mAdapter;
    private TextView tvFollowMsg;
	private User user;
    private Button btn_follow;
    private ProgressDialog pd;
    /**
     * Set in onAttach and cast to MainActivity in onResume and onStop.
     */
    private Activity mContext;
    private ImageView ivThumb;
    private ListView list;
    private boolean lastVal;
    private DisplayImageOptions options; 
	private ImageLoader imageLoader;	
	private Playlist playlist;
	String[] _methodStrings = {
	        "Sort",
	        "A - Z"
	    };
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}	
	
	/**
	 * Must be called before onActivityCreated. playlist is read there without a null check
	 * whenever user is set.
	 */
	public void setPlaylistDetails(User user, Playlist playlist) {
		this.user = user;
		this.playlist = playlist;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_user_detail, container, false);
		final View topContainer = v.findViewById(R.id.topContainer);
		topContainer.setVisibility(View.VISIBLE);
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The share action is offered only for the signed-in user's own entry or a followed user;
		// onResume runs after onActivityCreated, so a restored user is already in place.
		if(user != null && (user.getFbid().equals(Statics.curUserFbId)|| user.isFollowed())) {
			((MainActivity)mContext).showShareAction(this); 
		}		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(user == null) {
			// Only user is restored, then swapped for the instance held in Statics under the same
			// fbid. playlist is not restored.
			if(savedInstanceState != null) {
				user = (User)savedInstanceState.getSerializable("user");
				if(user!=null) user = Statics.getUserFromHashUsers(user.getFbid());
			}
		}
		// With no context or no user nothing below runs: pd stays null and the views keep their
		// layout defaults.
		if(mContext!=null && user!=null) {
			pd = new ProgressDialog(mContext);
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			// Not cancelable, so it stays up until showData dismisses it at the end of this block.
			pd.show();
			
	        imageLoader = ImageLoader.getInstance();
			// The placeholder covers loading, an empty URI and failure; RGB_565 stores two bytes
			// per pixel instead of four.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_no_image)
			.showImageForEmptyUri(R.drawable.img_no_image)
			.showImageOnFail(R.drawable.img_no_image)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			ivThumb = (ImageView) getView().findViewById(R.id.ivThumb);
			
			ImageLoader.getInstance().displayImage(playlist.getArtistAvatar().trim(), ivThumb, options, new ImageLoadingListener() {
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
					ivThumb.setImageBitmap(loadedImage);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			tvUserName = (TextView) getView().findViewById(R.id.tvUserName);
			tvUserName.setText(playlist.getPlaylistName());
			tvNoSong = (TextView) getView().findViewById(R.id.tvNumSong);
			// For example, a playlist with 12 artists shows "12 Artists".
			String text = playlist.getArtists().size()+ " Artists";
			tvNoSong.setText(text);
			
			tvLastUDArtist = (TextView) getView().findViewById(R.id.tvLastUDArtist);
			
			// The timestamps are in seconds; casting to long before multiplying by 1000 keeps a
			// value such as 1500000000 from overflowing int.
			Date dateAdded = new Date((long)playlist.getDateAdded() * 1000);
			Date lastUpdated = new Date((long)playlist.getLastUpdated() * 1000);
			
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			String dateAddedText = df.format(dateAdded);
			String lastUpdatedText = df.format(lastUpdated);
			text = "Added: " + dateAddedText;
			tvLastUDArtist.setText(text);
			tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tvLastUDArtist.setSelected(true);
			
			tv_update = (TextView) getView().findViewById(R.id.update_time);
			text = "Last Updated : " + lastUpdatedText;
			tv_update.setText(text);
			list = (ListView)getView().findViewById(R.id.list_you_follow_detail);
			btn_follow = (Button) getView().findViewById(R.id.btn_follow);
			
			String stringFollow = getString(R.string.user_follow_user);
            // The follow word is formatted into the message, and the span below assumes it sits at
            // the very end.
            String stringFollowMsg = getString(R.string.user_follow_msg, stringFollow);
            
			tvFollowMsg=(TextView) getView().findViewById(R.id.tv_follow_msg);
            tvFollowMsg.setMovementMethod(LinkMovementMethod.getInstance());
            tvFollowMsg.setText(stringFollowMsg, TextView.BufferType.SPANNABLE);
            
            Spannable mySpannable = (Spannable) tvFollowMsg.getText();
            
            tvFollowMsg.setVisibility(View.GONE);
            btn_follow.setVisibility(View.GONE);
            
            ClickableSpan myClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                	
                }
            };
          
            // The span covers the last stringFollow.length() characters: for a 30-character
            // message and a 6-character word, characters 24 to 30.
            mySpannable.setSpan(myClickableSpan, stringFollowMsg.length() - stringFollow.length(), stringFollowMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            lastVal = user.isFollowed();
            
			// Visibility follows the user's artist count, not the playlist's.
			if (user.getArtistcount() > 0) 
			{
				list.setVisibility(View.VISIBLE);
			}
			else {
				list.setVisibility(View.GONE);
			}
			updateView();			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					ArtistFragment fr = new ArtistFragment();
					// Positions index the adapter that showData built from playlist.getArtists().
					PlaylistArtist playlistArtist = mAdapter.getItem(pos);
					Artist artist = Statics.getArtistFromPlaylistArtist(playlistArtist);
					fr.setArtist(artist);
					fr.setUser(user);
					loadArtistFragment(fr);
				}
			});			
		}
	}
	
	private void loadArtistFragment(ArtistFragment fr) {
		FragmentTransaction fragmentTransaction =
       getActivity().getSupportFragmentManager().beginTransaction();
	    // The tag lets findFragmentByTag locate the ArtistFragment, and the back stack entry makes
	    // back return here.
	    fragmentTransaction.replace(R.id.frame_content, fr, "ArtistFragment");
	    fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	}
	
	
	
	public void showData()
	{
		// Precondition: onActivityCreated has created pd, tvFollowMsg and list, and user is set.
		pd.dismiss();
		if(user.isFollowed() || (user.getFbid().equals(Statics.curUserFbId)) ){
			// findViewById on a view checks the view itself first, so this is tvFollowMsg; the
			// message is hidden for followed users and for the signed-in user's own entry.
			tvFollowMsg.findViewById(R.id.tv_follow_msg).setVisibility(View.GONE);
		} else {
		    tvFollowMsg.findViewById(R.id.tv_follow_msg).setVisibility(View.VISIBLE);
		}
		// A new adapter is built on every call, from the playlist's artists, not the user's.
		mAdapter = new ArtistListAdapter(mContext, playlist.getArtists(), false);		
		if(list != null) list.setAdapter(mAdapter);
	}
	
	public void updateView() {
		if (user != null) {
			if (user.isFollowed()) {
				// btn_follow was hidden during setup, so only its text changes here; for a user
				// not followed the message is shown, and showData then decides its final
				// visibility.
				btn_follow.setText("Unfollow");
			}
			else
			{
				btn_follow.setText(" Follow ");
				tvFollowMsg.setVisibility(View.VISIBLE);
			}
			showData();
		}
	}
	
	@Override
	public void onStop() {
		// Only a change of follow state since setup sets MainActivity's reload flag.
		if(user != null && lastVal != user.isFollowed()) {
			if(mContext != null)
				((MainActivity)mContext).setHasReload(true);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
	    
	    if (getView() != null) {
	        ((ViewGroup) getView().getParent()).removeView(getView());
	    }
	    super.onDestroyView();
	}

	@Override
	public void onShare() {
		final String sharedUrl = "http://share.example/web/"+user.getUserName();
        String shareBody ="";
        // With no artists loaded the body stays empty, so the shared text is a newline followed by
        // the link.
        if(user.getArtists() == null || user.getArtists().isEmpty())
        	shareBody = ""; // no artist loaded: the link alone
        else if(TextUtils.equals(Statics.curUserFbId, user.getFbid())) {
        	// Singular or plural text is chosen by getArtistcount(), while the number passed is
        	// the loaded list size minus the one named; with 4 artists loaded, the first is named
        	// plus 3 others.
        	if(user.getArtistcount() == 1) {
        		shareBody = getString(R.string.share_user_current_user_, user.getArtists().get(0).getName());        		               
        	}
        	else  {
        		shareBody = getString(R.string.share_user_current_user, user.getArtists().get(0).getName(), user.getArtists().size() - 1);
        	}
        }	
        else {
        	if(user.getArtistcount() == 1) {
        		shareBody = getString(R.string.share_user_other_user_, user.getFirstName(), user.getArtists().get(0).getName());
        }
        else  {
        	shareBody = getString(R.string.share_user_other_user, user.getFirstName(), user.getArtists().get(0).getName(), user.getArtists().size() - 1);
        	}
        }
        // The concat binds first, so the result is the body, a newline, then the link.
        shareBody = shareBody +"\n".concat(sharedUrl);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share"));
		
	}
}
