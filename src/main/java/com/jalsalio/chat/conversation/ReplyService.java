package com.jalsalio.chat.conversation;

import android.content.Intent;
import android.net.Uri;

import com.jalsalio.chat.SdkManager;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.file.UploadService;
import com.jalsalio.chat.main.MainActivity;
import com.jalsalio.sdk.provider.ConversationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asynchronously posts reply events.
 */
public class ReplyService extends UploadService {

    public static final String ACTION_DONE = "com.jalsalio.chat.intent.action.REPLY_DONE";
    public static final String ACTION_REPLY = "com.jalsalio.chat.intent.action.REPLY";
    public static final String EXTRA_CONVERSATION_ID = "com.jalsalio.chat.reply.conversation";
    public static final String EXTRA_MESSAGE = "com.jalsalio.chat.reply.message";
    /**
     * This shares its key string with EXTRA_MESSAGE, so the event id placed on the done broadcast
     * is read back under the same key as the message text.
     */
    public static final String EXTRA_MESSAGE_ID = "com.jalsalio.chat.reply.message";

    /**
     * Static and shared by all intents, and by the main and worker threads; a conversation id can
     * appear more than once if several replies are queued for it.
     */
    private static final List<Long> REPLY_QUEUE = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * Tells whether a reply task is currently in the queue.
     */
    public static boolean isEnqueued(long conversationId) {
        return REPLY_QUEUE.contains(conversationId);
    }

    public ReplyService() {
        super(ReplyService.class.getName());
    }

    public ReplyService(String name) {
        super(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_REPLY.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_CONVERSATION_ID) && intent.hasExtra(EXTRA_MESSAGE)) {
                long conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L);
                String message = intent.getStringExtra(EXTRA_MESSAGE);

                try {
                    // Replies that lack a positive conversation id or a non-empty message are
                    // dropped without sending or broadcasting.
                    if (conversationId > 0L && Utils.notEmpty(message)) {
                        // The id is forced into int range so it can serve as the upload operation
                        // id, which also keys the status bar entry.
                        int operationId = Utils.forceCast(conversationId, Integer.MIN_VALUE,
                                Integer.MAX_VALUE);

                        // Populate intent
                        intent.putExtra(EXTRA_ID, operationId);

                        // Setup the click action
                        intent.putExtra(EXTRA_CLICK_INTENT,
                                new Intent(getApplicationContext(), MainActivity.class).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK).setAction(
                                        Intent.ACTION_VIEW).setData(
                                        Uri.parse("content://com.jalsalio.chat/conversation/"
                                                + conversationId)));
                        // The superclass performs the file uploads first; its results are then
                        // read back from this same intent.
                        super.onHandleIntent(intent);

                        // Send the reply using the newly uploaded files; a failed upload ends it as
                        // failed, so the draft keeps its text and files.
                        long[] uploadedFiles = intent.getLongArrayExtra(EXTRA_UPLOADED_FILES);
                        if (intent.getIntExtra(EXTRA_STATUS, STATUS_SUCCESS) == STATUS_FAILURE) {
                            notifyDone(operationId, STATUS_FAILURE, conversationId, -1L);
                        } else {
                            sendMessage(operationId, conversationId, message, uploadedFiles);
                        }
                    }
                } finally {
                    // Remove the conversation ID in any case, even if an exception is thrown
                    REPLY_QUEUE.remove(conversationId);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enqueued at start, before the worker thread handles it, so isEnqueued is true while the
        // reply waits.
        long conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L);
        if (conversationId > 0L) {
            REPLY_QUEUE.add(conversationId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a message to a certain conversation.
     */
    private void sendMessage(final int operationId, final long conversationId,
            final String message, final long[] uploadedFiles) {
        try {
            // Call server & handle results
            SdkManager sdkManager = (SdkManager) getApplication();
            ConversationProvider provider = sdkManager.getConversationProvider();

            // Blocks the worker thread for up to 20000 ms (20 seconds) waiting for the server
            // result.
            provider.replyToConversation(conversationId, message, null, uploadedFiles)
                    .withResultListener(event -> {
                        notifyDone(operationId, STATUS_SUCCESS, conversationId, event.getEventId());
                        return false;
                    }).withErrorListener(cause -> {
                        notifyDone(operationId, STATUS_FAILURE, conversationId, -1L);
                        return false;
                    }).waitForResult(20000L);
        } catch (Exception e) {
            // Any thrown failure, including a timeout, is reported as a failure, so a done
            // broadcast is still sent.
            notifyDone(operationId, STATUS_FAILURE, conversationId, -1L);
        }
    }

    /**
     * Notifies success or fail to the broadcast manager.
     */
    private void notifyDone(int operationId, int status, long conversationId, long eventId) {
        Intent intent = new Intent(ACTION_DONE)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId);
        // The status extra is added only for the known values.
        if (status == STATUS_SUCCESS || status == STATUS_FAILURE) {
            intent.putExtra(EXTRA_STATUS, status);
        }
        // The event id is attached only when it is positive, so failures carry no event id.
        if (eventId > 0L) {
            intent.putExtra(EXTRA_MESSAGE_ID, eventId);
        }
        sendLocalBroadcast(intent);
        clearStatusBar(operationId);
    }
}
