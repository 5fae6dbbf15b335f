/*
 * Runs a background service that keeps one Faye client and routes pushed messages to one result
 * receiver per channel. Subscribe and unsubscribe requests arrive as local broadcasts. Each
 * handler, like the start and destroy callbacks, starts a new FayeThread that does the network
 * work off the main thread. mResultReceivers maps a channel name to the receiver that onMessage
 * forwards JSON to. mPendingSubscriptions holds subscriptions asked for before any client existed,
 * and each handshake that builds a client replays them.
 */
package com.jalsalio.chat.faye;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalsalio.chat.BuildConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

public class FayeService extends Service implements ClientSessionChannel.MessageListener {

	private static final String TAG = "FayeService";

	/**
	 * Built from the build-time scheme and authority plus the path faye; its string form is the
	 * URL every new FayeClient is given.
	 */
	public static final Uri PUSH_URI = new Uri.Builder().scheme(BuildConfig.SCHEMA).encodedAuthority(BuildConfig.AUTHORITY_PUSH).encodedPath("faye").build();

	private SubscribeReceiver mSubscribeReceiver;

	private UnsubscribeReceiver mUnsubscribeReceiver;

	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Keyed by channel name, while onMessage looks it up by the CometD channel id, so the two must
	 * be the same string.
	 */
	private Map<String, FayeResultReceiver> mResultReceivers;

	/**
	 * Stays null until a handshake thread constructs a client; if a later construction throws, the
	 * old client is kept.
	 */
	private FayeClient mFayeClient;

	/**
	 * A second request for the same channel before a client exists replaces the earlier
	 * authentication.
	 */
	private Map<String, ChannelAuthentication> mPendingSubscriptions;

	private final Object mReceiversLock = new Object();

	private final Object mSubscriptionsLock = new Object();

	public static final String ACTION_SUBSCRIBE_BROADCAST = "com.jalsalio.chat.intent.action.SUBSCRIBE_BROADCAST";

	public static final String ACTION_UNSUBSCRIBE_BROADCAST = "com.jalsalio.service.faye.intent.action.UNSUBSCRIBE_BROADCAST";

	public static final String FAYE_RESULT_RECEIVER = "com.jalsalio.service.faye.RESULTRECEIVER";

	public static final String CHANNEL = "com.jalsalio.service.faye.CHANNEL";

	public static final String TIMESTAMP = "com.jalsalio.service.faye.TIMESTAMP";

	public static final String SIGNATURE = "com.jalsalio.service.faye.SIGNATURE";

	/**
	 * Builds the broadcast that SubscribeReceiver handles; the result receiver travels as a
	 * Parcelable extra.
	 */
	public static Intent createSubscribeIntent(String channel, long authTimestamp, String authSignature, FayeResultReceiver fayeResultReceiver) {
		Intent subscribeIntent = new Intent(ACTION_SUBSCRIBE_BROADCAST);
		subscribeIntent.putExtra(CHANNEL, channel);
		subscribeIntent.putExtra(TIMESTAMP, authTimestamp);
		subscribeIntent.putExtra(SIGNATURE, authSignature);
		subscribeIntent.putExtra(FAYE_RESULT_RECEIVER, fayeResultReceiver);
		return subscribeIntent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound, so requests reach it only
		// through broadcasts and start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before the receivers are registered, so the broadcast handlers find a map to
		// use.
		mResultReceivers = new ConcurrentHashMap<String, FayeResultReceiver>();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		mSubscribeReceiver = new SubscribeReceiver();
		IntentFilter subscribeIntentFilter = new IntentFilter(ACTION_SUBSCRIBE_BROADCAST);
		mLocalBroadcastManager.registerReceiver(mSubscribeReceiver, subscribeIntentFilter);

		mUnsubscribeReceiver = new UnsubscribeReceiver();
		IntentFilter unsubscribeIntentFilter = new IntentFilter(ACTION_UNSUBSCRIBE_BROADCAST);
		mLocalBroadcastManager.registerReceiver(mUnsubscribeReceiver, unsubscribeIntentFilter);

		mPendingSubscriptions = new ConcurrentHashMap<String, ChannelAuthentication>();
	}

