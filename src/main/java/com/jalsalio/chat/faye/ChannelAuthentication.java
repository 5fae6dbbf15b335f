package com.jalsalio.chat.faye;

/**
 * Timestamp and signature that authorise a subscription to a private push channel; they are sent
 * in the subscribe message's ext.
 */
public class ChannelAuthentication {

	private final long timestamp;

	private final String signature;

	/**
	 * Both values are stored as given; nothing here checks the signature or how old the timestamp
	 * is.
	 */
	public ChannelAuthentication(long timestamp, String signature) {
		this.timestamp = timestamp;
		this.signature = signature;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSignature() {
		return signature;
	}
}
