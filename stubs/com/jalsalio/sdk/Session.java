/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the current session's tokens.
 */
package com.jalsalio.sdk;

public class Session {

	private static volatile String accessToken;

	public static String accessToken() {
		return accessToken;
	}

	static void set(String token) {
		accessToken = token;
	}
}
