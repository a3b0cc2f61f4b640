package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: called members only. */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
