/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): a user's profile. Mapped by Gson as well.
 */
package com.jalsalio.sdk.domain;

public class Profile {

	private final long userId;
	private final String name;
	private final File image;
	private final String[] mail;

	public Profile(long userId, String name, File image, String[] mail) {
		this.userId = userId;
		this.name = name;
		this.image = image;
		this.mail = mail;
	}

	/**
	 * The user id, as authors of events are identified by it.
	 */
	public long getId() {
		return userId;
	}

	public long getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return image == null ? null : image.getLink();
	}

	public String[] getEmailAddresses() {
		return mail;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Profile && ((Profile) other).userId == userId;
	}

	@Override
	public int hashCode() {
		return (int) (userId ^ (userId >>> 32));
	}
}