	@Override
	public void onDestroy() {

		// FayeClient.disconnect can block for up to two seconds, so it runs on its own thread and
		// onDestroy returns at once.
		FayeThread fayeThread = new FayeThread(FayeThread.FAYE_TYPE_DISCONNECT, null, null);
		fayeThread.start();

		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mSubscribeReceiver);
			mLocalBroadcastManager.unregisterReceiver(mUnsubscribeReceiver);
		}
	}

	@Override
	public void onMessage(ClientSessionChannel channel, Message message) {
		// The raw JSON is forwarded as is; parsing into events happens in the receiver, which runs
		// on the main looper.
		Bundle b = new Bundle();
		b.putString(FayeResultReceiver.JSON_RESPONSE, message.getJSON());

		if (mResultReceivers != null) {

			synchronized (mReceiversLock) {

				FayeResultReceiver resultReceiver = mResultReceivers.get(channel.getId());

				// A message for a channel with no receiver, such as one just unsubscribed, is
				// dropped.
				if (resultReceiver != null) {
					resultReceiver.send(FayeResultReceiver.SUCCESSFULL, b);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Every start command asks for a handshake; the thread does nothing when a connected
		// client already exists. START_STICKY asks the system to restart the service after it is
		// killed.
		FayeThread fayeThread = new FayeThread(FayeThread.FAYE_TYPE_HANDSHAKE, null, null);
		fayeThread.start();

		return Service.START_STICKY;
	}

	private class UnsubscribeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String channel = intent.getStringExtra(CHANNEL);

			// The receiver is removed right away while the network unsubscribe runs later on the
			// thread, so messages arriving meanwhile are dropped.
			FayeThread fayeThread = new FayeThread(FayeThread.FAYE_TYPE_UNSUBSCRIBE, channel, null);
			fayeThread.start();

			if (mResultReceivers != null) {

				synchronized (mReceiversLock) {
					mResultReceivers.remove(channel);
				}
			}
		}
	};

	private class SubscribeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String channel = intent.getStringExtra(CHANNEL);
			long timeStamp = intent.getLongExtra(TIMESTAMP, 0);
			String signature = intent.getStringExtra(SIGNATURE);
			// A missing timestamp extra becomes 0.
			ChannelAuthentication auth = new ChannelAuthentication(timeStamp, signature);
			FayeResultReceiver resultReceiver = intent.getParcelableExtra(FayeService.FAYE_RESULT_RECEIVER);

			// Stored before the subscribe thread starts, so a message arriving just after
			// subscribing finds its receiver; a second subscribe to a channel replaces its
			// receiver.
			if (mResultReceivers != null) {
				synchronized (mReceiversLock) {
					mResultReceivers.put(channel, resultReceiver);
				}
			}

			FayeThread fayeThread = new FayeThread(FayeThread.FAYE_TYPE_SUBSCRIBE, channel, auth);
			fayeThread.start();
		}
	};

	/**
	 * Each request gets a fresh thread that runs the single operation chosen by mFayeType and then
	 * ends; threads started close together are ordered only by the locks they take.
	 */
	private class FayeThread extends Thread {

		public static final int FAYE_TYPE_HANDSHAKE = 0;

		public static final int FAYE_TYPE_DISCONNECT = 1;

		public static final int FAYE_TYPE_SUBSCRIBE = 2;

		public static final int FAYE_TYPE_UNSUBSCRIBE = 3;

		private int mFayeType;

		private String mChannel;

		private ChannelAuthentication mAuth;

		public FayeThread(int fayeType, String channel, ChannelAuthentication auth) {
			super("PodioChatFayeThread");
			mFayeType = fayeType;
			mChannel = channel;
			mAuth = auth;
		}

		@Override
		public void run() {

			switch (mFayeType) {
			case FAYE_TYPE_HANDSHAKE:

				// A connected client is kept, so repeated start commands do not open extra
				// connections.
				if (mFayeClient == null || !mFayeClient.isConnected()) {

					synchronized (mSubscriptionsLock) {
						try {
							// A client still handshaking or reconnecting is replaced, so it is
							// disconnected first.
							if (mFayeClient != null) {
								mFayeClient.disconnect();
							}
							// The constructor starts the HTTP client and the handshake; if it
							// throws, the error is only logged and mFayeClient keeps the client
							// disconnected above.
							mFayeClient = new FayeClient(PUSH_URI.toString(), FayeService.this);

							// Entries are left in the map after replay, so a later handshake
							// subscribes them again; SecureBayeuxClient holds them itself until
							// /meta/connect succeeds.
							Iterator<Map.Entry<String, ChannelAuthentication>> pendingIterator = mPendingSubscriptions.entrySet().iterator();

							while (pendingIterator.hasNext()) {
								Map.Entry<String, ChannelAuthentication> pendingSubscription = pendingIterator.next();

								mFayeClient.subscribe(pendingSubscription.getKey(), pendingSubscription.getValue());
							}

						} catch (Exception e) {
							Log.e(TAG, "Handshaking error: " + e.toString());
						}
					}
				}

				break;
			case FAYE_TYPE_DISCONNECT:

				/**
				 * Unsubscribe from all channels.
				 */
				if (mResultReceivers != null) {

					synchronized (mReceiversLock) {

						// Copying the key set to an array gives a fixed list to walk while entries
						// are removed from the map.
						Set<String> channels = mResultReceivers.keySet();
						String[] array = new String[channels.size()];
						array = channels.toArray(array);

						for (String c : array) {
							mResultReceivers.remove(c);
							if (mFayeClient != null) {
								mFayeClient.unsubscribe(c);
							}
						}
					}
				}

				if (mFayeClient != null) {
					// mPendingSubscriptions is left as it is, so a later handshake still replays
					// it.
					mFayeClient.disconnect();
				}

				/**
				 * Clear the list of all result receivers.
				 */
				if (mResultReceivers != null) {

					synchronized (mReceiversLock) {
						// Clears any receiver that a subscribe broadcast added while the loop and
						// disconnect above were running.
						mResultReceivers.clear();
					}
				}

				break;
			case FAYE_TYPE_SUBSCRIBE:

				/**
				 * Subscribe to the channel, or queue the subscription until a
				 * client exists. The client is looked at under the lock, so a
				 * handshake creating one is waited for.
				 */
				synchronized (mSubscriptionsLock) {
					if (mFayeClient != null) {
						// For a client that is not yet connected, SecureBayeuxClient queues the
						// channel until /meta/connect succeeds.
						mFayeClient.subscribe(mChannel, mAuth);
					} else {
						// Kept until a handshake thread creates a client and replays the map.
						mPendingSubscriptions.put(mChannel, mAuth);
					}
				}

				break;
			case FAYE_TYPE_UNSUBSCRIBE:

				/**
				 * Unsubscribe from the channel.
				 */
				if (mFayeClient != null) {
					mFayeClient.unsubscribe(mChannel);
				}
				// A subscription still queued for the next handshake is dropped too.
				mPendingSubscriptions.remove(mChannel);

				break;
			}
		}
	}
}
