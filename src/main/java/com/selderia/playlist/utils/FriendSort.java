/*
 * Puts app users before non-users, then compares names ignoring case; String.valueOf turns a null
 * name into "null", so it sorts as that word instead of throwing.
 */
package com.selderia.playlist.utils;

import com.selderia.playlist.Objects.FacebookFriend;

import java.util.Comparator;

/**
 * Friends who use the app first, then by name.
 */
public class FriendSort implements Comparator<FacebookFriend> {
	@Override
	public int compare(FacebookFriend lhs, FacebookFriend rhs) {
		if (lhs.isUseApp() != rhs.isUseApp()) {
			return lhs.isUseApp() ? -1 : 1;
		}
		return String.valueOf(lhs.getName()).compareToIgnoreCase(String.valueOf(rhs.getName()));
	}
}
