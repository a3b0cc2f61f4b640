/*
 * Sorts users by percentage, highest first, then by full name ignoring case.
 */
package com.selderia.playlist.utils;

import com.selderia.playlist.Objects.User;

import java.util.Comparator;

/**
 * Best match first; users with the same match by name.
 */
public class UserSort implements Comparator<User> {
	@Override
	public int compare(User lhs, User rhs) {
		if (lhs.getPercentage() != rhs.getPercentage()) {
			return rhs.getPercentage() - lhs.getPercentage();
		}
		// String.valueOf turns a null name into the text "null", so it sorts as that text instead
		// of throwing.
		return String.valueOf(lhs.getFullName()).compareToIgnoreCase(String.valueOf(rhs.getFullName()));
	}
}
