/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): a conversation, its events and its push events. Mapped by Gson as well.
 */
package com.jalsalio.sdk.domain;

import java.util.Date;

public class Conversation {

	public enum Type {
		direct, group
	}

	public static class Create {

		public final String subject;
		public final String text;
		public final String link;
		public final long[] participants;
		public final long[] fileIds;

		public Create(String subject, String text, String link, long[] participants, long[] fileIds) {
			this.subject = subject;
			this.text = text;
			this.link = link;
			this.participants = participants;
			this.fileIds = fileIds;
		}
	}

	public static class Event {

		private final long eventId;
		private final long messageId;
		private final String action;
		private final Profile createdBy;
		private final long createdOn;
		private final String text;
		private final File[] files;

		public Event(long eventId, long messageId, String action, Profile createdBy, long createdOn, String text, File[] files) {
			this.eventId = eventId;
			this.messageId = messageId;
			this.action = action;
			this.createdBy = createdBy;
			this.createdOn = createdOn;
			this.text = text;
			this.files = files;
		}

		public long getEventId() {
			return eventId;
		}

		public String getAction() {
			return action;
		}

		public Profile getCreatedBy() {
			return createdBy;
		}

		public long getMessageId() {
			return messageId;
		}

		public Date getMessageCreatedDate() {
			return new Date(createdOn);
		}

		public String getMessageText() {
			return text;
		}

		public File[] getMessageFiles() {
			return files;
		}
	}

	public static class PushNewEvent extends PushEvent {

		/**
		 * The message that the event added.
		 */
		public static class Data {

			private long conversationId;
			private long eventId;
			private long messageId;
			private String action;
			private String text;
			private long createdOn;
			private Profile createdBy;
			private File[] files;

			public long getMessageId() {
				return messageId;
			}

			public Date getCreatedOnDateTime() {
				return new Date(createdOn);
			}

			public String text() {
				return text;
			}

			public File[] getFiles() {
				return files;
			}
		}

		private final Data data;

		public PushNewEvent(long conversationId, Event event) {
			super(PushEvent.Type.conversation_event);
			data = new Data();
			data.conversationId = conversationId;
			data.eventId = event.eventId;
			data.messageId = event.messageId;
			data.action = event.action;
			data.text = event.text;
			data.createdOn = event.createdOn;
			data.createdBy = event.createdBy;
			data.files = event.files;
		}

		public Data data() {
			return data;
		}

		public String action() {
			return data.action;
		}

		public Profile byline() {
			return data.createdBy;
		}

		public long eventId() {
			return data.eventId;
		}

		public long conversationId() {
			return data.conversationId;
		}

		public String excerpt() {
			return data.text;
		}
	}

	public static class PushUnreadCount extends PushEvent {

		private final int[] data;

		public PushUnreadCount(int count) {
			super(PushEvent.Type.conversation_unread_count);
			data = new int[] { count };
		}

		public int count() {
			return data[0];
		}
	}

	private final long conversationId;
	private final String subject;
	private final Profile[] participants;
	private final String excerpt;
	private final long lastEventOn;
	private final boolean unread;
	private final Push push;

	public Conversation(long conversationId, String subject, Profile[] participants, String excerpt, long lastEventOn, boolean unread, Push push) {
		this.conversationId = conversationId;
		this.subject = subject;
		this.participants = participants;
		this.excerpt = excerpt;
		this.lastEventOn = lastEventOn;
		this.unread = unread;
		this.push = push;
	}

	public long getConversationId() {
		return conversationId;
	}

	public String getSubject() {
		return subject;
	}

	public Profile[] getParticipants() {
		return participants;
	}

	public String getExcerpt() {
		return excerpt;
	}

	public Date getLastEventDate() {
		return lastEventOn > 0 ? new Date(lastEventOn) : null;
	}

	public boolean hasUnreadMessages() {
		return unread;
	}

	public Type getType() {
		return participants.length > 2 ? Type.group : Type.direct;
	}

	public Push getPushMetaData() {
		return push;
	}
}
