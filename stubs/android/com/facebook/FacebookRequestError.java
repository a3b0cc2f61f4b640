package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3 FacebookRequestError: called members only. Made from an
 * {"error":{"message":...}} answer or from a network failure, as the SDK does.
 */
public final class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + errorMessage + "}";
	}
}
