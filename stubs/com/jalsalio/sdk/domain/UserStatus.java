/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the signed-in user's status. Mapped by Gson as well.
 */
package com.jalsalio.sdk.domain;

public class UserStatus {

	private final Profile profile;
	private final Push push;
	private final int unreadMessages;
	private final int unreadNotifications;

	public UserStatus(Profile profile, Push push, int unreadMessages, int unreadNotifications) {
		this.profile = profile;
		this.push = push;
		this.unreadMessages = unreadMessages;
		this.unreadNotifications = unreadNotifications;
	}

	public Profile getProfile() {
		return profile;
	}

	public Push getPush() {
		return push;
	}

	public int getUnreadMessagesCount() {
		return unreadMessages;
	}

	public int getUnreadNotificationsCount() {
		return unreadNotifications;
	}
}
