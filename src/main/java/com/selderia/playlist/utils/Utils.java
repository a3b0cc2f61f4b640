/*
 * Two stateless helpers: the haversine great-circle distance on a sphere of radius 6371 km, and
 * removing accents from text.
 */
package com.selderia.playlist.utils;

import java.text.Normalizer;

public class Utils {

	private static final double EARTH_RADIUS_KM = 6371.0;

	private Utils() {
	}

	/**
	 * Great-circle distance in km between two points given in degrees.
	 */
	public static double distance(Double lat1, Double lon1, double lat2, double lon2) {
		// lat1 and lon1 are boxed Doubles that are unboxed here, so a null throws
		// NullPointerException. Two points 1 degree of latitude apart give about 111.19 km.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The text without accents and surrounding spaces, e.g. " Café " gives "Cafe".
	 */
	public static String normalizeString(String text) {
		// NFD splits é into e plus a combining accent, which the pattern then deletes.
		return Normalizer.normalize(text, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").trim();
	}
}
