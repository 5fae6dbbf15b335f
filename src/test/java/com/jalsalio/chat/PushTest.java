/*
 * Checks that server pushes reach the app over Faye while a conversation is open. A typing event
 * published to the conversation's channel and a reply both show in its message list. A reply in
 * another conversation raises the in-app banner, and that banner goes away when the activity is
 * paused and stopped. The server side is driven through PlatformServer and AppRun helpers, and
 * each check waits with run.until for the asynchronous delivery.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.jalsalio.chat.conversation.NotificationFragment;
import com.jalsalio.sdk.PlatformServer;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.PushEventTyping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live updates over Faye push in an open conversation, and the in-app banner. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Returns the fragment in the notification slot, or null when no banner is shown.
     */
    private static NotificationFragment banner(AppRun run) {
        return (NotificationFragment) run.activity.getFragmentManager().findFragmentById(R.id.notification);
    }

    @Test
    public void aMessageAndTypingPushedByTheServerShowInTheOpenConversation() {
        Conversation conversation = AppRun.conversation("chen@example.com", "chen-secret", "Are you there?", 2);
        AppRun run = MessagesTest.open(conversation);
        RecyclerView messages = MessagesTest.messages(run);
        // Lets the opened conversation settle before anything is pushed.
        AppRun.idle(1500);

        // Typing by user 3 is published straight onto this conversation's channel, with no message
        // sent.
        PlatformServer.publish("/conversation/" + conversation.getConversationId(), new PushEventTyping(new Long[] { 3L }));
        // The typing row must appear as the first child, and its image must hold an
        // AnimationDrawable.
        run.until(() -> messages.getChildCount() > 0 && messages.getChildAt(0).findViewById(R.id.typing) != null);
        assertTrue(((ImageView) messages.getChildAt(0).findViewById(R.id.typing)).getDrawable() instanceof android.graphics.drawable.AnimationDrawable);

        // A real reply from the other participant must then show as a row with its text.
        AppRun.reply("chen@example.com", "chen-secret", conversation.getConversationId(), "Yes, just now");
        run.until(() -> AppRun.rows(messages).toString().contains("Yes, just now"));
    }

    @Test
    public void aMessageInAnotherConversationShowsABannerThatOpensIt() {
        Conversation open = AppRun.conversation("dana@example.com", "dana-secret", "The open one", 2);
        Conversation other = AppRun.conversation("emil@example.com", "emil-secret", "The other one", 2);
        AppRun run = MessagesTest.open(open);
        AppRun.idle(1500);

        // A reply in a conversation that is not open raises a banner carrying its text.
        AppRun.reply("emil@example.com", "emil-secret", other.getConversationId(), "Look here");
        run.until(() -> banner(run) != null && run.text("Look here") != null);
        // Tapping the banner removes it and opens the other conversation as the top
        // MessagesFragment, which leaves two back stack entries.
        run.click(banner(run).getView());
        run.until(() -> banner(run) == null && AppRun.rows(MessagesTest.messages(run)).toString().contains("The other one"));
        assertEquals(FragmentTools.TAG_MESSAGES, run.top());
        assertEquals(2, run.activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aBannerUpWhenTheAppGoesToTheBackgroundIsDismissedWithoutACrash() {
        Conversation open = AppRun.conversation("anna@example.com", "anna-secret", "Keep this open", 2);
        Conversation other = AppRun.conversation("chen@example.com", "chen-secret", "Meanwhile", 2);
        AppRun run = MessagesTest.open(open);
        AppRun.idle(1500);
        AppRun.reply("chen@example.com", "chen-secret", other.getConversationId(), "Ping");
        run.until(() -> banner(run) != null);

        // Runs the activity through pause, state save and stop. After a short idle the banner must
        // be gone, with no exception thrown.
        run.controller.pause().saveInstanceState(new Bundle()).stop();
        AppRun.idle(300);
        assertNull(banner(run));
    }
}
