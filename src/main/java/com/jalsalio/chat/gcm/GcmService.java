/*
 * Turns a push that carries a conversation event into a status bar notification. onStartCommand
 * parses the JSON in the "podio" extra, and for a conversation_event fetchContent chains three
 * requests: user status, then the conversation, then the event. updateStatusBar records or drops
 * that conversation's message in NEW_MESSAGES, then posts a single-conversation or inbox-style
 * notification under one fixed ID, or cancels it when nothing is left. Each finished fetch ends in
 * stopService, which releases the receiver's wake lock through the stored intent and stops the
 * service.
 */
package com.jalsalio.chat.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jalsalio.chat.ChatApplication;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.main.MainActivity;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.PodioError;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.SuperPodio;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.UserStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pending messages are shared by all service instances. A LinkedHashMap keeps them in the order they arrived.
 */
public class GcmService extends Service implements Request.ErrorListener {
	/**
	 * One fixed ID, so each update replaces the previous notification and clearStatusBar can
	 * cancel it.
	 */
	public static final int NOTIFICATION_ID = 12308;
	/**
	 * Keeps a reference to the latest avatar listener while its image loads; each same-sender
	 * update overwrites it.
	 */
	private static ImageLoader.ImageListener imageListener;
	/**
	 * Keyed by conversation ID, so it holds at most one message per conversation; putting an
	 * existing key replaces the event but keeps that conversation's original insertion position.
	 */
	private static final LinkedHashMap<Long, Conversation.Event> NEW_MESSAGES = new LinkedHashMap<Long, Conversation.Event>();

