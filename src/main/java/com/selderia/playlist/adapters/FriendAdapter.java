/*
 * Lists the friends held in Statics.lstFriends. Each row shows an avatar, a name, a check box and
 * an icon that appears when isUseApp is true. Each row's listener adds its friend to the checkeds
 * vector or removes it, and getCheckeds hands that vector to the caller. Tapping anywhere on the
 * row toggles the box. Avatars come from a bitmap already stored on the friend, or are loaded by
 * ImageLoader and then stored on the friend. getRoundedCornerBitmap is a standalone helper that
 * masks a bitmap to a rounded rectangle.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.FacebookFriend;
import com.selderia.playlist.R;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Vector;

@SuppressWarnings("unused")
public class FriendAdapter extends BaseAdapter 
{
	/**
	 * Friends currently checked; Vector methods are synchronized. A friend is added only when its
	 * box becomes checked.
	 */
	private Vector<FacebookFriend> checkeds;
	private ArrayList<FacebookFriend> friends;
	private LayoutInflater inflat;
	private Context context;
	private ImageLoader imageLoader;
    private DisplayImageOptions options;
	  
	public FriendAdapter(Context cxt)
	{
		this.inflat = (LayoutInflater)cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The shared static list itself, not a copy. A null list is replaced by an empty one, so
		// getCount then returns 0.
		this.friends = Statics.lstFriends;
		context=cxt;
		if(friends==null)
			friends = new ArrayList<FacebookFriend>();
		checkeds = new Vector<FacebookFriend>();
		  imageLoader = ImageLoader.getInstance();
		    options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.img_no_image) 
	        .showImageForEmptyUri(R.drawable.img_no_image)
	        .showImageOnFail(R.drawable.img_no_image)
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
	        .build();
 
	}
	/**
	 * Builds the same state as the one-argument constructor.
	 */
	public FriendAdapter(Context cxt, int countUseApp)
	{
		this.inflat = (LayoutInflater)cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.friends = Statics.lstFriends;
		context=cxt;
		if(friends==null)
			friends = new ArrayList<FacebookFriend>();
		checkeds = new Vector<FacebookFriend>();
		  imageLoader = ImageLoader.getInstance();
		    options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.img_no_image) 
	        .showImageForEmptyUri(R.drawable.img_no_image)
	        .showImageOnFail(R.drawable.img_no_image)
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
	        .build();
 
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@SuppressLint("InflateParams")@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		final FacebookFriend f = getItem(pos);
		// Created per getView call and bound to this row's friend, so the check box always updates
		// the right entry even when the view is recycled.
		final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// remove runs only when the friend is present.
				if(isChecked) 
					checkeds.add(f); 
				else
					if(checkeds.contains(f)) 
						checkeds.remove(f);
				notifyDataSetChanged();
			}
		};
		if (v == null) {
			v = inflat.inflate(R.layout.item_list_invite, null);
		}
		final ImageView item_avatar=(ImageView) v.findViewById(R.id.profile_pic_item_list_invite);
		final ImageView icon_app=(ImageView) v.findViewById(R.id.profile_pic_item_list_icon_use_app);
		// A bitmap already stored on the friend skips the loader when this row is drawn again.
		if(f.getPicBitmap() != null){
			item_avatar.setImageBitmap(f.getPicBitmap());
		}else{
			
			imageLoader.displayImage(f.getPic(), item_avatar, options, new ImageLoadingListener() {
				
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
					
					// Stored on the friend so later getView calls for it reuse the bitmap.
					f.setPicBitmap(loadedImage);
					item_avatar.setImageBitmap(loadedImage);
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
			
		}
		
		TextView tv = (TextView) v.findViewById(R.id.tv_name_invite);
		Typeface tf = Typeface.createFromAsset(
				context.getAssets(), "open_sans_regular.ttf");
		tv.setTypeface(tf);
		tv.setText(f.getName());
		final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_item_list_invite);
		// Clearing the listener first means restoring a recycled row's state can't fire the
		// previous row's listener and change checkeds.
		cb.setOnCheckedChangeListener(null);
		if(checkeds.contains(f))
			cb.setChecked(true);
		else
			cb.setChecked(false);
		cb.setOnCheckedChangeListener(listener);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling fires the check box listener, so a row tap and a box tap update
				// checkeds the same way.
				cb.setChecked(!cb.isChecked());
		}
		});
		Log.d("FB_FRIENDS", f.getName()+" "+f.isUseApp());
		if(f.isUseApp()){
			icon_app.setVisibility(View.VISIBLE);
		}else{
		icon_app.setVisibility(View.GONE);
		}
		return v;
	}

	// The corner radius is fixed; pixels is not used.
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
	    // ARGB_8888 keeps an alpha channel, so the cut corners can be transparent.
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    // Fixed 30 px radius on both axes.
	    final float roundPx = 30;

	    paint.setAntiAlias(true);
	    // Clears the canvas to fully transparent before drawing the mask.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    // The rounded rectangle is only a mask; its gray color never appears in the result.
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps source pixels only where the mask was drawn, so the bitmap shows inside the
	    // rounded shape and the corners stay transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}

	@Override
	public FacebookFriend getItem(int index) {
		return friends.get(index);
	}
	public Vector<FacebookFriend> getCheckeds()
	{
		// Returns the live vector, so later check changes show up in what the caller holds.
		return checkeds;
	}
	
	 
}
