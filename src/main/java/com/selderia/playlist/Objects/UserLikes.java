/*
 * Plain holder for one interest: a title and an int type code. setType stores any int as given,
 * and only 0 to 4 have named constants.
 */
package com.selderia.playlist.Objects;

/**
 * One of a user's Facebook interests: a title and its kind. UserLikeAdapter picks the icon by the
 * type values 0 to 4 in this order.
 */
public class UserLikes {
	public static final int TYPE_GAME = 0;
	public static final int TYPE_MOVIE = 1;
	public static final int TYPE_SCHOOL = 2;
	public static final int TYPE_BOOK = 3;
	public static final int TYPE_OTHER = 4;

	private String title;
	private int type;

	public UserLikes() {
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