	/**
	 * Overwritten on each start; stopService hands it to completeWakefulIntent.
	 */
	private Intent currentIntent;

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	/**
	 * Used for the status and conversation requests: on failure no notification is posted, but the
	 * wake lock is still released.
	 */
	@Override
	public boolean onErrorOccured(Throwable error) {
		// Just pretend it didn't happen
		stopService();
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stored first so that every path, including async callbacks, can release the wake lock
		// with it.
		currentIntent = intent;
		boolean fetching = false;

		Bundle extras = currentIntent.getExtras();
		// A push without a "podio" extra skips all parsing and reaches stopService below.
		if (null != extras && extras.containsKey("podio")) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(currentIntent);
			// Only data messages are handled; other GCM message types fall through to stopService.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				try {
					JsonParser parser = new JsonParser();
					JsonElement dataJson = parser.parse(extras.getString("podio"));

					JsonObject dataObject = null;
					if (dataJson.isJsonObject()) {
						dataObject = dataJson.getAsJsonObject();
					}

					// Example: {"type":"conversation_event","id":42,"event_id":7} calls
					// fetchContent(42, 7); without "event_id" the event ID is passed as -1.
					if (dataObject != null && dataObject.has("type") && dataObject.has("id")) {
						String type = dataObject.get("type").getAsString();
						if ("conversation_event".equals(type)) {
							long conversationId = dataObject.get("id").getAsLong();
							long messageId = dataObject.has("event_id") ? dataObject.get("event_id").getAsLong() : -1;
							fetchContent(conversationId, messageId);
							fetching = true;
						}
					}
				} catch (JsonSyntaxException ignore) {
				} catch (JsonParseException ignore) {
				}
			}
		}

		// A fetch releases the wake lock and stops the service when it ends; any other push ends
		// here.
		if (!fetching) {
			stopService();
		}
		// If the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Each request starts only inside the previous one's result listener, so the status and
	 * conversation are both known before the event is fetched. A failed event request still
	 * updates the notification, with a null event.
	 */
	private void fetchContent(final long conversationId, final long messageId) {
		// Fetch the data
		SuperPodio.user.getUserStatus().withErrorListener(this).withResultListener(new Request.ResultListener<UserStatus>() {
			@Override
			public boolean onRequestPerformed(final UserStatus status) {
				SuperPodio.conversation.getConversation(conversationId).withErrorListener(GcmService.this).withResultListener(new Request.ResultListener<Conversation>() {
					@Override
					public boolean onRequestPerformed(final Conversation conversation) {
						SuperPodio.conversation.getConversationEvent(messageId).withErrorListener(new Request.ErrorListener() {
							@Override
							public boolean onErrorOccured(Throwable error) {
								// Just display something
								updateStatusBar(status, conversation, null);
								return true;
							}
						}).withResultListener(new Request.ResultListener<Conversation.Event>() {
							@Override
							public boolean onRequestPerformed(Conversation.Event result) {
								updateStatusBar(status, conversation, result);
								return true;
							}
						});
						return true;
					}
				});
				return true;
			}
		});
	}

	/**
	 * A null or empty list returns false, which sends updateStatusBar to its branch that counts
	 * NEW_MESSAGES.
	 */
	private boolean areAllMessagesFromSameUser(List<Conversation.Event> topMessages) {
		if (topMessages == null || topMessages.size() < 1) {
			return false;
		}

		// Example: senders 3, 3, 3 return true; 3, 5, 3 return false at the second event.
		long userId = topMessages.get(0).getCreatedBy().getId();
		for (Conversation.Event event : topMessages) {
			if (event.getCreatedBy().getId() != userId) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs when no stored messages are left; it still stops the service like the posting paths.
	 */
	private void clearStatusBar() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		stopService();
	}

	/**
	 * The map iterates oldest-first by insertion, so reversing puts the newest first; with 7
	 * entries the 5 newest are kept.
	 */
	private List<Conversation.Event> getTopMessages() {
		Iterator<Map.Entry<Long, Conversation.Event>> iter = NEW_MESSAGES.entrySet().iterator();
		List<Conversation.Event> topMessages = new ArrayList<Conversation.Event>();
		while (iter.hasNext()) {
			topMessages.add(iter.next().getValue());
		}
		Collections.reverse(topMessages);

		// Take only the last 5
		if (topMessages.size() > 5) {
			topMessages = topMessages.subList(0, 5);
		}
		return topMessages;
	}

	private void stopService() {
		GcmBroadcastReceiver.completeWakefulIntent(currentIntent);
		stopSelf();
	}

	/**
	 * Only an event whose action is "message" is stored. Any other event, or a failed event fetch,
	 * removes the conversation's entry only when the server reports no unread messages left,
	 * otherwise the map is unchanged.
	 */
	private void updateStatusBar(final UserStatus status, final Conversation conversation, final Conversation.Event newMessage) {
		// Make sure we replace the event belonging to this conversation ID (if old)
		if (newMessage != null && "message".equals(newMessage.getAction())) {
			NEW_MESSAGES.put(conversation.getConversationId(), newMessage);
		} else if (!conversation.hasUnreadMessages()) {
			// The conversation has no unread messages anymore, so drop any stored message for it.
			NEW_MESSAGES.remove(conversation.getConversationId());
		}

		// Newest first, at most 5, taken after the map update so the new message is included.
		final List<Conversation.Event> topMessages = getTopMessages();

		// Check if they're from the same user (and all of them)
		if (areAllMessagesFromSameUser(topMessages)) {
			// The first entry is the newest message; all entries share this sender here.
			String imageUrl = topMessages.get(0).getCreatedBy().getImageUrl();

			imageListener = new ImageLoader.ImageListener() {

				@Override
				public void onImageReady(Bitmap bitmap, String imageUrl, boolean cached) {
					// A null bitmap posts no notification, but still stops the service.
					if (bitmap != null) {
						// Here the list length equals the map size, since the map holds at most 5
						// entries when it has one.
						if (topMessages.size() > 1) {
							updateStatusBarMultiEvent(status, newMessage, topMessages, bitmap);
						} else {
							// With a single stored entry the first key is that message's
							// conversation ID, used for the deep link.
							updateStatusBarSingleEvent(status, NEW_MESSAGES.keySet().iterator().next(), newMessage, topMessages, bitmap);
						}
					} else {
						stopService();
					}
				}

				@Override
				public void onErrorOccurred(PodioError error, String imageUrl) {
					stopService();
				}
			};

			// With no avatar URL a bundled placeholder drawable is loaded instead.
			if (Utils.isEmpty(imageUrl)) {
				ChatApplication.getImageLoader().loadImage(this, R.drawable.ic_person_grey600_36dp, imageListener);
			} else {
				ChatApplication.getImageLoader().loadImage(imageUrl, ImageLoader.Size.AVATAR_LARGE, imageListener);
			}

		} else {
			// The map size decides the layout here; zero entries means nothing is left to show.
			int numMessages = NEW_MESSAGES.size();

			if (numMessages > 1) {
				Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_forum_white_24dp);
				updateStatusBarMultiEvent(status, newMessage, topMessages, largeIcon);

			} else if (numMessages == 1) {
				Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_messenger_white_24dp);
				updateStatusBarSingleEvent(status, NEW_MESSAGES.keySet().iterator().next(), newMessage, topMessages, largeIcon);
			} else {
				clearStatusBar();
			}

		}
	}

	/**
	 * Builds an inbox-style notification with one line per top message, newest first.
	 */
	private void updateStatusBarMultiEvent(UserStatus status, Conversation.Event newMessage, List<Conversation.Event> topMessages, Bitmap largeIcon) {
		// More than one message -> header should display news from multiple conversations
		NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

		if (newMessage != null) {
			notificationBuilder.setTicker(newMessage.getMessageText());
		}

		int numUnread = topMessages.size();
		int senderColor = getResources().getColor(R.color.text_gray_444444);
		ForegroundColorSpan senderSpan = new ForegroundColorSpan(senderColor);
		for (int x = 0; x < numUnread; x++) {
			Conversation.Event conversationEvent = topMessages.get(x);

			String sender = conversationEvent.getCreatedBy().getName();
			String message = conversationEvent.getMessageText();

			String merged = sender + " " + message;

			SpannableString contentTitle = new SpannableString(merged);
			// Colours just the sender-name prefix of each line; one span object is reused for
			// every line.
			contentTitle.setSpan(senderSpan, 0, sender.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			bigStyle.addLine(contentTitle);
		}

		// Show "plus x more" if there are more than just those we've shown
		int unreadCount = status.getUnreadMessagesCount();
		if (unreadCount > numUnread) {
			bigStyle.setSummaryText(getString(R.string.plus_n_more_unread, unreadCount - numUnread));
		}

		// The URI carries no conversation ID, unlike the single-event case.
		Intent startAppIntent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setAction(Intent.ACTION_VIEW)
				.setData(Uri.parse("content://com.jalsalio.chat/conversation/"));

		// FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent, so the notification
		// gets a fresh one.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Without a fetched event, the newest stored message becomes the content text.
		Conversation.Event topMessage = newMessage != null ? newMessage : topMessages.get(0);

		// The title uses the server's unread count, not the number of stored conversations.
		notificationBuilder.setAutoCancel(true)
				.setContentTitle(getString(R.string.n_new_messages, unreadCount))
				.setContentText(topMessage.getMessageText())
				.setSmallIcon(R.drawable.ic_forum_white_24dp)
				.setLargeIcon(largeIcon)
				.setNumber(status.getUnreadMessagesCount())
				.setContentIntent(pendingIntent)
				.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"))
				.setStyle(bigStyle);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
		stopService();
	}

	/**
	 * The conversation ID goes into the deep-link URI, so tapping the notification opens that
	 * conversation.
	 */
	private void updateStatusBarSingleEvent(UserStatus status, long conversationId, Conversation.Event newMessage, List<Conversation.Event> topMessages, Bitmap largeIcon) {
		// Only once source of notifications, use the entire top message
		Conversation.Event topMessage = topMessages.get(0);

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(topMessage.getMessageText());

		// Show "plus x more" if there are more unread messages than the one shown
		int unreadCount = status.getUnreadMessagesCount();
		// Example: 3 unread gives "plus 2 more"; 1 or fewer adds no summary.
		if (unreadCount > 1) {
			bigStyle.setSummaryText(getString(R.string.plus_n_more_unread, unreadCount - 1));
		}

		Intent startAppIntent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setAction(Intent.ACTION_VIEW)
				.setData(Uri.parse("content://com.jalsalio.chat/conversation/" + conversationId));

		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		if (newMessage != null) {
			notificationBuilder.setTicker(newMessage.getMessageText());
		}
		notificationBuilder.setAutoCancel(true)
				.setContentTitle(topMessage.getCreatedBy().getName())
				.setContentText(topMessage.getMessageText())
				.setSmallIcon(R.drawable.ic_messenger_white_24dp)
				.setLargeIcon(largeIcon)
				.setNumber(status.getUnreadMessagesCount())
				.setContentIntent(pendingIntent)
				.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"))
				.setStyle(bigStyle);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
		// Ends this start after posting, releasing the wake lock.
		stopService();
	}
}
