/*
 * Hands Faye JSON in a Bundle to FayeResultReceiver.onReceiveResult and collects the events it
 * passes to onNewEvents. Known event kinds must come out typed and in order, whether they arrive
 * as one message or as an array. Messages that are unknown, incomplete or malformed, or that are
 * sent with an unsuccessful result code, must give no events.
 */
package com.jalsalio.chat.faye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.PushEvent;
import com.jalsalio.sdk.domain.PushEventTyping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How the push messages that FayeService hands on are read into events. */
@RunWith(RobolectricTestRunner.class)
public class FayeResultReceiverTest {

    /**
     * Builds a receiver whose onNewEvents gathers every batch into one list, then calls
     * onReceiveResult directly on this thread.
     */
    private static List<PushEvent> receive(int resultCode, String json) {
        List<PushEvent> received = new ArrayList<>();
        FayeResultReceiver receiver = new FayeResultReceiver() {
            @Override
            public void onNewEvents(PushEvent[] events) {
                received.addAll(Arrays.asList(events));
            }
        };
        Bundle data = new Bundle();
        // The JSON is put under JSON_RESPONSE, the key the receiver reads.
        data.putString(FayeResultReceiver.JSON_RESPONSE, json);
        receiver.onReceiveResult(resultCode, data);
        return received;
    }

    @Test
    public void eachKnownEventIsReadFromASingleMessageOrAnArray() {
        // Each message nests the event twice: data.data holds the event name and its own data
        // payload.
        List<PushEvent> events = receive(FayeResultReceiver.SUCCESSFULL, "["
                + "{\"channel\":\"/user/1\",\"data\":{\"data\":{\"event\":\"conversation_event\",\"data\":{\"conversationId\":7,\"eventId\":70,\"action\":\"message\",\"text\":\"Hi\",\"createdBy\":{\"userId\":2,\"name\":\"Bruno\"}}}}},"
                + "{\"channel\":\"/user/1\",\"data\":{\"data\":{\"event\":\"conversation_unread_count\",\"data\":[4]}}},"
                + "{\"channel\":\"/conversation/7\",\"data\":{\"data\":{\"event\":\"typing\",\"data\":[2,3]}}}]");
        assertEquals(3, events.size());
        // A conversation_event becomes a PushNewEvent carrying the conversation id, event id, text
        // and sender.
        Conversation.PushNewEvent message = (Conversation.PushNewEvent) events.get(0);
        assertEquals(7, message.conversationId());
        assertEquals(70, message.eventId());
        assertEquals("Hi", message.excerpt());
        assertEquals(2, message.byline().getId());
        // conversation_unread_count takes its count from the one array element, here 4.
        assertEquals(4, ((Conversation.PushUnreadCount) events.get(1)).count());
        // typing keeps the user ids in order, here two ids with 3 second.
        PushEventTyping typing = (PushEventTyping) events.get(2);
        assertEquals(2, typing.size());
        assertEquals(3, typing.get(1));

        // A single object, not wrapped in an array, is read as well.
        assertEquals(PushEvent.Type.conversation_unread_count,
                receive(FayeResultReceiver.SUCCESSFULL, "{\"channel\":\"/user/1\",\"data\":{\"data\":{\"event\":\"conversation_unread_count\",\"data\":[1]}}}").get(0).event());
    }

    @Test
    public void unknownIncompleteAndUnsuccessfulMessagesGiveNoEvents() {
        // An event name the receiver does not know is skipped.
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "{\"channel\":\"/user/1\",\"data\":{\"data\":{\"event\":\"something_new\"}}}").isEmpty());
        // Each of these gives no event: a missing channel, empty or null inner data, JSON null, a
        // data.data that is not an object, a null channel, or an event that is not a string.
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "{\"data\":{\"data\":{\"event\":\"typing\",\"data\":[2]}}}").isEmpty());
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "{\"channel\":\"/user/1\",\"data\":{}}").isEmpty());
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "null").isEmpty());
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "{\"channel\":\"/user/1\",\"data\":null}").isEmpty());
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "{\"channel\":\"/user/1\",\"data\":{\"data\":[1]}}").isEmpty());
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "{\"channel\":null,\"data\":{\"data\":{\"event\":\"typing\",\"data\":[2]}}}").isEmpty());
        assertTrue(receive(FayeResultReceiver.SUCCESSFULL, "{\"channel\":\"/user/1\",\"data\":{\"data\":{\"event\":{},\"data\":[2]}}}").isEmpty());
        // With NOT_SUCCESSFULL, even a well-formed typing message yields nothing.
        assertTrue(receive(FayeResultReceiver.NOT_SUCCESSFULL, "{\"channel\":\"/user/1\",\"data\":{\"data\":{\"event\":\"typing\",\"data\":[2]}}}").isEmpty());
    }
}
