package net.hockeyapp.android;

/** Stand-in for HockeySDK's CrashManagerListener: the members that the app's listener overrides. */
public abstract class CrashManagerListener {

	public void onCrashesSent() {
	}

	public String getDescription() {
		return null;
	}
}
