/*
 * Stand-in for Google Cloud Messaging (a device service, not served here): registration gives an
 * id made from the sender id and the app, and pushes are read from the intent as GCM sends them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		// A fixed local id per sender and app; real GCM gets the id from its servers.
		return UUID.nameUUIDFromBytes((senderId + "/" + context.getPackageName()).getBytes()).toString();
	}

	/**
	 * The "message_type" extra; a push without one is a plain message.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
