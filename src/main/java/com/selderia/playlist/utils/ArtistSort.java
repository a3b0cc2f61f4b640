/*
 * Compares names after case folding, so "abba" and "ABBA" tie and keep their order in a stable
 * sort; a null name throws.
 */
package com.selderia.playlist.utils;

import com.selderia.playlist.Objects.Artist;

import java.util.Comparator;

/**
 * A to Z by name, ignoring letter case.
 */
public class ArtistSort implements Comparator<Artist> {
	@Override
	public int compare(Artist lhs, Artist rhs) {
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}
}
