/*
 * Holds a channel name, its authentication and the receiver for its events in public, mutable
 * fields.
 */
package com.jalsalio.chat.faye;

public class FayePushObject {

	public String mChannel;

	public ChannelAuthentication mAuth;

	public FayeResultReceiver mFayeResultReceiver;

	public FayePushObject(String channel, ChannelAuthentication auth, FayeResultReceiver fayeResultReceiver) {
		mChannel = channel;
		mAuth = auth;
		mFayeResultReceiver = fayeResultReceiver;
	}
}
