/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): its entry point. It answers from the in-memory
 * Platform and, for an authority on this machine, starts the local PlatformServer there.
 */
package com.jalsalio.sdk;

import android.content.Context;

import com.jalsalio.sdk.provider.ClientProvider;
import com.jalsalio.sdk.provider.ContactProvider;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.GcmProvider;
import com.jalsalio.sdk.provider.UserProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

public class SuperPodio {

	public static final ClientProvider client = new ClientProvider();
	public static final ContactProvider contact = new ContactProvider();
	public static final ConversationProvider conversation = new ConversationProvider();
	public static final UserProvider user = new UserProvider();
	public static final GcmProvider gcm = new GcmProvider();

	private static final List<Request.SessionListener> SESSION_LISTENERS = new CopyOnWriteArrayList<Request.SessionListener>();
	private static final List<Request.ErrorListener> ERROR_LISTENERS = new CopyOnWriteArrayList<Request.ErrorListener>();

	public static void setup(Context context, String scheme, String authority, String clientId, String clientSecret, SSLSocketFactory socketFactory) {
		Platform.fileBase = scheme + "://" + authority + "/file/";
		Platform.get();
		String host = authority.split(":")[0];
		if (host.equals("127.0.0.1") || host.equals("localhost")) {
			PlatformServer.start(host, authority.contains(":") ? Integer.parseInt(authority.split(":")[1]) : 80);
		}
	}

	public static void restoreSession(String accessToken, String refreshToken, long expires) {
		Session.set(accessToken);
	}

	public static void addGlobalSessionListener(Request.SessionListener listener) {
		SESSION_LISTENERS.add(listener);
	}

	public static void removeGlobalSessionListener(Request.SessionListener listener) {
		SESSION_LISTENERS.remove(listener);
	}

	public static void addGlobalErrorListener(Request.ErrorListener listener) {
		ERROR_LISTENERS.add(listener);
	}

	public static void removeGlobalErrorListener(Request.ErrorListener listener) {
		ERROR_LISTENERS.remove(listener);
	}

	static List<Request.ErrorListener> globalErrorListeners() {
		return ERROR_LISTENERS;
	}

	static List<Request.SessionListener> globalSessionListeners() {
		return SESSION_LISTENERS;
	}
}
