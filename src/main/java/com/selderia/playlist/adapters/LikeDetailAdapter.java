/*
 * Shows an artist's songs, one row per song, where tapping the song name toggles a horizontal
 * strip listing the users who liked it. The expanded rows live in hashExpands, keyed by list
 * position. Each click flips that position's entry and calls notifyDataSetChanged, so getView
 * rebuilds every visible row from the map. Each liker gets an inflated card with name, counts and
 * a profile picture fetched through the shared ImageLoader. A null artist gives an empty list.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LikeDetailAdapter extends BaseAdapter implements OnClickListener {
	private LayoutInflater inflat;
	private ArrayList<Song> songs;
	/**
	 * Keys are row positions, not song identities, so an expanded state stays with a position if
	 * the song list is replaced or reordered.
	 */
	private HashMap<Integer, Song> hashExpands;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@SuppressLint("UseSparseArrays")
	public LikeDetailAdapter(Activity act, Artist artist) {
		inflat = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (artist != null) {
			songs = artist.getSongs();
			
		} else {
			songs = new ArrayList<Song>();
		}
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image).showImageOnFail(R.drawable.img_no_image)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		hashExpands = new HashMap<Integer, Song>();
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Song getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final Song s = getItem(position);
		if (v == null) {
			v = inflat.inflate(R.layout.item_like_detail, parent, false);
		}
		View groupSongName = v.findViewById(R.id.groupSongName);
		TextView tvName = (TextView) v.findViewById(R.id.tvName);
		final LinearLayout groupAvatar = (LinearLayout) v.findViewById(R.id.groupAvatar);
		// A recycled row view still holds the previous song's liker cards, so they are cleared
		// before new ones are added.
		groupAvatar.removeAllViews();
		View horiScroll = v.findViewById(R.id.horiScroll);
		if (hashExpands.containsKey(position)) {
			horiScroll.setVisibility(View.VISIBLE);
		} else {
			horiScroll.setVisibility(View.GONE);
		}
		groupSongName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hashExpands.containsKey(position)) {
					hashExpands.remove(position);
				} else {
					hashExpands.put(position, s);
				}
				notifyDataSetChanged();
			}
		});

		// With three likers, a song titled "Intro" shows as "Intro (3)"; with none the title is
		// left bare and no cards are built.
		int likeCount = s.getUserLiked().size();
		String title = s.getTitle_cleaned();
		if (likeCount > 0) {

			title += " (" + likeCount + ")";
			for (User u : s.getUserLiked()) {
				final View childLayout = inflat.inflate(R.layout.like_user_details,
						(ViewGroup) v.findViewById(R.id.child_id));
				ImageView imv = (ImageView) childLayout.findViewById(R.id.user_img);
				TextView userName = (TextView) childLayout.findViewById(R.id.tv_name_user);
				TextView count = (TextView) childLayout.findViewById(R.id.tvGlobalNoSong);
				userName.setText(u.getFullName());

				// This yields text such as "12 Songs ,4 Artists" from the user's song and artist
				// counts.
				String text = u.getNoSong() + " Songs ," + u.getArtistcount() + " Artists";
				count.setText(text);
				// The picture address is built from the user's fbid. On completion the bitmap is
				// also set on imv directly, while a failed load shows the img_no_image drawable
				// set in options.
				imageLoader.displayImage(Statics.url("http://graph.facebook.com/") + u.getFbid() + "/picture?type=large", imv, options,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								imv.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});

				// Each avatar carries its own liker's id, so a tap opens that liker.
				imv.setTag(u.getFbid());
				imv.setOnClickListener(this);

				// addView throws if the child already has a parent, so the card is added only when
				// inflate left it detached.
				if (childLayout.getParent() == null) {
					groupAvatar.addView(childLayout);
				}
			}
		}
		tvName.setText(title);
		return v;
	}

	@Override
	public void onClick(View v) {

	}
}
