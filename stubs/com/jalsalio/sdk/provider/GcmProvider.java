/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): push token registration, answered by the in-memory Platform.
 */
package com.jalsalio.sdk.provider;

import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.Request;

public class GcmProvider {

	public Request<Void> register(String gcmToken) {
		return Request.run(() -> {
			Platform.get().setGcmToken(gcmToken);
			return null;
		});
	}

	public Request<Void> unregister(String gcmToken) {
		return Request.run(() -> {
			Platform.get().setGcmToken(null);
			return null;
		});
	}

	/**
	 * The platform stand-in keeps no record of installs.
	 */
	public void notifyInstall() {
	}
}
