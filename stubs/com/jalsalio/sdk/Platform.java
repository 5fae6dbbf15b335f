/*
 * Stand-in for the platform service behind the maker's SDK: accounts, sessions, conversations,
 * contacts and files, kept in memory for the whole process. Accounts come from accounts.txt
 * beside this file. New events go out on the push channels through PlatformServer.
 */
package com.jalsalio.sdk;

import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.File;
import com.jalsalio.sdk.domain.Profile;
import com.jalsalio.sdk.domain.Push;
import com.jalsalio.sdk.domain.UserStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Platform {

	/** How long an issued access token is valid. */
	static final long TOKEN_LIFETIME = 8L * 60 * 60 * 1000;

	private static Platform instance;

	static class Account {
		long id;
		String email;
		String password;
		String name;
		String transferToken;
		int unreadNotifications;
		File image;
		String gcmToken;
	}

	static class Token {
		final Account account;
		final long expires;

		Token(Account account, long expires) {
			this.account = account;
			this.expires = expires;
		}
	}

	static class Stored {
		final File file;
		final byte[] bytes;

		Stored(File file, byte[] bytes) {
			this.file = file;
			this.bytes = bytes;
		}
	}

	private static class Chat {
		long id;
		String subject;
		final LinkedHashSet<Long> participants = new LinkedHashSet<Long>();
		final List<Conversation.Event> events = new ArrayList<Conversation.Event>();
		final Map<Long, Integer> unread = new HashMap<Long, Integer>();
		long lastEventOn;
		String excerpt;
	}

	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private final Map<Long, Chat> threads = new LinkedHashMap<Long, Chat>();
	private final Map<Long, Stored> files = new HashMap<Long, Stored>();
	private long nextId = 1000;
	private long lastTime;
	/** Whether the platform answers; while false, every request of the SDK ends in a NoResponseError. */
	public static volatile boolean answering = true;
	/** Where file links point: the server that serves the files, set up by SuperPodio. */
	static volatile String fileBase = "https://files.invalid/file/";

	public static synchronized Platform get() {
		if (instance == null) {
			instance = new Platform();
			instance.load();
		}
		return instance;
	}

	private void load() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				Platform.class.getResourceAsStream("accounts.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|");
				Account a = new Account();
				a.id = Long.parseLong(f[0]);
				a.email = f[1];
				a.password = f[2];
				a.name = f[3];
				a.transferToken = f[4];
				a.unreadNotifications = Integer.parseInt(f[5]);
				if (f.length > 6) {
					a.image = storeBytes(f[6], "image/png", read(Platform.class.getResourceAsStream(f[6])));
				}
				accounts.put(a.id, a);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}


	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	// SESSIONS

	/**
	 * Makes the issued session current and tells the global session listeners, before the
	 * request's own result listeners.
	 */
	public static Request<Void> startSession(final Callable<String[]> signIn) {
		final String[][] session = new String[1][];
		return Request.run(() -> {
			session[0] = signIn.call();
			Session.set(session[0][0]);
			return (Void) null;
		}).beforeResult(() -> {
			for (Request.SessionListener listener : SuperPodio.globalSessionListeners()) {
				listener.onSessionChanged(session[0][0], session[0][1], session[0][2], Long.parseLong(session[0][3]));
			}
		});
	}

	public synchronized String[] signIn(String email, String password) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email == null ? "" : email.trim()) && a.password.equals(password)) {
				return issue(a);
			}
		}
		throw new ApiError("Wrong email or password", true, true);
	}

	public synchronized String[] signInWithTransferToken(String transferToken) {
		for (Account a : accounts.values()) {
			if (a.transferToken.equals(transferToken)) {
				return issue(a);
			}
		}
		throw new ApiError("The transfer token was refused", true, true);
	}

	/** Access token, refresh token, transfer token and expiry, as the session listeners get them. */
	private String[] issue(Account a) {
		String access = UUID.randomUUID().toString();
		long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
		tokens.put(access, new Token(a, expires));
		return new String[] { access, UUID.randomUUID().toString(), a.transferToken, Long.toString(expires) };
	}

	synchronized Account me(String accessToken) {
		Token token = accessToken == null ? null : tokens.get(accessToken);
		if (token == null || token.expires < System.currentTimeMillis()) {
			throw new ApiError("The session is not valid", false, true);
		}
		return token.account;
	}

	private Account me() {
		return me(Session.accessToken());
	}

	// USERS

	private Profile profile(Account a) {
		return new Profile(a.id, a.name, a.image, new String[] { a.email });
	}

	static Push push(String channel) {
		long timestamp = System.currentTimeMillis();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((channel + ":" + timestamp).getBytes(StandardCharsets.UTF_8));
			return new Push(channel, timestamp, String.format("%040x", new BigInteger(1, digest)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String userChannel(long userId) {
		return "/user/" + userId;
	}

	static String conversationChannel(long conversationId) {
		return "/conversation/" + conversationId;
	}

	private int unreadTotal(long userId) {
		int total = 0;
		for (Chat t : threads.values()) {
			if (t.participants.contains(userId)) {
				total += t.unread.containsKey(userId) ? t.unread.get(userId) : 0;
			}
		}
		return total;
	}

	public synchronized UserStatus userStatus() {
		Account me = me();
		return new UserStatus(profile(me), push(userChannel(me.id)), unreadTotal(me.id), me.unreadNotifications);
	}

	public synchronized Profile[] contacts(String name, int limit, int offset) {
		Account me = me();
		List<Profile> found = new ArrayList<Profile>();
		for (Account a : accounts.values()) {
			if (a != me && (name == null || a.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))) {
				found.add(profile(a));
			}
		}
		return page(found, limit, offset).toArray(new Profile[0]);
	}

	public synchronized void setGcmToken(String gcmToken) {
		me().gcmToken = gcmToken;
	}

	// CONVERSATIONS

	private static <T> List<T> page(List<T> items, int limit, int offset) {
		int from = Math.min(Math.max(offset, 0), items.size());
		return items.subList(from, Math.min(items.size(), from + Math.max(limit, 0)));
	}

	private Chat thread(long conversationId, Account me) {
		Chat t = threads.get(conversationId);
		if (t == null || !t.participants.contains(me.id)) {
			throw new ApiError("No conversation " + conversationId, false, false);
		}
		return t;
	}

	private Conversation view(Chat t, Account me) {
		List<Profile> participants = new ArrayList<Profile>();
		for (long id : t.participants) {
			participants.add(profile(accounts.get(id)));
		}
		Integer unread = t.unread.get(me.id);
		return new Conversation(t.id, t.subject, participants.toArray(new Profile[0]), t.excerpt, t.lastEventOn,
				unread != null && unread > 0, push(conversationChannel(t.id)));
	}

	/** Mine, newest activity first; a non-null text keeps those whose subject or other participants' names hold it. */
	public synchronized Conversation[] conversations(String text, int limit, int offset) {
		Account me = me();
		List<Chat> mine = new ArrayList<Chat>();
		for (Chat t : threads.values()) {
			if (t.participants.contains(me.id) && (text == null || matches(t, me, text.toLowerCase(Locale.ROOT)))) {
				mine.add(t);
			}
		}
		Collections.sort(mine, (a, b) -> Long.compare(b.lastEventOn, a.lastEventOn));
		List<Conversation> result = new ArrayList<Conversation>();
		for (Chat t : page(mine, limit, offset)) {
			result.add(view(t, me));
		}
		return result.toArray(new Conversation[0]);
	}

	private boolean matches(Chat t, Account me, String text) {
		if (t.subject != null && t.subject.toLowerCase(Locale.ROOT).contains(text)) {
			return true;
		}
		for (long id : t.participants) {
			if (id != me.id && accounts.get(id).name.toLowerCase(Locale.ROOT).contains(text)) {
				return true;
			}
		}
		return false;
	}

	public synchronized Conversation conversation(long conversationId) {
		Account me = me();
		return view(thread(conversationId, me), me);
	}

	public synchronized Conversation.Event[] events(long conversationId, int limit, int offset) {
		List<Conversation.Event> events = new ArrayList<Conversation.Event>(thread(conversationId, me()).events);
		Collections.reverse(events);
		return page(events, limit, offset).toArray(new Conversation.Event[0]);
	}

	public synchronized Conversation.Event event(long eventId) {
		Account me = me();
		for (Chat t : threads.values()) {
			for (Conversation.Event e : t.events) {
				if (e.getEventId() == eventId && t.participants.contains(me.id)) {
					return e;
				}
			}
		}
		throw new ApiError("No event " + eventId, false, false);
	}

	public synchronized Conversation create(Conversation.Create data) {
		Account me = me();
		Chat t = new Chat();
		t.id = ++nextId;
		t.subject = data.subject;
		t.participants.add(me.id);
		for (long id : data.participants) {
			if (!accounts.containsKey(id)) {
				throw new ApiError("No user " + id, false, false);
			}
			t.participants.add(id);
		}
		threads.put(t.id, t);
		addMessage(t, me, data.text, data.fileIds);
		return view(t, me);
	}

	public synchronized Conversation.Event reply(long conversationId, String text, long[] fileIds) {
		Account me = me();
		return addMessage(thread(conversationId, me), me, text, fileIds);
	}

	private Conversation.Event addMessage(Chat t, Account author, String text, long[] fileIds) {
		List<File> attached = new ArrayList<File>();
		if (fileIds != null) {
			for (long id : fileIds) {
				if (files.containsKey(id)) {
					attached.add(files.get(id).file);
				}
			}
		}
		long eventId = ++nextId;
		Conversation.Event event = new Conversation.Event(eventId, eventId, "message", profile(author), now(), text, attached.toArray(new File[0]));
		t.events.add(event);
		t.lastEventOn = now();
		t.excerpt = text;
		for (long id : t.participants) {
			if (id != author.id) {
				t.unread.put(id, (t.unread.containsKey(id) ? t.unread.get(id) : 0) + 1);
			}
		}
		Conversation.PushNewEvent push = new Conversation.PushNewEvent(t.id, event);
		PlatformServer.publish(conversationChannel(t.id), push);
		for (long id : t.participants) {
			PlatformServer.publish(userChannel(id), push);
			if (id != author.id) {
				PlatformServer.publish(userChannel(id), new Conversation.PushUnreadCount(unreadTotal(id)));
			}
		}
		return event;
	}

	public synchronized void markUnread(long conversationId, boolean unread) {
		Account me = me();
		Chat t = thread(conversationId, me);
		if (unread) {
			t.unread.put(me.id, Math.max(1, t.unread.containsKey(me.id) ? t.unread.get(me.id) : 0));
		} else {
			t.unread.remove(me.id);
		}
	}

	public synchronized void addParticipants(long conversationId, long[] userIds) {
		Chat t = thread(conversationId, me());
		for (long id : userIds) {
			if (!accounts.containsKey(id)) {
				throw new ApiError("No user " + id, false, false);
			}
		}
		for (long id : userIds) {
			t.participants.add(id);
		}
	}

	public synchronized void leave(long conversationId) {
		Account me = me();
		thread(conversationId, me).participants.remove(me.id);
	}

	// FILES

	synchronized File storeFile(String accessToken, String name, String mimeType, byte[] bytes) {
		me(accessToken);
		return storeBytes(name, mimeType, bytes);
	}

	private File storeBytes(String name, String mimeType, byte[] bytes) {
		long id = ++nextId;
		String link = fileBase + id + "/" + name;
		boolean image = mimeType.startsWith("image/");
		File file = new File(id, name, mimeType, link, image ? fileBase + id + "/thumbnail" : null);
		files.put(id, new Stored(file, bytes));
		return file;
	}

	synchronized Stored file(long fileId) {
		return files.get(fileId);
	}
}
