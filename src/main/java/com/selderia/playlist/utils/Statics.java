package com.selderia.playlist.utils;

public final class Statics {

	/** The setting: a Java system property that points every address the app calls at one server. */
	public static final String SERVER_PROPERTY = "playlist.server";

	private Statics() {
	}

	/**
	 * The address to call for {@code address}: as it is when the setting {@code playlist.server} is unset, else
	 * {@code <server>/<host>/<rest>}, so that the server tells the services apart by their host.
	 */
	public static String url(String address) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			return address;
		}
		int hostStart = address.indexOf("://") + 3;
		return server + "/" + address.substring(hostStart);
	}
}
