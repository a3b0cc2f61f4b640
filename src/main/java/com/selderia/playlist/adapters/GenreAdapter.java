/*
 * Adapts a list of genre names for a list view that also has a quick-scroll bar. Each row is a
 * recycled item_genre view whose name text shows the genre in a fixed color, and the scroll
 * indicator shows the genre's first letter in upper case.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selderia.playlist.R;

import java.util.List;
import java.util.Locale;

public class GenreAdapter extends BaseAdapter implements Scrollable {
	private LayoutInflater inflat;
	private Activity cxt;
	private List<String> genres;
	private ImageLoader imageLoader;

	public GenreAdapter(Activity cxt, List<String> genres) {
		this.cxt = cxt;
		this.genres = genres;
		inflat = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(cxt));
	}

	@Override
	public int getCount() {
		return genres.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id of -1, so this adapter offers no way to tell rows apart by
		// id.
		return -1;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		final String genre = getItem(pos);
		if (v == null) {
			v = inflat.inflate(R.layout.item_genre, null);
		}

		TextView tv_name = (TextView) v.findViewById(R.id.tv_name_musician);
		tv_name.setText(genre);
		tv_name.setTextColor(cxt.getResources().getColor(R.color.blue_new));
		return v;
	}

	@Override
	public String getItem(int position) {
		// An index outside the list is caught and logged, and the empty string is returned instead
		// of an exception reaching the view.
		String item = "";
		try {
			item = genres.get(position);
		}catch (Exception e){
			e.printStackTrace();
		}
		return item;

	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		String genre = getItem(childposition);
		// For example, "jazz" gives "J", while the empty string from an out-of-range position
		// gives an empty indicator.
		return genre != null && !genre.isEmpty() ? String.valueOf(genre.charAt(0)).toUpperCase(Locale.getDefault()): "";
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		return childposition;
	}
}
