/*
 * Binds a list of UserLikes to list rows, each showing the like's title and an icon chosen by the
 * like's type. The adapter keeps the caller's list by reference, so getCount and getItem always
 * read its current contents, and dismissLoading and setSelected both just call
 * notifyDataSetChanged so the rows are drawn again from that list.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.UserLikes;
import com.selderia.playlist.R;

import java.util.ArrayList;

public class UserLikeAdapter extends BaseAdapter {

	private LayoutInflater inflat;
	private boolean isPlayAll;
	private ArrayList<UserLikes> userLikes;

	
	/**
	 * @return the isPlayAll
	 */
	public boolean isPlayAll() {
		return isPlayAll;
	}

	/**
	 * @param isPlayAll
	 *            the isPlayAll to set
	 */
	public void setPlayAll(boolean isPlayAll) {
		this.isPlayAll = isPlayAll;
	}

	/**
	 * The list is stored, not copied, so when the caller changes it the rows only show the change
	 * after notifyDataSetChanged.
	 */
	public UserLikeAdapter(Activity cxt, ArrayList<UserLikes> userLikes) {
		this.userLikes = userLikes;
		inflat = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return userLikes.size();
	}

	@Override
	public UserLikes getItem(int position) {
		return userLikes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id of -1, so rows are told apart by position.
		return -1l;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams") 
	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		final UserLikes like = getItem(pos);
		TextView tv_name;
		ImageView imv_like ;
		
		// A recycled row view is reused as it is; only a missing one is inflated, with no parent,
		// so the layout's root layout params are not applied.
		if (v == null) {
			v = inflat.inflate(R.layout.item_like, null);						
		}
		
		imv_like = (ImageView) v.findViewById(R.id.imv_image);
		tv_name = (TextView) v.findViewById(R.id.tv_title);
		
		tv_name.setText(like.getTitle());
		// Type values outside the five constants fall to default and leave the ImageView with
		// whatever image it already had.
		switch (like.getType()) {
						
			case UserLikes.TYPE_GAME:
				imv_like.setImageResource(R.drawable.ic_game);
				break;
			case UserLikes.TYPE_MOVIE:
				imv_like.setImageResource(R.drawable.ic_movie);
				break;
			case UserLikes.TYPE_SCHOOL:
				imv_like.setImageResource(R.drawable.ic_school);
				break;
			case UserLikes.TYPE_BOOK:
				imv_like.setImageResource(R.drawable.ic_book);
				break;
			case UserLikes.TYPE_OTHER:
				imv_like.setImageResource(R.drawable.ic_other);
				break;	

			default:
				break;
		}
		
				
		return v;
	}

	public void dismissLoading(boolean hasData) {
		notifyDataSetChanged();
	}

	public interface OnClickSong {
		public void onClick(Song song, int index, boolean playAll);
	}
	
	public interface OnBuySong{
		public void onBuyClick(Song song);
	};
	
	public void setOnClickSong(OnClickSong oCS){}
	
	public void setOnClickBuySong(OnBuySong oBS){}
	
	public void setSelected(int pos){
		notifyDataSetChanged();
	}
	
	
}
