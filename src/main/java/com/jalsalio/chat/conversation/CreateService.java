/*
 * Handles a create-conversation request by checking its action and extras, running the inherited
 * upload step for attached files on the same intent, and then creating the conversation through
 * the SDK conversation provider with the message, participant ids and uploaded file ids. The
 * result goes out as a local ACTION_DONE broadcast carrying a status and a conversation id,
 * followed by clearing the status bar entry for the operation. A failed upload ends the flow
 * before any create request is made.
 */
package com.jalsalio.chat.conversation;

import android.content.Intent;
import android.net.Uri;

import com.jalsalio.chat.SdkManager;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.file.UploadService;
import com.jalsalio.chat.main.MainActivity;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.provider.ConversationProvider;

public class CreateService extends UploadService {

	public static final String ACTION_CREATE = "com.jalsalio.chat.intent.action.CREATE";
	public static final String ACTION_DONE = "com.jalsalio.chat.intent.action.CREATE_DONE";

	public static final String EXTRA_MESSAGE = "com.jalsalio.chat.create.message";
	public static final String EXTRA_PARTICIPANTS = "com.jalsalio.chat.create.participants";
	public static final String EXTRA_CONVERSATION_ID = "com.jalsalio.chat.create.conversation";

	public CreateService() {
		super(CreateService.class.getName());
	}

	public CreateService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests with another action, or missing either extra, are dropped without any done
		// broadcast.
		if (ACTION_CREATE.equals(intent.getAction()) && intent.hasExtra(EXTRA_MESSAGE) && intent.hasExtra(EXTRA_PARTICIPANTS)) {
			final long[] participantIds = intent.getLongArrayExtra(EXTRA_PARTICIPANTS);
			final String message = intent.getStringExtra(EXTRA_MESSAGE);

			// An empty participant list or an empty message also ends here silently, so listeners
			// for ACTION_DONE get nothing.
			if (Utils.notEmpty(participantIds) && Utils.notEmpty(message)) {
				final int operationId = 1000;
				final Intent clickIntent = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setAction(Intent.ACTION_VIEW)
						.setData(Uri.parse("content://com.jalsalio.chat/create"));
				// The id and click intent are put on the same intent object handed to the upload
				// step; operationId is reused by notifyDone to clear the status bar entry.
				intent.putExtra(EXTRA_ID, operationId);
				intent.putExtra(EXTRA_CLICK_INTENT, clickIntent);

				// Uploads any attached files before the conversation is created
				super.onHandleIntent(intent);

				// The upload step's results are read back as extras on this intent, so they are
				// only available after the super call returns.
				final long[] uploadedFileIds = intent.getLongArrayExtra(EXTRA_UPLOADED_FILES);
				// A failed upload ends the create as failed, so the draft keeps its text and files.
				if (intent.getIntExtra(EXTRA_STATUS, STATUS_SUCCESS) == STATUS_FAILURE) {
					notifyDone(operationId, STATUS_FAILURE, -1L);
				} else {
					createConversation(operationId, message, participantIds, uploadedFileIds);
				}
			}
		}
	}

	private void createConversation(final int operationId, final String message, final long[] participants,
			final long[] fileIds) {
		// Any exception, including a failed cast of the application to SdkManager, is turned into
		// a failure broadcast by the catch below.
		try {
			final SdkManager sdkManager = (SdkManager) getApplication();
			final ConversationProvider conversationProvider = sdkManager.getConversationProvider();

			conversationProvider
					.createConversation(new Conversation.Create(null, message, null, participants, fileIds))
					.withResultListener(new Request.ResultListener() {

						@Override
						public boolean onRequestPerformed(final Object result) {
							// Success carries the new conversation id.
							notifyDone(operationId, STATUS_SUCCESS, ((Conversation) result).getConversationId());
							return false;
						}
					})
					.withErrorListener(new Request.ErrorListener() {

						@Override
						public boolean onErrorOccured(final Throwable cause) {
							// -1 stands in for the missing conversation id.
							notifyDone(operationId, STATUS_FAILURE, -1L);
							return false;
						}
					})
					.waitForResult(20000L);
		}
		catch (Exception e) {
			notifyDone(operationId, STATUS_FAILURE, -1L);
		}
	}

	private void notifyDone(final int operationId, final int status, final long conversationId) {
		final Intent intent = new Intent(ACTION_DONE)
				.putExtra(EXTRA_CONVERSATION_ID, conversationId);

		// Any status other than success or failure is left off the intent, so receivers see no
		// status extra; the conversation id is always attached.
		if (status == STATUS_SUCCESS || status == STATUS_FAILURE) {
			intent.putExtra(EXTRA_STATUS, status);
		}
		sendLocalBroadcast(intent);
		clearStatusBar(operationId);
	}
}
