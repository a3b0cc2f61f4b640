package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3 FacebookOperationCanceledException: called members only.
 * The stand-in has no screen to cancel, so it never raises it.
 */
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
