/*
 * Extends the CometD Bayeux client so that each subscribe message carries the channel's
 * authentication in its ext field. subscribeSecureChannel stores the authentication in mAuths
 * before asking for the channel, and newChannel reads it when CometD builds the channel object,
 * handing it to sendSubscribe. Channels requested while not connected wait in mPendingChannels
 * until a successful /meta/connect.
 */
package com.jalsalio.chat.faye;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.ChannelId;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.common.AbstractClientSession;

public class SecureBayeuxClient extends BayeuxClient {

	/**
	 * Read only when a channel object is built, so an existing channel keeps its old
	 * authentication until it is released.
	 */
	private final Map<String, ChannelAuthentication> mAuths = new ConcurrentHashMap<String, ChannelAuthentication>();

	private ClientSessionChannel.MessageListener mMessageListener;

	private static final String TAG = "FayeService";

	/**
	 * All adds, removes and the loop over it happen inside synchronized methods of this client, so
	 * the loop never sees it change.
	 */
	private final List<String> mPendingChannels;

	public SecureBayeuxClient(String url, ClientTransport transport, ClientSessionChannel.MessageListener messageListener) {
		super(url, transport);
		mMessageListener = messageListener;
		mPendingChannels = Collections.synchronizedList(new ArrayList<String>());
	}

	@Override
	protected void debug(String message, Object... args) {
	}

	@Override
	@Deprecated
	public ClientSessionChannel getChannel(String channelName) {
		return super.getChannel(channelName);
	}

	@Override
	public void handshake() {
		// Each handshake call adds another listener, and it runs after every successful connect,
		// not only the first.
		super.getChannel("/meta/connect").addListener(new ClientSessionChannel.MessageListener() {

			@Override
			public void onMessage(ClientSessionChannel channel, Message message) {

				if (message.isSuccessful()) {
					subscribePendingChannels();
				}
			}
		});

		super.handshake();
	}

	@Override
	protected AbstractClientSession.AbstractSessionChannel newChannel(ChannelId channelId) {
		// Null when nothing is stored, in which case sendSubscribe adds no ext field.
		ChannelAuthentication auth = mAuths.get(channelId.toString());
		return new SecureBayeuxClientChannel(channelId, auth);
	}

	@Override
	public void onFailure(Throwable x, Message[] messages) {
	}

	private synchronized void subscribePendingChannels() {

		for (String channelName : mPendingChannels) {
			ClientSessionChannel channel = super.getChannel(channelName);
			channel.subscribe(mMessageListener);
		}

		// Cleared after the loop, so each pending channel is subscribed once.
		mPendingChannels.clear();
	}

	protected class SecureBayeuxClientChannel extends BayeuxClient.BayeuxClientChannel {

		private final ChannelAuthentication auth;

		protected SecureBayeuxClientChannel(ChannelId id, ChannelAuthentication auth) {
			super(id);

			this.auth = auth;
		}

		@Override
		protected void sendSubscribe() {
			Message.Mutable message = newMessage();
			message.setChannel(Channel.META_SUBSCRIBE);
			message.put(Message.SUBSCRIPTION_FIELD, getId());
			if (auth != null) {
				Map<String, String> ext = new HashMap<String, String>();
				// The timestamp is sent as a decimal string, so 1500 becomes "1500".
				ext.put("private_pub_timestamp", Long.toString(auth.getTimestamp()));
				ext.put("private_pub_signature", auth.getSignature());
				message.put("ext", ext);
			}
			enqueueSend(message);
		}
	};

	public synchronized void subscribeSecureChannel(String channelName, ChannelAuthentication auth) {
		// Stored first so that the channel object made now, or later from the pending list, picks
		// up this authentication.
		mAuths.put(channelName, auth);
		if (this.isConnected()) {
			ClientSessionChannel channel = super.getChannel(channelName);
			channel.subscribe(mMessageListener);
		} else {
			mPendingChannels.add(channelName);
		}
	}

	public synchronized void unsubscribeSecureChannel(String channelName) {
		ClientSessionChannel channel = super.getChannel(channelName);
		if (channel != null) {
			channel.unsubscribe(mMessageListener);
			// Released, so a later subscribe makes a new channel with its new authentication.
			channel.release();
		}
		mAuths.remove(channelName);
		// Also dropped from the pending list, so a later connect does not subscribe it.
		mPendingChannels.remove(channelName);
	}
}
