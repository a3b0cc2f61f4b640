/*
 * Adapter for a checkable list of users. getView binds each row's avatar, name and check box to
 * one user, and toggling the box adds or removes that user in checkeds. Callers read the choice
 * through getCheckeds. Rows are recycled, so every bind resets the view and reattaches listeners
 * for the row's current user.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Checkable list of users of the app (users nearby, similar users) on the onboarding pages: the
 * users checked are the ones to follow.
 */
public class UserSplashAdapter extends BaseAdapter {

	/**
	 * Users checked so far, in the order they were checked. User does not override equals, so
	 * contains and remove match by object identity.
	 */
	private Vector<User> checkeds;
	private ArrayList<User> users;
	private LayoutInflater inflat;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public UserSplashAdapter(Activity cxt, ArrayList<User> users) {
		this.inflat = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.users = users;
		context = cxt;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if (this.users == null)
			this.users = new ArrayList<User>();
		checkeds = new Vector<User>();
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_no_image)
			.showImageForEmptyUri(R.drawable.img_no_image)
			.showImageOnFail(R.drawable.img_no_image)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int index) {
		return users.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; positions index straight into users.
		return -1;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		final User u = getItem(pos);
		// Built on each bind and tied to this position's user, so a recycled row reports checks
		// for the user it now shows.
		final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					checkeds.add(u);
				else if (checkeds.contains(u))
					checkeds.remove(u);
				notifyDataSetChanged();
			}
		};
		// A recycled view still carries the previous user's picture, name and check state, so
		// everything below is set on every call.
		if (v == null) {
			v = inflat.inflate(R.layout.item_list_invite, null);
		}
		ImageView item_avatar = (ImageView) v.findViewById(R.id.profile_pic_item_list_invite);
		ImageView icon_app = (ImageView) v.findViewById(R.id.profile_pic_item_list_icon_use_app);
		imageLoader.displayImage(Statics.url("https://graph.facebook.com/") + u.getFbid() + "/picture?type=normal",
				item_avatar, options);
		// Every user here uses the app, so the mark that tells app users from the others is not shown.
		icon_app.setVisibility(View.GONE);

		TextView tv = (TextView) v.findViewById(R.id.tv_name_invite);
		// The font is loaded from assets again on every row bind.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "open_sans_regular.ttf");
		tv.setTypeface(tf);
		tv.setText(u.getFullName());

		final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_item_list_invite);
		// The old listener is detached first; otherwise setChecked would fire it for the user the
		// recycled row showed before, adding or removing the wrong user.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(checkeds.contains(u));
		cb.setOnCheckedChangeListener(listener);
		// A tap anywhere on the row flips the box, which runs the listener above.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cb.setChecked(!cb.isChecked());
			}
		});
		return v;
	}

	/**
	 * Returns the live vector, so later checks change what the caller holds.
	 */
	public Vector<User> getCheckeds() {
		return checkeds;
	}
}
