/*
 * Compares rhs against lhs, reversing Long.compare, so larger getLatUpdate values sort first: 200
 * comes before 100.
 */
package com.selderia.playlist.utils;

import com.selderia.playlist.Objects.Artist;

import java.util.Comparator;

/**
 * Last updated first.
 */
public class ArtistSortByDate implements Comparator<Artist> {
	@Override
	public int compare(Artist lhs, Artist rhs) {
		return Long.compare(rhs.getLatUpdate(), lhs.getLatUpdate());
	}
}
