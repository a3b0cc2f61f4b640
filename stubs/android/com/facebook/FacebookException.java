package com.facebook;

/** Stand-in for the Facebook Android SDK 3 FacebookException: an error of a Graph call or dialog. */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
