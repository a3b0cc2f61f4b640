/*
 * Sorts artists by like time, newest first, because rhs is compared to lhs so larger times come
 * first.
 */
package com.selderia.playlist.utils;

import com.selderia.playlist.Objects.Artist;

import java.util.Comparator;

/**
 * Last liked first.
 */
public class LikeDataSort implements Comparator<Artist> {
	@Override
	public int compare(Artist lhs, Artist rhs) {
		return Long.compare(rhs.getLikeTime(), lhs.getLikeTime());
	}
}
