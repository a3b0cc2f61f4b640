package com.facebook;

/** Stand-in for the Facebook Android SDK 3 SessionState: the states the Session stand-in goes through. */
public enum SessionState {
	/**
	 * The SDK enum also has OPENING, OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED, and the
	 * isOpened and isClosed methods; none of these exist here.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED
}
