/*
 * Serializable record of a Facebook friend: ID, full name, picture link, and whether the friend
 * uses the app. The loaded picture bitmap is transient, so it must be loaded again after
 * deserialization.
 */
package com.selderia.playlist.Objects;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * كائن صديق فيسبوك
 */
public class FacebookFriend implements Serializable {
	
	private static final long serialVersionUID = 2602250249060825566L;
	/**
	 * المعرّف
	 */
	private String uid;
	/**
	 * الاسم الكامل
	 */
	private String name;
	/**
	 * رابط الصورة
	 */
	private String pic;
	/**
	 * الصورة المحمّلة للعرض، لا تُحفظ عند التسلسل
	 */
	private transient Bitmap picBitmap;
	
	/**
	 * Set through the constructor and setUseApp. It is the only flag, and it is serialized with
	 * the rest.
	 */
	private boolean isUseApp;
	
	public FacebookFriend(String uid, String name, String pic, boolean isUseApp) {
		this.uid = uid;
		this.name = name;
		this.pic = pic;
		this.isUseApp = isUseApp;
	}

	public boolean isUseApp() {
		return isUseApp;
	}

	public void setUseApp(boolean isUseApp) {
		this.isUseApp = isUseApp;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public Bitmap getPicBitmap() {
		return picBitmap;
	}

	public void setPicBitmap(Bitmap picBitmap) {
		this.picBitmap = picBitmap;
	}	
	
	@Override
	public String toString() {
		// Builds "uid - name - pic". String.valueOf and StringBuilder.append print null as "null",
		// so a friend with no picture gives, for example, "7 - Sam - null".
		return new StringBuilder(String.valueOf(uid)).append(" - ").append(name).append(" - ").append(pic).toString();
	}
	
}
