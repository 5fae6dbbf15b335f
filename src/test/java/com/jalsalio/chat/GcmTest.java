/*
 * Checks push handling from registration to the status bar. After sign-in the app stores a push
 * token, and a receive broadcast carrying a JSON payload leads to a notification posted by a
 * service. push() sends the broadcast and runs the services it started. shown() reads the one
 * notification id the service posts under. The app must be in the background for a notification to
 * appear.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalsalio.chat.gcm.GcmService;
import com.jalsalio.sdk.domain.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Push registration, and GCM pushes shown in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    /**
     * The payload travels in the "podio" extra. The idle lets the receiver run, and
     * runStartedServices then runs what it started.
     */
    private static void push(AppRun run, String podio) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("podio", podio));
        AppRun.idle(100);
        run.runStartedServices();
    }

    /**
     * Reads only the most recent wake lock; held means the push is still being handled.
     */
    private static boolean awake() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private static Notification shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(GcmService.NOTIFICATION_ID);
    }

    /**
     * The data uri of the intent that tapping the notification opens.
     */
    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getDataString();
    }

    @Test
    public void signingInRegistersForPushAndPushesWhileInTheBackgroundAreShown() {
        AppRun run = AppRun.signedIn("emil@example.com", "emil-secret");
        ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
        // Signing in stores a push token once registration completes.
        run.until(() -> app.readGcmToken() != null);

        Conversation first = AppRun.conversation("anna@example.com", "anna-secret", "Lunch at noon?", 5);
        // The newest event of the conversation, whose id the push payload names.
        Conversation.Event message = AppRun.as("anna@example.com", "anna-secret", () -> com.jalsalio.sdk.Platform.get().events(first.getConversationId(), 1, 0)[0]);
        push(run, "{\"type\":\"conversation_event\",\"id\":" + first.getConversationId() + ",\"event_id\":" + message.getEventId() + "}");
        AppRun.idle(500);
        // While the activity is in front, a push does not reach the status bar.
        assertNull("no status bar pushes while the app is in front", shown());

        // Pausing puts the app in the background, so the same push must now be shown.
        run.controller.pause();
        push(run, "{\"type\":\"conversation_event\",\"id\":" + first.getConversationId() + ",\"event_id\":" + message.getEventId() + "}");
        // The wake lock is held from receipt until the notification is posted, and released after.
        assertTrue("awake until the notification is up", awake());
        run.until(() -> shown() != null);
        assertFalse(awake());
        assertEquals("Anna Berg", shadowOf(shown()).getContentTitle().toString());
        assertEquals("Lunch at noon?", shadowOf(shown()).getContentText().toString());
        assertEquals("content://com.jalsalio.chat/conversation/" + first.getConversationId(), opens(shown()));

        // A push for another unread conversation that names no event still shows the first message,
        // and the notification opens the conversation of the message it shows.
        Conversation second = AppRun.conversation("bruno@example.com", "bruno-secret", "Unread elsewhere", 5);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so the next wait only succeeds on a newly posted notification.
        manager.cancelAll();
        push(run, "{\"type\":\"conversation_event\",\"id\":" + second.getConversationId() + "}");
        run.until(() -> shown() != null);
        assertEquals("Lunch at noon?", shadowOf(shown()).getContentText().toString());
        assertEquals("content://com.jalsalio.chat/conversation/" + first.getConversationId(), opens(shown()));
        // The notification is posted with a sound set.
        assertNotNull(shown().sound);
    }
}
