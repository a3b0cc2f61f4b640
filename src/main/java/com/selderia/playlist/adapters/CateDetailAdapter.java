/*
 * Shows a list of plain strings, with every row pairing its text with the same icon resource as
 * background. Rows reuse the recycled view, and getItem returns the string at the given position.
 */
package com.selderia.playlist.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selderia.playlist.R;

import java.util.ArrayList;

public class CateDetailAdapter extends BaseAdapter {
	private ArrayList<String> details;
	/**
	 * Drawable resource id set as the background of every row's icon.
	 */
	private int res;
	private LayoutInflater inflat;

	public CateDetailAdapter(Activity cxt, ArrayList<String> detail,int res) {
		this.details = detail;
		this.res=res;
		this.inflat = (LayoutInflater)cxt.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return details.size();
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		if (v == null) {
			v = inflat.inflate(R.layout.item_catedetail, null);
		}
		final ImageView imv_icon = (ImageView) v.findViewById(R.id.imv_icon);
		TextView name = (TextView) v.findViewById(R.id.tv_name);
		// The recycled view is overwritten with this position's text and icon, so no state from an
		// earlier row remains.
		name.setText(getItem(pos));
		imv_icon.setBackgroundResource(res);
		return v;
	}

	@Override
	public String getItem(int position) {
		return details.get(position);
	}
}
