/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the push channel of a user or a conversation. Mapped by Gson as well.
 */
package com.jalsalio.sdk.domain;

public class Push {

	private final String channel;
	private final long timestamp;
	private final String signature;

	public Push(String channel, long timestamp, String signature) {
		this.channel = channel;
		this.timestamp = timestamp;
		this.signature = signature;
	}

	public String getChannel() {
		return channel;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSignature() {
		return signature;
	}
}
