package com.jalsalio.chat.faye;

import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;

public class FayeClient {

	private final SecureBayeuxClient mClient;

	private final HttpClient mHttpClient;

	public FayeClient(String url, ClientSessionChannel.MessageListener messageListener) throws Exception {
		// Prepare the Jetty HTTP client.
		mHttpClient = new HttpClient();
		mHttpClient.setConnectorType(HttpClient.CONNECTOR_SOCKET);
		// The Jetty client has to be running before the long-polling transport sends any request
		// through it.
		mHttpClient.start();

		try {
			// Create the Java long polling transport for the CometD Java client.
			Map<String, Object> options = new HashMap<String, Object>();
			ClientTransport transport = LongPollingTransport.create(options, mHttpClient);

			// Create the CometD Java client.
			mClient = new SecureBayeuxClient(url, transport, messageListener);

			// Debugging should only be used for development.
			mClient.setDebugEnabled(false);

			// Do an handshake with the Faye server.
			mClient.handshake();
		} catch (Exception e) {
			// No client is made, so its HTTP client and threads are stopped.
			mHttpClient.stop();
			throw e;
		}
	}

	public void disconnect() {
		mClient.disconnect();
		// Blocks for up to 2000 ms and then returns, whether or not the DISCONNECTED state was
		// reached. The HTTP client and its threads are then stopped.
		mClient.waitFor(2000, BayeuxClient.State.DISCONNECTED);
		try {
			mHttpClient.stop();
		} catch (Exception e) {
			// Stopping is all that is left to do; a failure leaves nothing to undo.
		}
	}

	public boolean isConnected() {
		return mClient.isConnected();
	}

	public void subscribe(String channel, ChannelAuthentication auth) {
		mClient.subscribeSecureChannel(channel, auth);
	}

	public void unsubscribe(String channel) {
		mClient.unsubscribeSecureChannel(channel);
	}
}
