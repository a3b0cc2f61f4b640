/*
 * Lists a user's genres in sorted order and, on a tap, hands a GenreArtistsFragment for that genre
 * to the parent UserDetailsFragment. The genres come from the user's stored genre list when it has
 * any; otherwise they are gathered from the artists' genre names, with repeats dropped and the
 * first letter capitalised, and a copy is cached back on the user. setUser must be called before
 * the view is created, because onCreateView reads the user directly. The share action follows the
 * same rules and text as in GenreArtistsFragment.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.andraskindler.quickscroll.QuickScroll;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.GenreAdapter;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Collections;

public class GenreFragment extends Fragment implements MainActivity.OnShareListener {
	private ListView listView;
	private Activity mContext;
	private GenreAdapter adapter;
	private User user;
	private QuickScroll quickscroll;
	/**
	 * Built fresh on each onCreateView and sorted independently of the user's own list.
	 */
	private ArrayList<String> allGenres;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.genre_fragment, container,false);
		
		listView = (ListView) v.findViewById(R.id.listView);
		listView.setAdapter(null);
		
		quickscroll =(QuickScroll) v.findViewById(R.id.quickscroll);
		allGenres = new ArrayList<String>();
		// Stored genres are copied into a separate list, so the sort below leaves the user's list
		// untouched; an exception while copying is ignored and keeps whatever was already copied.
		if (user.getGenre() != null){
			try {
				
				for(int i = 0 ; i< user.getGenre().size();i++){
						allGenres.add(user.getGenre().get(i));
					}
			} catch (Exception e) {}
			
		}
		// The fallback runs only when no stored genre was copied.
		if (allGenres.size() >= 1) {
		} else {
			// No stored genres: collect them from the artists and cache them on the user
			if (user.getArtists() != null && user.getArtists().size() > 0) {
				for(int i=0; i<user.getArtists().size(); i++){
					Artist artist = user.getArtists().get(i);
					
					if (artist.getGenreNames() == null) continue;
					ArrayList<String> genreNames = artist.getGenreNames();
					for(String genreName : genreNames){
						// A name already listed, in any case, is skipped: "rock" after "Rock", but
						// not after "Punk rock".
						if(Artist.hasGenreName(allGenres, genreName)) continue;
						// The name is trimmed and its first letter is capitalised, so " jazz "
						// becomes "Jazz".
						allGenres.add(Character.toUpperCase(genreName.trim().charAt(0))+genreName.trim().substring(1));
					}
					
				}
				// The clone is stored before sorting, so the cached list keeps discovery order.
				user.setGenre((ArrayList<String>)allGenres.clone());
				
			}
		}
		
		// Natural String order is case-sensitive, so "Zydeco" sorts before "ambient".
		Collections.sort(allGenres);
		if(allGenres.size()==0){
			Log.e("GenreFragment", "allGenres size is 0");
		}
		adapter =
				new GenreAdapter(mContext,allGenres);

		listView.setAdapter(adapter);
		quickscroll.init(3, listView, adapter, 1);
		quickscroll.setFixedSize(1);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The genre's artists open only when the parent's class is exactly
				// UserDetailsFragment, which receives the new fragment through update.
				String genre = adapter.getItem(pos);
				GenreArtistsFragment fragment = new GenreArtistsFragment();
				fragment.setUser(user);
				fragment.setGenre(genre);
				if(getParentFragment().getClass().equals(UserDetailsFragment.class))
					((UserDetailsFragment)getParentFragment()).update(fragment,true);
			}
			
			
			
		});
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	
    public static Fragment newInstance(User user) {
        GenreFragment fragment = new GenreFragment();
        fragment.setUser(user);
		return fragment;
	}

	public void setUser(User user) {
		this.user = user;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Unlike GenreArtistsFragment, this one hides the share action when the profile is neither
		// the user's own nor followed.
		if(user != null && (TextUtils.equals(user.getFbid(), Statics.curUserFbId) || user.isFollowed())) {
			((MainActivity) mContext).showShareAction(this);
		}
		else {
			((MainActivity) mContext).hideShareAction();
		}
		
	}

	@Override
	public void onShare() {
		String sharedUrl = "http://share-site.example/web/" + user.getUserName();
		String shareBody;
		if (user.getArtists() == null || user.getArtists().isEmpty())
			shareBody = ""; // no artist loaded: the link alone
		else if(TextUtils.equals(Statics.curUserFbId, user.getFbid())){
			if (user.getArtistcount() == 1) {
				shareBody = getString(R.string.share_user_current_user_, user
						.getArtists().get(0).getName());
			} else {
				shareBody = getString(R.string.share_user_current_user,
						user.getArtists().get(0).getName(),
						user.getArtists().size() - 1);
			}
		} else {
			// The template depends on getArtistcount, while the number of others is the loaded
			// list size minus one.
			if (user.getArtistcount() == 1) {
				shareBody = getString(R.string.share_user_other_user_,
						user.getFirstName(), user.getArtists().get(0).getName());
			} else {
				shareBody = getString(R.string.share_user_other_user, user.getFirstName(),
						user.getArtists().get(0).getName(), user.getArtists()
								.size() - 1);
			}

		}

		shareBody += "\n" + sharedUrl;
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share"));
	}
}
