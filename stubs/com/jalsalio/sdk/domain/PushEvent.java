/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): a push event; the event name picks the class. Mapped by Gson as well.
 */
package com.jalsalio.sdk.domain;

public class PushEvent {

	public enum Type {
		conversation_event(Conversation.PushNewEvent.class),
		conversation_unread_count(Conversation.PushUnreadCount.class),
		typing(PushEventTyping.class),
		unknown(null);

		private final Class<? extends PushEvent> classObject;

		Type(Class<? extends PushEvent> classObject) {
			this.classObject = classObject;
		}

		public Class<? extends PushEvent> getClassObject() {
			return classObject;
		}
	}

	private String event;

	protected PushEvent(Type type) {
		event = type.name();
	}

	public Type event() {
		try {
			return Type.valueOf(event);
		} catch (RuntimeException e) {
			return Type.unknown;
		}
	}
}
