/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the users typing in a conversation. Mapped by Gson as well.
 */
package com.jalsalio.sdk.domain;

public class PushEventTyping extends PushEvent {

	private Long[] data;

	public PushEventTyping(Long[] userIds) {
		super(Type.typing);
		data = userIds;
	}

	public int size() {
		return data == null ? 0 : data.length;
	}

	public long get(int index) {
		return data[index];
	}
}
