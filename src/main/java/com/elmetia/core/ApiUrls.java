package com.elmetia.core;

/**
 * Builds the addresses of the SDK's server API. The server's base address is the system property
 * elmetia.server (e.g. http://127.0.0.1:8080), read on every call.
 */
public class ApiUrls {
	public static final String SERVER_PROPERTY = "elmetia.server";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

	public static String getServer() {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}

	/**
	 * The address of an API path, e.g. user/account/profile.
	 */
	public static String buildUrl(String path) {
		// The path should not start with a slash, or the address gets two.
		return getServer() + "/" + path;
	}

	/**
	 * The address of a path in a numbered version of the API: buildUrl("user/follow/add", 3) is
	 * the server's v3/user/follow/add.
	 */
	public static String buildUrl(String path, int version) {
		return getServer() + "/v" + version + "/" + path;
	}
}
