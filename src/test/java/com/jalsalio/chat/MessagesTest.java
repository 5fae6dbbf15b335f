/*
 * Exercises one conversation's messages screen, opened from the list as a fixed user by open().
 * The tests cover rows shown newest first with paging back to the first message, and replies
 * arriving live or while paused. They also cover a reply with a picked file, with its upload
 * notification, platform contents and download request. The rest cover a failed upload that keeps
 * the draft, the read-state menu and markdown rendering. open(), attach() and pickedFiles() are
 * also used by other test classes.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.domain.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A conversation: reading with paging, replying with files, read state, downloads and markdown. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The user that open() signs in as, and that the platform checks read as.
     */
    static final String BRUNO = "bruno@example.com";
    static final String BRUNO_PASSWORD = "bruno-secret";

    static RecyclerView messages(AppRun run) {
        return run.view(R.id.messages);
    }

    /** The picked files under the message box (message rows have a "files" view too). */
    static RecyclerView pickedFiles(AppRun run) {
        // Searches only the siblings of the message list, because message rows also hold views
        // with this id and a plain id lookup could return one of those.
        android.view.ViewGroup screen = (android.view.ViewGroup) messages(run).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i).getId() == R.id.files) {
                return (RecyclerView) screen.getChildAt(i);
            }
        }
        throw new AssertionError("no picked files list");
    }

    /** Writes a file of the app's and picks it with the attach button, as the file picker would. */
    static File attach(AppRun run, String name) throws Exception {
        // Written into the app's own files dir so that a file: uri to it can be read.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("the notes".getBytes(StandardCharsets.UTF_8));
        }
        run.click(run.view(R.id.attach));
        Intent picker = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        // The attach button starts a chooser whose wrapped intent asks for content.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the chooser with a file: uri to the written file.
        shadowOf(run.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppRun.idle(200);
        return file;
    }

    /** Signs in as Bruno and opens the conversation from the list. */
    static AppRun open(Conversation conversation) {
        AppRun run = AppRun.signedIn(BRUNO, BRUNO_PASSWORD);
        RecyclerView list = run.view(R.id.conversations);
        // Waits until the conversation's row is bound, then clicks its item view.
        run.until(() -> list.findViewHolderForItemId(conversation.getConversationId()) != null);
        run.click(list.findViewHolderForItemId(conversation.getConversationId()).itemView);
        // Ready once the messages screen is on top and at least one row is laid out.
        run.until(() -> FragmentTools.TAG_MESSAGES.equals(run.top()) && messages(run).getChildCount() > 0);
        return run;
    }

    @Test
    public void openingAConversationShowsItsMessagesAndPagesToTheFirst() {
        Conversation conversation = AppRun.conversation("anna@example.com", "anna-secret", "Message 1", 2);
        // 21 replies after the first message give 23 messages, more than the first screen shows.
        for (int i = 2; i <= 22; i++) {
            AppRun.reply("anna@example.com", "anna-secret", conversation.getConversationId(), "Message " + i);
        }
        AppRun run = open(conversation);
        // Rows are newest first, so row 0 holds the latest message.
        assertTrue(AppRun.rows(messages(run)).get(0).contains("Message 22"));
        // Waits first so the next reply arrives as a live update to the open screen.
        AppRun.idle(1500);
        AppRun.reply("anna@example.com", "anna-secret", conversation.getConversationId(), "Message 23");
        run.until(() -> AppRun.rows(messages(run)).get(0).contains("Message 23"));

        // Sent within a minute: the rows shown after paging have one date header, above the first.
        AppRun.pageToEnd(messages(run));
        // A row with text before "|Message " carries a date header; all 23 messages were sent
        // within a minute, so exactly one such row is expected.
        assertEquals(1, AppRun.rows(messages(run)).stream().filter(row -> row.indexOf("|Message ") > 0).count());

        List<String> texts = new ArrayList<>();
        List<String> rows = AppRun.scrollToEnd(messages(run));
        for (String row : rows) {
            if (row != null && row.contains("Message ")) {
                // Keeps the "Message N" part, e.g. a row ending in "Message 7" gives "Message 7";
                // 23 distinct texts with "Message 1" last mean none were lost, doubled or
                // misordered.
                texts.add(row.replaceAll(".*(Message \\d+).*", "$1"));
            }
        }
        assertEquals(23, texts.size());
        assertEquals("Message 1", texts.get(22));
        assertEquals(23, new java.util.HashSet<>(texts).size());
        assertEquals(1, rows.stream().filter(row -> row != null && row.indexOf("|Message ") > 0).count());
    }

    @Test
    public void aReplySentWhileTheAppIsAwayShowsWhenItComesBack() {
        Conversation conversation = AppRun.conversation("anna@example.com", "anna-secret", "Short chat", 2);
        AppRun run = open(conversation);
        // The reply is sent while the activity is paused, with idles around it, so only a reload
        // on resume can show it.
        run.controller.pause();
        AppRun.idle(300);
        AppRun.reply("anna@example.com", "anna-secret", conversation.getConversationId(), "Sent while away");
        AppRun.idle(300);
        run.controller.resume();
        run.until(() -> AppRun.rows(messages(run)).get(0).contains("Sent while away"));
    }

    @Test
    public void aReplyWithAPickedFileIsSentWithTheFileAndAnUploadNotification() throws Exception {
        Conversation conversation = AppRun.conversation("chen@example.com", "chen-secret", "Send me the notes", 2);
        AppRun run = open(conversation);
        attach(run, "notes.txt");
        RecyclerView picked = pickedFiles(run);
        assertEquals(View.VISIBLE, picked.getVisibility());
        assertEquals(1, picked.getAdapter().getItemCount());

        NotificationManager notifications = (NotificationManager) run.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shownWhileUploading = new ArrayList<>();
        // At each upload broadcast, this records the title of the notification posted under the
        // conversation id, capturing what was shown while the upload ran.
        LocalBroadcastManager.getInstance(run.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification((int) conversation.getConversationId());
                shownWhileUploading.add(shown == null ? null : shadowOf(shown).getContentTitle().toString());
            }
        }, new IntentFilter("com.jalsalio.chat.intent.action.FILE_UPLOADED"));

        run.type(R.id.message_text, "Here they are");
        run.click(run.view(R.id.send));
        // The pushed row may show before the reply's own answer, which clears the notification.
        run.until(() -> AppRun.rows(messages(run)).get(0).contains("Here they are|notes.txt")
                && shadowOf(notifications).getNotification((int) conversation.getConversationId()) == null);
        // One broadcast arrived, while the notification read "Uploading file".
        assertEquals("[Uploading file]", shownWhileUploading.toString());
        // Sending empties the picked files list.
        assertEquals(0, picked.getAdapter().getItemCount());

        Conversation.Event sent = AppRun.as("chen@example.com", "chen-secret", () -> Platform.get().events(conversation.getConversationId(), 1, 0)[0]);
        assertEquals("Here they are", sent.getMessageText());
        com.jalsalio.sdk.domain.File attached = sent.getMessageFiles()[0];
        assertEquals("text/plain", attached.getMimeType());
        // Reads the uploaded file back through its link to compare contents.
        try (java.util.Scanner in = new java.util.Scanner(new URL(attached.getLink()).openStream(), "UTF-8")) {
            assertEquals("the notes", in.nextLine());
        }

        // Clicking the file row in the newest message starts one download.
        run.click((View) messages(run).getChildAt(0).findViewById(R.id.title).getParent());
        DownloadManager downloads = (DownloadManager) run.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Takes whichever of the first two request slots is filled.
        DownloadManager.Request request = shadowOf(downloads).getRequest(0) != null ? shadowOf(downloads).getRequest(0) : shadowOf(downloads).getRequest(1);
        // The download uri carries the current access token as an oauth_token query parameter.
        assertEquals(Uri.parse(attached.getLink() + "?oauth_token=" + com.jalsalio.sdk.Session.accessToken()), shadowOf(request).getUri());
    }

    @Test
    public void aReplyWhoseFileFailsToUploadIsNotSentAndKeepsItsDraft() throws Exception {
        Conversation conversation = AppRun.conversation("chen@example.com", "chen-secret", "Send me the plan", 2);
        AppRun run = open(conversation);
        // Deleting the file after it is picked makes its upload fail.
        assertTrue(attach(run, "plan.txt").delete());
        run.type(R.id.message_text, "Here it is");
        run.click(run.view(R.id.send));
        // Send is disabled while the reply is in flight and enabled again after the failure.
        assertFalse(run.view(R.id.send).isEnabled());
        run.until(() -> run.view(R.id.send).isEnabled());
        assertEquals("Here it is", ((TextView) run.view(R.id.message_text)).getText().toString());
        assertEquals(1, pickedFiles(run).getAdapter().getItemCount());
        // Only the seed message exists on the platform, so nothing was sent.
        assertEquals(1, AppRun.as(BRUNO, BRUNO_PASSWORD, () -> Platform.get().events(conversation.getConversationId(), 20, 0)).length);
    }

    @Test
    public void openingMarksReadAndTheMenuMarksUnread() {
        Conversation conversation = AppRun.conversation("dana@example.com", "dana-secret", "Unread until opened", 2);
        AppRun run = open(conversation);
        // Opening marks the conversation read on the platform; this polls until the platform
        // reports it.
        run.until(() -> !AppRun.as(BRUNO, BRUNO_PASSWORD, () -> Platform.get().conversation(conversation.getConversationId())).hasUnreadMessages());

        Toolbar toolbar = run.view(R.id.toolbar);
        // The menu item toggles the state; after marking unread, its title offers the opposite.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_read_state, 0));
        run.until(() -> AppRun.as(BRUNO, BRUNO_PASSWORD, () -> Platform.get().conversation(conversation.getConversationId())).hasUnreadMessages());
        assertEquals("Mark as read", toolbar.getMenu().findItem(R.id.action_read_state).getTitle().toString());
    }

    @Test
    public void markdownAndEmojiTokensShowInAMessage() {
        Conversation conversation = AppRun.conversation("emil@example.com", "emil-secret", ":smile: hi **there**, see [the site](http://example.com/page)", 2);
        AppRun run = open(conversation);
        TextView message = messages(run).getChildAt(0).findViewById(R.id.message);
        // Markdown markers are dropped and the link shows only its label, while the emoji token
        // stays as written.
        assertEquals(":smile: hi there, see the site", message.getText().toString());
        Spanned text = (Spanned) message.getText();
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals("there", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("http://example.com/page", link.getURL());
        assertEquals("the site", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
    }
}
