/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): conversations, answered by the in-memory Platform.
 */
package com.jalsalio.sdk.provider;

import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.domain.Conversation;

public class ConversationProvider {

	public Request<Conversation[]> getConversations(int limit, int offset) {
		return Request.run(() -> Platform.get().conversations(null, limit, offset));
	}

	/**
	 * Matches the subject and the other participants' names.
	 */
	public Request<Conversation[]> searchConversations(String text, int limit, int offset, boolean searchParticipants) {
		return Request.run(() -> Platform.get().conversations(text, limit, offset));
	}

	public Request<Conversation> getConversation(long conversationId) {
		return Request.run(() -> Platform.get().conversation(conversationId));
	}

	public Request<Conversation.Event[]> getConversationEvents(long conversationId, int limit, int offset) {
		return Request.run(() -> Platform.get().events(conversationId, limit, offset));
	}

	public Request<Conversation.Event> getConversationEvent(long eventId) {
		return Request.run(() -> Platform.get().event(eventId));
	}

	public Request<Conversation> createConversation(Conversation.Create data) {
		return Request.run(() -> Platform.get().create(data));
	}

	public Request<Conversation.Event> replyToConversation(long conversationId, String text, String link, long[] fileIds) {
		return Request.run(() -> Platform.get().reply(conversationId, text, fileIds));
	}

	public Request<Void> addParticipants(long conversationId, long[] userIds) {
		return Request.run(() -> {
			Platform.get().addParticipants(conversationId, userIds);
			return null;
		});
	}

	public Request<Void> leaveConversation(long conversationId) {
		return Request.run(() -> {
			Platform.get().leave(conversationId);
			return null;
		});
	}

	public Request<Void> markConversationAsRead(long conversationId) {
		return Request.run(() -> {
			Platform.get().markUnread(conversationId, false);
			return null;
		});
	}

	public Request<Void> markConversationAsUnread(long conversationId) {
		return Request.run(() -> {
			Platform.get().markUnread(conversationId, true);
			return null;
		});
	}
}
