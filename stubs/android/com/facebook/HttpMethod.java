package com.facebook;

/** Stand-in for the Facebook Android SDK 3 HttpMethod: called members only. */
public enum HttpMethod {
	/**
	 * The SDK also has DELETE.
	 */
	GET, POST
}
