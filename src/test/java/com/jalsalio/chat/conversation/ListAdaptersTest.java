/*
 * Checks the conversations, contacts and messages adapters against what they report to their
 * RecyclerView. The told helper keeps a running count of insert and remove notices in a
 * one-element array. A test compares that count with getItemCount after the adapter is filled,
 * refilled or tapped.
 */
package com.jalsalio.chat.conversation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list adapters: the rows they tell their lists of, and the rows that take taps. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    /**
     * The Robolectric application serves as the context for every adapter and list.
     */
    private static final Context CONTEXT = RuntimeEnvironment.getApplication();

    /** The rows that an adapter has told its list of: those it had, plus the inserted, less the removed. */
    private static int[] told(RecyclerView.Adapter<?> adapter) {
        // Starts from the current count; the array lets the anonymous observer change the value
        // the caller holds.
        int[] rows = { adapter.getItemCount() };
        // Only inserts and removes move the count, so a plain notifyDataSetChanged leaves it
        // untouched.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rows[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                rows[0] -= itemCount;
            }
        });
        return rows;
    }

    private static Profile person(long id) {
        return new Profile(id, "Person " + id, null, null);
    }

    @Test
    public void listsFilledAgainTellOfEveryRowWithTheLoadingRow() {
        ConversationsAdapter conversations = new ConversationsAdapter(CONTEXT, null, null);
        int[] conversationRows = told(conversations);
        Conversation[] page = { new Conversation(1, "One", new Profile[0], "Hi", System.currentTimeMillis(), false, null),
                new Conversation(2, "Two", new Profile[0], "Hey", System.currentTimeMillis(), false, null) };
        // Two conversations with true give three rows, one being the loading row. Setting the same
        // page a second time must still tell the list of three rows, not six.
        for (int i = 0; i < 2; i++) {
            conversations.setConversations(page, true);
            assertEquals(3, conversations.getItemCount());
            assertEquals(3, conversationRows[0]);
        }

        ContactsAdapter contacts = new ContactsAdapter(CONTEXT, null, (contact, checked, count) -> { });
        int[] contactRows = told(contacts);
        contacts.setContacts(new Profile[] { person(2), person(3) }, true);
        // Refilling with one person and false replaces the two contacts and the loading row,
        // leaving one row told.
        contacts.setContacts(new Profile[] { person(4) }, false);
        assertEquals(1, contacts.getItemCount());
        assertEquals(1, contactRows[0]);

        MessagesAdapter messages = new MessagesAdapter(CONTEXT, null);
        int[] messageRows = told(messages);
        Conversation.Event[] events = { new Conversation.Event(11, 11, "message", person(2), System.currentTimeMillis(), "Hi", null),
                new Conversation.Event(10, 10, "message", person(3), System.currentTimeMillis() - 1000, "Hey", null) };
        // The same holds for messages: two events plus the loading row make three rows after each
        // fill.
        for (int i = 0; i < 2; i++) {
            messages.setMessages(CONTEXT, events, true);
            assertEquals(3, messages.getItemCount());
            assertEquals(3, messageRows[0]);
        }
    }

    @Test
    public void tappingTheLoadingRowOfTheContactsSelectsNobody() {
        ContactsAdapter contacts = new ContactsAdapter(CONTEXT, null, (contact, checked, count) -> { });
        contacts.setContacts(new Profile[] { person(2) }, true);
        RecyclerView list = new RecyclerView(CONTEXT);
        list.setLayoutManager(new LinearLayoutManager(CONTEXT));
        // Row 1 is the loading row after the single contact, so a holder is created and bound for
        // its view type, as the list would do.
        ContactsAdapter.ViewHolder loading = contacts.onCreateViewHolder(list, contacts.getItemViewType(1));
        contacts.onBindViewHolder(loading, 1);
        // A click on the loading row must not select anyone.
        loading.itemView.performClick();
        assertEquals(0, contacts.getSelectedCount());
    }
}
