/*
 * Exercises failure handling and deep links. A file picked from another app's content provider is
 * attached or refused. A refused transfer token and a session the platform does not know both lead
 * out of the signed-in state, and a platform that does not answer brings up a service status
 * dialog. View intents on content: uris open a conversation, the create screen or the list.
 * Platform.answering is a static switch, so the test that clears it restores it in a finally
 * block.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalsalio.chat.conversation.InvalidFileDialogFragment;
import com.jalsalio.chat.conversation.PodioDownDialogFragment;
import com.jalsalio.chat.main.LoginFragment;
import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.domain.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Error feedback, picked files from other apps, and the links that notifications open. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsAndLinksTest {

    /** Files that another app shares: a content: uri with a data column. */
    public static class SharedFiles extends ContentProvider {

        /**
         * There is nothing to set up; returning true reports the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Maps the uri's last segment to a file in the app's files dir. A file that is absent
         * yields null instead of a cursor. Otherwise there is one row with the path, the name, a
         * fixed PDF type and the length in bytes.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
            if (!file.exists()) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { file.getPath(), file.getName(), "application/pdf", file.length() });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports PDF, whatever the file holds.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only serves reads: insert returns null, and delete and update report no
            // rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clicks attach, answers the started picker with RESULT_OK and the uri, as a picker would, and
     * then idles so the app can read the uri.
     */
    private static void pick(AppRun run, Uri uri) {
        run.click(run.view(R.id.attach));
        shadowOf(run.activity).receiveResult(shadowOf(run.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppRun.idle(200);
    }

    @Test
    public void aFileSharedByAnotherAppIsAttachedAndOneWithoutAPathIsRefused() throws Exception {
        // Registers the provider under the authority used in the uris below.
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.files");
        // Only the file's existence and length matter to the provider; the length becomes the size
        // column.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf"))) {
            out.write("%PDF-1.4".getBytes());
        }
        Conversation conversation = AppRun.conversation("dana@example.com", "dana-secret", "The report, please", 2);
        AppRun run = MessagesTest.open(conversation);

        // missing.pdf was never written, so the provider returns null and the invalid file dialog
        // must appear.
        pick(run, Uri.parse("content://com.example.files/missing.pdf"));
        assertNotNull(invalidFileDialog(run));
        pick(run, Uri.parse("content://com.example.files/report.pdf"));
        RecyclerView picked = MessagesTest.pickedFiles(run);
        assertEquals("report.pdf", ((TextView) picked.getChildAt(0).findViewById(R.id.label)).getText().toString());

        run.type(R.id.message_text, "Attached");
        run.click(run.view(R.id.send));
        // The newest message row shows the text and the file name joined by |.
        run.until(() -> AppRun.rows(MessagesTest.messages(run)).get(0).contains("Attached|report.pdf"));
        com.jalsalio.sdk.domain.File sent = AppRun.as("dana@example.com", "dana-secret",
                () -> Platform.get().events(conversation.getConversationId(), 1, 0)[0]).getMessageFiles()[0];
        assertEquals("report.pdf", sent.getName());
        assertEquals("application/pdf", sent.getMimeType());
    }

    /**
     * Finds the dialog by type among the activity's fragments, and returns null when none is
     * attached.
     */
    private static InvalidFileDialogFragment invalidFileDialog(AppRun run) {
        for (android.app.Fragment fragment : run.activity.getFragmentManager().getFragments()) {
            if (fragment instanceof InvalidFileDialogFragment) {
                return (InvalidFileDialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void aRefusedTransferTokenSaysWhyAndOpensTheSignInForm() {
        // A device account whose transfer token the platform refuses.
        AppRun.deviceAccount("Old Account", "expired-token");

        AppRun run = AppRun.start();
        run.click(run.view(R.id.accept));
        // Accepting the account ends on the sign-in form, with a toast giving the reason.
        run.until(() -> run.activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals("The transfer token was refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSessionThePlatformNoLongerKnowsIsSignedOut() {
        ChatApplication app = (ChatApplication) RuntimeEnvironment.getApplication();
        // A session with tokens the platform does not know; its expiry 60000 ms ahead keeps it
        // unexpired during the test.
        app.storeSdkSession("unknown-access", "unknown-refresh", "transfer", System.currentTimeMillis() + 60000);
        AppRun run = AppRun.start();
        run.until(() -> !app.hasSession());
    }

    @Test
    public void theServiceStatusDialogOpensWhenThePlatformDoesNotAnswer() {
        Conversation conversation = AppRun.conversation("anna@example.com", "anna-secret", "Are you there?", 5);
        AppRun run = AppRun.signedIn("emil@example.com", "emil-secret");
        RecyclerView list = run.view(R.id.conversations);
        run.until(() -> list.findViewHolderForItemId(conversation.getConversationId()) != null);

        // Simulates a platform that does not answer until the flag is set back.
        Platform.answering = false;
        try {
            run.click(list.findViewHolderForItemId(conversation.getConversationId()).itemView);
            // Opening a conversation then fails with a toast and the status dialog under its
            // fragment tag.
            run.until(() -> run.activity.getFragmentManager().findFragmentByTag("podio_down") != null);
            assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
            AlertDialog dialog = (AlertDialog) ((PodioDownDialogFragment) run.activity.getFragmentManager().findFragmentByTag("podio_down")).getDialog();
            // The positive button opens the status page from the application context and dismisses
            // the dialog.
            run.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(Uri.parse("http://status.jalsalio.com"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
            assertEquals(null, run.activity.getFragmentManager().findFragmentByTag("podio_down"));
        } finally {
            Platform.answering = true;
        }

        // Once the platform answers again, backing out and opening the same conversation must load
        // its messages.
        run.activity.onBackPressed();
        run.until(() -> run.top() == null);
        RecyclerView shown = run.view(R.id.conversations);
        run.until(() -> shown.findViewHolderForItemId(conversation.getConversationId()) != null);
        run.click(shown.findViewHolderForItemId(conversation.getConversationId()).itemView);
        run.until(() -> AppRun.rows(MessagesTest.messages(run)).toString().contains("Are you there?"));
    }

    @Test
    public void notificationLinksOpenTheirConversationAndTheCreateScreen() {
        Conversation conversation = AppRun.conversation("anna@example.com", "anna-secret", "Open me from the notification", 5);
        // Signs in once and then tears that activity down, so the next start begins from the view
        // intent.
        AppRun.signedIn("emil@example.com", "emil-secret").controller.pause().stop().destroy();

        // The uri's last segment is the conversation id.
        AppRun run = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), com.jalsalio.chat.main.MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("content://com.jalsalio.chat/conversation/" + conversation.getConversationId())));
        run.until(() -> FragmentTools.TAG_MESSAGES.equals(run.top()) && AppRun.rows(MessagesTest.messages(run)).toString().contains("Open me from the notification"));

        run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.jalsalio.chat/create")));
        run.until(() -> FragmentTools.TAG_CREATE.equals(run.top()));
        // The back stack has exactly one entry, so the create screen replaced the messages screen
        // rather than stacking on it.
        assertEquals(1, run.activity.getFragmentManager().getBackStackEntryCount());
        run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.jalsalio.chat/conversation/")));
        // A conversation uri with an empty id leads back to the list.
        run.until(() -> run.top() == null);
    }
}
