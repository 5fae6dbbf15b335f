/*
 * Covers creating a chat and managing a group, checking results both on screen and on the platform
 * through AppRun.as. Picking contacts fills a chip-style search field, and a backspace or a tap on
 * a chip removes a person. Sending the first message then creates the conversation. A second test
 * opens a group's details, adds a participant and leaves. Screens are told apart by the fragment
 * tag on top of the back stack, read with run.top().
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.jalsalio.chat.widget.ContactSearchEditText;
import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Creating a conversation with chosen contacts, its details, adding people and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Reads the conversation as the given user through the platform client, and returns
     * participant names in the order the platform lists them.
     */
    private static List<String> participants(String email, String password, long conversationId) {
        List<String> names = new ArrayList<>();
        for (Profile profile : AppRun.as(email, password, () -> Platform.get().conversation(conversationId)).getParticipants()) {
            names.add(profile.getName());
        }
        return names;
    }

    /**
     * The row is the parent of the view showing the name, so a click lands on the whole row rather
     * than on its label.
     */
    private static View row(AppRun run, String name) {
        return (View) run.text(name).getParent();
    }

    /**
     * Sends a down event and an up event 50 ms apart at one point straight to the view, and then
     * idles so the tap's effects run before any check.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle(100);
    }

    @Test
    public void createWithChosenContactsOpensTheNewConversationAndListsItFirst() {
        AppRun run = AppRun.signedIn("anna@example.com", "anna-secret");
        run.click(run.view(R.id.add));
        run.until(() -> run.text("Emil Sand") != null);
        for (String name : new String[] { "Bruno Costa", "Chen Li", "Dana Novak", "Emil Sand" }) {
            run.click(row(run, name));
        }
        ContactSearchEditText search = run.view(R.id.search);
        // Each picked contact becomes a chip of the form "Name, " in pick order.
        assertEquals("Bruno Costa, Chen Li, Dana Novak, Emil Sand, ", search.getText().toString());

        Editable chips = search.getText();
        // Deleting only the last character, the trailing space, removes the whole last chip and
        // unchecks that contact's row.
        chips.delete(chips.length() - 1, chips.length());
        AppRun.idle(100);
        assertEquals("Bruno Costa, Chen Li, Dana Novak, ", search.getText().toString());
        assertFalse(((CheckBox) row(run, "Emil Sand").findViewById(R.id.checkbox)).isChecked());

        // The tap point is taken from the text layout: the x position of the second letter of the
        // third chip plus the left padding, and that line's top plus the top padding and 2 pixels,
        // so the touch falls inside the chip.
        Layout layout = search.getLayout();
        int offset = search.getText().toString().indexOf("Dana") + 1;
        tap(search, layout.getPrimaryHorizontal(offset) + search.getTotalPaddingLeft(),
                layout.getLineTop(layout.getLineForOffset(offset)) + search.getTotalPaddingTop() + 2);
        // Tapping a chip removes it, leaving two of the four picks.
        assertEquals("Bruno Costa, Chen Li, ", search.getText().toString());
        // The title counts the people chosen: four picks minus two removals gives "New chat (2)".
        assertEquals("New chat (2)", run.title());

        run.type(R.id.message_text, "Plans for Friday");
        run.click(run.view(R.id.send));
        // Sending the first message opens the new conversation's messages screen with that message
        // in it.
        run.until(() -> FragmentTools.TAG_MESSAGES.equals(run.top()) && AppRun.rows(run.view(R.id.messages)).toString().contains("Plans for Friday"));

        // The request asks for one conversation at offset 0, so the newest conversation is
        // expected to be the one just created.
        Conversation created = AppRun.as("anna@example.com", "anna-secret", () -> Platform.get().conversations(null, 1, 0)[0]);
        assertEquals("Plans for Friday", created.getExcerpt());
        // The creator is listed among the participants together with the two people still chosen.
        assertEquals("[Anna Berg, Bruno Costa, Chen Li]", participants("anna@example.com", "anna-secret", created.getConversationId()).toString());
        run.navigate();
        // Going back empties the fragment stack, and the new conversation heads the list, its row
        // starting with the other participants and the excerpt.
        run.until(() -> run.top() == null && AppRun.rows(run.view(R.id.conversations)).toString().startsWith("[Bruno Costa, Chen Li|Plans for Friday"));
    }

    @Test
    public void detailsOfAGroupAddPeopleAndLeave() {
        // The group is created by another user with more participants, and the viewer opens it
        // from their list.
        Conversation group = AppRun.conversation("bruno@example.com", "bruno-secret", "Group talk", 3, 4);
        AppRun run = MessagesTest.open(group);
        Toolbar toolbar = run.view(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_details, 0));
        run.until(() -> FragmentTools.TAG_DETAILS.equals(run.top()) && run.text("Add more people") != null);
        RecyclerView rows = run.view(R.id.participants);
        // Each row is its texts joined by |: a header with the count, one row per participant with
        // Leave only on the viewer's own, and then the add row.
        assertEquals("[In this chat (3)|, Bruno Costa|Leave|, Chen Li|, Dana Novak|, Add more people|]", AppRun.rows(rows).toString());

        run.click(row(run, "Add more people"));
        run.until(() -> FragmentTools.TAG_PARTICIPANTS.equals(run.top()) && run.text("Emil Sand") != null);
        run.click(row(run, "Emil Sand"));
        // The title counts the people picked to add.
        assertEquals("Add people (1)", run.title());
        assertTrue(((Toolbar) run.view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0));
        run.until(() -> FragmentTools.TAG_MESSAGES.equals(run.top()));
        // Done returns to the messages screen, and the platform now lists the added person as
        // well.
        assertEquals("[Bruno Costa, Chen Li, Dana Novak, Emil Sand]", participants("bruno@example.com", "bruno-secret", group.getConversationId()).toString());

        assertTrue(((Toolbar) run.view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_details, 0));
        run.until(() -> FragmentTools.TAG_DETAILS.equals(run.top()) && run.text("Leave") != null);
        run.click(row(run, "Leave"));
        // Leave asks for confirmation; the positive button confirms it, and the app returns to the
        // list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.until(() -> run.top() == null);
        // Read as a remaining member, the participant list no longer includes the viewer who left.
        assertEquals("[Chen Li, Dana Novak, Emil Sand]", participants("chen@example.com", "chen-secret", group.getConversationId()).toString());
    }
}
