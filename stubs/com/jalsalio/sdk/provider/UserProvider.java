/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the signed-in user's status, answered by the in-memory Platform.
 */
package com.jalsalio.sdk.provider;

import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.domain.UserStatus;

public class UserProvider {

	public Request<UserStatus> getUserStatus() {
		return Request.run(() -> Platform.get().userStatus());
	}
}
