/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): sign-in, answered by the in-memory Platform.
 */
package com.jalsalio.sdk.provider;

import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.Request;

public class ClientProvider {

	public Request<Void> authenticateWithUserCredentials(String email, String password) {
		return Platform.startSession(() -> Platform.get().signIn(email, password));
	}

	public Request<Void> authenticateWithTransferToken(String transferToken) {
		return Platform.startSession(() -> Platform.get().signInWithTransferToken(transferToken));
	}
}
