package com.jalsalio.chat.conversation;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.faye.ChannelAuthentication;
import com.jalsalio.chat.faye.FayePushObject;
import com.jalsalio.chat.faye.FayeResultReceiver;
import com.jalsalio.chat.faye.FayeService;
import com.jalsalio.chat.file.PickedFileAdapter;
import com.jalsalio.chat.widget.DecoratedEditText;
import com.jalsalio.chat.widget.HotFixRecyclerView;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.Session;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.File;
import com.jalsalio.sdk.domain.Profile;
import com.jalsalio.sdk.domain.Push;
import com.jalsalio.sdk.domain.PushEvent;
import com.jalsalio.sdk.domain.PushEventTyping;
import com.jalsalio.sdk.domain.UserStatus;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MessagesFragment extends Fragment {

    /**
     * Callbacks the host supplies: data providers, the image loader, navigation, and handling of
     * pushed messages that belong to other conversations.
     */
    public interface Listener {

        ConversationProvider getConversationProvider();

        ImageLoader getImageLoader();

        UserProvider getUserProvider();

        void handleExternalMessage(final long conversationId, final String imageUrl, final String message);

        void navigateUp();

        void showDetails(final long conversationId);
    }

    /**
     * Reply results are read with these action and extra names, so whoever sends them must use the
     * same strings.
     */
    private static final String ACTION_DONE = "com.jalsalio.chat.intent.action.REPLY_DONE";

    private static final String ACTION_UPLOADED = "com.jalsalio.chat.intent.action.FILE_UPLOADED";

    /**
     * Request code matched in onActivityResult for the file picker.
     */
    private static final int ACTIVITY_FILE_PICKER = 3213;

    /**
     * Page size for event requests. A shorter page ends pagination.
     */
    private static final int BATCH_SIZE = 20;

    private static final String EXTRA_CONVERSATION_ID = "com.jalsalio.chat.reply.conversation";

    private static final String EXTRA_FILE = "com.jalsalio.chat.upload.file";

    private static final String EXTRA_ID = "com.jalsalio.chat.upload.id";

    private static final String EXTRA_MESSAGE_ID = "com.jalsalio.chat.reply.message";

    private static final String EXTRA_STATUS = "com.jalsalio.chat.upload.status";

    // Intent extras, arguments and state bundle extras.

    private static final String KEY_CONVERSATION_ID = "com.jalsalio.chat.conversation.conversation_id";

    private static final String KEY_FILES = "com.jalsalio.chat.conversation.files";

    private static final String KEY_MESSAGE_ID = "com.jalsalio.chat.conversation.message_id";

    private static final String KEY_TEXT = "com.jalsalio.chat.conversation.text";

    // File upload result states

    private static final int STATUS_SUCCESS = 0;

    private static final int STATUS_FAILURE = 1;

    @SuppressWarnings("deprecation")
    public static MessagesFragment newInstance(final long conversationId) {
        final Bundle arguments = new Bundle();
        arguments.putLong(KEY_CONVERSATION_ID, conversationId);

        final MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private long mConversationId;

    private BroadcastReceiver mDownloadCompleteReceiver;

    private ArrayList<Long> mDownloadingFileIds;

    private Listener mFragmentListener;

    private long mLastSentMessageId;

    private BroadcastReceiver mReplyCompleteReceiver;

    private boolean mSafeToFetchMore;

    // Views

    private ImageButton mAttach;

    private TextView mEmpty;

    private HotFixRecyclerView mFileListView;

    private View mGlobalProgress;

    private MessagesAdapter mMessageAdapter;

    private HotFixRecyclerView mMessageListView;

    private DecoratedEditText mMessageText;

    private ImageButton mSend;

    private PickedFileAdapter mSelectedFilesAdapter;

    private Toolbar mToolbar;

    private UserStatus mUserStatus;

    private HashMap<String, FayePushObject> mPushChannels;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // If we receive a Uri from the file picker, hand it over to the
            // picked files adapter.
            case ACTIVITY_FILE_PICKER: {
                if (resultCode == Activity.RESULT_OK) {
                    // getData() is read only on RESULT_OK. A cancelled pick leaves the selection
                    // unchanged.
                    final Uri uri = data.getData();
                    pickFile(uri);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            final FragmentCallbackProvider provider = (FragmentCallbackProvider) activity;
            mFragmentListener = provider.getMessagesFragmentListener();
        }
        catch (ClassCastException e) {
            // A host that doesn't implement FragmentCallbackProvider is reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException(activity.getClass().getName()
                    + " must implement: " + FragmentCallbackProvider.class.getName());
        }

        // The provider must hand back a listener. Every request and navigation goes through it.
        if (mFragmentListener == null) {
            throw new NullPointerException("Fragment listener mustn't be null");
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Recreated with every view, so downloads started before the view was rebuilt are no
        // longer tracked for auto-open.
        mDownloadingFileIds = new ArrayList<>();
        mSafeToFetchMore = true;

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments this stays 0. A missing key gives -1, and the reply receiver then
            // ignores every result.
            mConversationId = arguments.getLong(KEY_CONVERSATION_ID, -1);
        }

        final View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        mEmpty = (TextView) rootView.findViewById(R.id.empty);
        setupToolbar(rootView);
        setupMessageAdapter();
        setupMessageListView(rootView, mMessageAdapter);
        setupMessageBar(rootView);
        setupFileAdapter();
        setupFileListView(rootView, mSelectedFilesAdapter);

        // If we upload files or post a text message in the scope of this
        // particular conversation, lock the UI controls so that it's not
        // possible to request further actions.

        if (ReplyService.isEnqueued(mConversationId)) {
            blockControls();
            mGlobalProgress.setVisibility(View.VISIBLE);
        }
        else {
            releaseControls();
            mGlobalProgress.setVisibility(View.GONE);
        }

        // Reset before restoring, so with no saved state both pushes and reply results count as
        // new.
        mLastSentMessageId = -1;

        // If we have a saved state, let's populate the UI controls with the
        // data found in the saved state bundle.

        if (savedInstanceState != null) {
            // An empty bundle means nothing was saved and the defaults stay.
            if (!savedInstanceState.isEmpty()) {
                final CharSequence restoredText = savedInstanceState.getCharSequence(KEY_TEXT);
                mMessageText.setText(restoredText);

                final ArrayList<Uri> files = savedInstanceState.getParcelableArrayList(KEY_FILES);
                if (Utils.notEmpty(files)) {
                    for (final Uri filePath : files) {
                        mSelectedFilesAdapter.addFile(filePath);
                    }
                }

                // Restoring the last id keeps a message that was already shown before recreation
                // from being inserted again by a late push or reply result.
                mLastSentMessageId = savedInstanceState.getLong(KEY_MESSAGE_ID, -1);
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        // Pushes are unsubscribed before the receivers are removed, so no push or reply result
        // reaches a paused fragment.
        unsubscribeFromPushNotifications();

        unregisterDownloadListener();
        unregisterReplyListener();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerDownloadListener();
        registerReplyListener();

        // Fetch the user status, which in turn fetches the conversation and
        // its messages.

        fetchUserStatus();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {

        // Store the text held by the message text view.

        if (mMessageText != null) {
            final Editable editable = mMessageText.getText();
            if (editable != null && editable.length() > 0) {
                // Only non-empty text and a non-empty file list are saved, so restoring must allow
                // both keys to be absent.
                state.putCharSequence(KEY_TEXT, mMessageText.getText());
            }
        }

        // Store paths to the picked files/images.

        if (mSelectedFilesAdapter != null) {
            final ArrayList<Uri> uris = mSelectedFilesAdapter.getPickedFileUris();
            if (Utils.notEmpty(uris)) {
                state.putParcelableArrayList(KEY_FILES, uris);
            }
        }

        // Store the last message ID executed.

        state.putLong(KEY_MESSAGE_ID, mLastSentMessageId);

        super.onSaveInstanceState(state);
    }

    private void blockControls() {
        mMessageText.setEnabled(false);
        mAttach.setEnabled(false);
        mSend.setEnabled(false);
    }

    /**
     * Also subscribes to the conversation's own push channel. Only errors hide the progress
     * spinner here, because the message fetch hides it on success.
     */
    private void fetchConversation(final long id) {
        final ConversationProvider query = mFragmentListener.getConversationProvider();
        query.getConversation(id).withResultListener(new Request.ResultListener() {
            @Override
            public boolean onRequestPerformed(final Object object) {
                final Conversation conversation = (Conversation) object;
                subscribeToPushNotifications(conversation.getPushMetaData());

                final Profile[] participants = conversation.getParticipants();

                // Save the latest received participants list. If the
                // conversation has no subject, use the list of participant
                // names as title instead.

                mMessageAdapter.setParticipants(participants);
                String subject = conversation.getSubject();
                if (Utils.isEmpty(subject)) {
                    // Without a subject, the title is built from the participant names. This
                    // relies on mUserStatus, which is set before fetchConversation is called.
                    subject = Utils.getProfilesNames(participants, mUserStatus.getProfile(), -1);
                }
                mToolbar.setTitle(subject);

                // Opening a conversation with unread messages marks it read on the server and in
                // the menu.
                if (conversation.hasUnreadMessages()) {
                    markAsRead();
                }

                return false;
            }
        }).withErrorListener(new Request.ErrorListener() {
            @Override
            public boolean onErrorOccured(final Throwable cause) {
                // Make the user aware that the request has finished.

                mGlobalProgress.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Fetches one event by id, for a reply whose push hasn't arrived yet. Success and failure both
     * re-enable the controls.
     */
    private void fetchMessage(final long messageId) {
        final ConversationProvider query = mFragmentListener.getConversationProvider();
        query.getConversationEvent(messageId).withResultListener(new Request.ResultListener() {
            @Override
            public boolean onRequestPerformed(final Object object) {
                // Insert the fetched message as the top message of the adapter
                // instead of refetching the complete set of messages, and make
                // sure to scroll to the top.

                final Conversation.Event message = (Conversation.Event) object;
                // Inserted as a single item instead of reloading every page, so pages already
                // loaded keep their positions.
                final Conversation.Event[] messages = { message };
                mMessageAdapter.insertMessages(getActivity(), messages);
                mMessageListView.scrollToPosition(0);

                // Try to release our control over the text box(es) and button(s)
                // before showing any messages.

                releaseControls();
                updateMessageView(mMessageAdapter.getItemCount() > 0 ? 0 : R.string.no_messages);

                return false;
            }
        }).withErrorListener(new Request.ErrorListener() {
            @Override
            public boolean onErrorOccured(final Throwable cause) {
                // Try to release our control over the text box(es) and button(s)
                // before showing any messages.

                releaseControls();
                updateMessageView(mMessageAdapter.getItemCount() > 0 ? 0 : R.string.no_messages);

                return false;
            }
        });
    }

    private void fetchMessages(final long conversationId, final int limit, final int offset) {
        // Offset 0 (first page or reload) is always allowed; later pages only while
        // mSafeToFetchMore is set. It is cleared before the request so that further idle scroll
        // events can't ask for the same offset again while a page is still in flight.
        if (mSafeToFetchMore || offset == 0) {

            // If we have no current messages and no Internet access, make sure
            // we populate a message view with an information giving our users
            // knowledge about this fact as soon as possible...

            if (mMessageAdapter.getItemCount() == 0) {
                // The offline check runs only when the list is empty. With messages already shown,
                // a request is attempted anyway and a failure leaves the list as it is.
                if (visualizeNetworkState()) {
                    return;
                }

                mGlobalProgress.setVisibility(View.VISIBLE);
            }

            // If we haven't already received the maximum amount of conversation
            // events available, send off a request for conversation events that
            // we dynamically append to the list of events. One page at a time:
            // the answer decides whether another may follow.

            if (offset > 0) {
                mSafeToFetchMore = false;
            }

            final ConversationProvider query = mFragmentListener.getConversationProvider();
            query.getConversationEvents(conversationId, limit, offset).withResultListener(new Request.ResultListener() {
                @Override
                public boolean onRequestPerformed(final Object object) {
                    final Conversation.Event[] events = (Conversation.Event[]) object;
                    // A full page means more may follow. With a limit of 20, 20 events keep paging
                    // on; 13 events mean the oldest message has been reached and bottom-of-list
                    // scrolls stop requesting.
                    mSafeToFetchMore = events.length == limit;

                    if (offset == 0) {
                        mMessageAdapter.setMessages(getActivity(), events, mSafeToFetchMore);
                    }
                    else {
                        mMessageAdapter.appendMessages(getActivity(), events, mSafeToFetchMore);
                    }

                    updateMessageView(mMessageAdapter.getItemCount() > 0 ? 0 : R.string.no_messages);
                    mGlobalProgress.setVisibility(View.GONE);
                    return false;
                }
            }).withErrorListener(new Request.ErrorListener() {
                @Override
                public boolean onErrorOccured(final Throwable cause) {
                    // A page that failed may be asked for again.
                    if (offset > 0) {
                        mSafeToFetchMore = true;
                    }
                    updateMessageView(mMessageAdapter.getItemCount() > 0 ? 0 : R.string.no_messages);
                    mGlobalProgress.setVisibility(View.GONE);

                    return false;
                }
            });
        }
    }

    private void fetchUserStatus() {
        // When offline, nothing is requested and the no-network label is shown. A later scroll to
        // the oldest item retries while mUserStatus is still null.
        if (visualizeNetworkState() == false) {

            // Send off a request for the status of the current user.

            final UserProvider query = mFragmentListener.getUserProvider();
            query.getUserStatus().withResultListener(new Request.ResultListener() {
                @Override
                public boolean onRequestPerformed(final Object object) {
                    final UserStatus status = (UserStatus) object;
                    mUserStatus = status;

                    // Subscribe to the push channel described by the returned
                    // push subscription meta-data.

                    subscribeToPushNotifications(status.getPush());
                    mMessageAdapter.setUserProfile(status.getProfile());

                    // After retrieving the status of the user we can begin
                    // populating the conversation and message views.

                    fetchConversation(mConversationId);
                    fetchMessages(mConversationId, BATCH_SIZE, 0);

                    return false;
                }
            }).withErrorListener(new Request.ErrorListener() {
                @Override
                public boolean onErrorOccured(final Throwable cause) {
                    mGlobalProgress.setVisibility(View.GONE);
                    return false;
                }
            });
        }
    }

    private boolean isNetworkAvailable() {
        boolean isOnline = false;

        final Context context = getActivity();
        // Without an attached activity this reports offline.
        if (context != null) {

            // Get the current active network and check if we have any
            // network connection or not. If we don't have an active
            // network there's no point in trying to download something.

            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isOnline = true;
            }
        }

        return isOnline;
    }

    private void markAsRead() {
        final ConversationProvider query = mFragmentListener.getConversationProvider();
        query.markConversationAsRead(mConversationId);

        // A checked read-state item means the conversation is unread. markAsRead unchecks it and
        // offers "mark as unread".
        final MenuItem readState = mToolbar.getMenu().findItem(R.id.action_read_state);
        readState.setChecked(false);
        readState.setIcon(R.drawable.circle_white_empty);
        readState.setTitle(R.string.mark_as_unread);
    }

    private void markAsUnread() {
        final ConversationProvider query = mFragmentListener.getConversationProvider();
        query.markConversationAsUnread(mConversationId);

        final MenuItem readState = mToolbar.getMenu().findItem(R.id.action_read_state);
        readState.setChecked(true);
        readState.setIcon(R.drawable.circle_white_filled);
        readState.setTitle(R.string.mark_as_read);
    }

    private void parsePushEvents(final PushEvent[] events) {
        if (Utils.notEmpty(events)) {
            final ArrayList<Conversation.PushNewEvent> newEvents = new ArrayList<>();
            final ArrayList<Long> activeTyperIds = new ArrayList<>();

            for (final PushEvent event : events) {
                final PushEvent.Type type = event.event();
                if (type == PushEvent.Type.conversation_event) {
                    // Any conversation_event push re-enables the controls, including one for
                    // another conversation or one that is skipped as a repeat.
                    releaseControls();
                    validatePushNewEvents((Conversation.PushNewEvent) event, newEvents);
                }
                else if (type == PushEvent.Type.typing) {
                    validatePushTypingEvents((PushEventTyping) event, activeTyperIds);
                }
            }

            // Check how many items we have in our adapter before adding a set
            // of new messages to the adapter. We'll use this number to check if
            // we add any new items and subsequently scroll the list to show the
            // most recent message immediately.

            final int beforeCount = mMessageAdapter.getItemCount();

            if (Utils.notEmpty(newEvents)) {
                final int size = newEvents.size();
                final Conversation.PushNewEvent[] array = new Conversation.PushNewEvent[size];
                newEvents.toArray(array);

                mMessageAdapter.insertMessages(getActivity(), array);

                // If we insert at least one new message then we mark the entire
                // conversation as read automatically.

                markAsRead();
            }

            final int size = activeTyperIds.size();
            final Long[] boxed = new Long[size];
            activeTyperIds.toArray(boxed);

            // Each push batch replaces the whole typing set. A batch without typing events passes
            // an empty array and clears the typers.
            mMessageAdapter.setTypingParticipants(boxed);

            // After adding any updated/new events or toggling the state of any
            // active typers, we need to update the view and make sure that the
            // top of list contains our latest activity.

            final int afterCount = mMessageAdapter.getItemCount();
            // The list scrolls only when the batch added items, so a typing-only update doesn't
            // move a user who is reading older messages.
            if (afterCount > beforeCount) {
                mMessageListView.smoothScrollToPosition(0);
            }

            updateMessageView(afterCount > 0 ? 0 : R.string.no_messages);
        }
    }

    private void pickFile(final Uri uri) {
        try {
            final boolean added = mSelectedFilesAdapter.addFile(uri);
            // false means the Uri is already picked, so the list scrolls to the existing entry
            // instead of adding it twice.
            if (!added) {
                final int position = mSelectedFilesAdapter.getFilePosition(uri);
                if (position >= 0) {
                    mFileListView.smoothScrollToPosition(position);
                }
            }
        }
        catch (IllegalArgumentException e) {
            InvalidFileDialogFragment.newInstance().show(getActivity().getFragmentManager(), null);
        }
    }

    private void registerDownloadListener() {
        mDownloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();

                // We only care about DownloadManager DOWNLOAD_COMPLETE
                // messages for downloads we started. If such a download was
                // successful we open the file right away.

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    // Only downloads started from this fragment's list are opened. Completions for
                    // other downloads, and ids missing from the intent (read as 0), are ignored.
                    if (mDownloadingFileIds.contains(downloadId)) {
                        // downloadId is a long, so this boxes it and calls remove(Object). It
                        // removes by value, not by index.
                        mDownloadingFileIds.remove(downloadId);

                        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

                        final Cursor cursor = downloadManager.query(query);
                        if (cursor.moveToFirst()) {
                            final int index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(index)) {
                                Utils.openDownloadedFile(getActivity(), downloadId);
                            }
                        }
                        // Closed whether or not a row was found.
                        cursor.close();
                    }
                }
            }
        };

        // If we make a lot of downloads here, we can't be sure that this
        // activity still exists when those downloads finish. So let's play
        // safe and register the receiver with the application context.

        final Context context = getActivity().getApplicationContext();
        context.registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void registerReplyListener() {
        mReplyCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                final long conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);

                // We only care about reply results for this conversation. If
                // we've received such a message then check if the reply
                // succeeded or failed, and update the UI controls.

                if (ACTION_DONE.equals(action)) {
                    // -1 marks an absent conversation id on either side, so results are accepted
                    // only for a real id that matches this one.
                    if (mConversationId != -1 && conversationId == mConversationId) {
                        // A missing status counts as a failure, which re-enables the controls.
                        final int resultStatus = intent.getIntExtra(EXTRA_STATUS, STATUS_FAILURE);

                        if (resultStatus == STATUS_SUCCESS) {
                            final long messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
                            if (messageId != -1) {

                                // If this is different from the last event ID
                                // that we've seen then the message hasn't
                                // arrived from Faye yet. In this case we make
                                // a fresh fetch-request for that new message
                                // that we'll insert as the latest in the list
                                // of messages.

                                if (messageId != mLastSentMessageId) {
                                    mLastSentMessageId = messageId;
                                    // On success the controls stay blocked here. They are released
                                    // by fetchMessage's listeners, or by the push that delivers
                                    // the message.
                                    fetchMessage(mLastSentMessageId);
                                }
                            }

                            mMessageText.setText(null);
                            mSelectedFilesAdapter.removeAllFiles();
                        }
                        else {
                            releaseControls();
                        }
                    }
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DONE);

        final Context context = getActivity().getApplicationContext();
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(mReplyCompleteReceiver, filter);
    }

    private void releaseControls() {
        mMessageText.setEnabled(true);
        mAttach.setEnabled(true);
        mSend.setEnabled(true);
        mGlobalProgress.setVisibility(View.GONE);
    }

    /**
     * Blocks the controls before starting the service. They stay blocked until a reply result, a
     * fetched message or a push releases them.
     */
    private void replyToConversation() {
        // Pass the message text and the list of picked file Uri:s to the
        // reply service.

        mGlobalProgress.setVisibility(View.VISIBLE);
        blockControls();

        final Context context = getActivity();
        final String text = mMessageText.getText().toString();
        final ArrayList<Uri> uris = mSelectedFilesAdapter.getPickedFileUris();

        // setPackage restricts the intent to this app's package. The conversation id travels under
        // the same key that the reply result is read with.
        final Intent intent = new Intent(ReplyService.ACTION_REPLY)
                .setPackage("com.jalsalio.chat")
                .putExtra(EXTRA_CONVERSATION_ID, mConversationId)
                .putExtra(ReplyService.EXTRA_MESSAGE, text)
                .putExtra(ReplyService.EXTRA_FILES, uris);
        context.startService(intent);
    }

    private void setupFileAdapter() {
        final Context context = getActivity();
        mSelectedFilesAdapter = new PickedFileAdapter(context, mFragmentListener.getImageLoader());

        // If we select to delete a file from the list of pending uploads,
        // we make sure that it's really removed. And deleting the last
        // file should cause the adapter observer to hide the file list.

        mSelectedFilesAdapter.setOnFileClickListener(new PickedFileAdapter.OnFileClickListener() {
            @Override
            public void onFileClicked(final Uri filePath) {
                mSelectedFilesAdapter.removeFile(filePath);
            }
        });

        // If we hide/show the list of selected files, some content above our
        // list needs to shrink/grow. So we attach a custom adapter observer
        // that handles the cases when the item count changes.
        //
        // If there are no items to show ==> hide the list and un-highlight the
        // attach button.
        //
        // If there are items to show ==> show the list and highlight the
        // attach button with the green color.

        mSelectedFilesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                // The list is shown and the tint applied only on the change from empty to
                // non-empty.
                if (mSelectedFilesAdapter.getItemCount() > 0 && mFileListView.getVisibility() != View.VISIBLE) {
                    mFileListView.setVisibility(View.VISIBLE);

                    final Resources resources = getResources();
                    final int color = resources.getColor(R.color.widget_green_01b17b);
                    mAttach.setColorFilter(color);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Removing the last file hides the list. A color filter of 0 (fully transparent)
                // removes the green tint from the attach button.
                if (mSelectedFilesAdapter.getItemCount() == 0 && mFileListView.getVisibility() != View.GONE) {
                    mFileListView.setVisibility(View.GONE);
                    mAttach.setColorFilter(0);
                }
            }
        });
    }

    private void setupFileListView(final View rootView, final PickedFileAdapter adapter) {
        mFileListView = (HotFixRecyclerView) rootView.findViewById(R.id.files);
        mFileListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFileListView.setAdapter(adapter);
    }

    private void setupMessageAdapter() {
        final Activity activity = getActivity();
        final ImageLoader imageLoader = mFragmentListener.getImageLoader();
        mMessageAdapter = new MessagesAdapter(activity, imageLoader);
        mMessageAdapter.setOnFileClickListener(new MessagesAdapter.OnFileClickListener() {
            @Override
            public void onFileClicked(final File file) {

                // Invoked whenever the user clicks a file attached to a
                // message.

                final String fileUrl = file.getLink();
                final String filename = file.getName();
                final String mimeType = file.getMimeType();
                // A negative id means this link was never downloaded. The lookup uses the bare
                // link, without the token that is added below.
                final long id = Utils.getDownloadedFileId(activity, fileUrl);

                // If we have downloaded the file using Download Manager prior
                // we simply open it. If not we start the download and keep
                // track of its ID so that it's opened once completed.

                if (id < 0) {
                    // The access token is added only to the URL handed to the download, not to the
                    // link used for the lookup.
                    final String url = fileUrl + "?oauth_token=" + Session.accessToken();
                    final long downloadId = Utils.downloadFile(activity, url, filename, mimeType);
                    mDownloadingFileIds.add(downloadId);
                }
                else {
                    Utils.openDownloadedFile(activity, id);
                }
            }
        });
    }

    private void setupMessageBar(final View rootView) {
        mMessageText = (DecoratedEditText) rootView.findViewById(R.id.message_text);
        mMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                final String text = s != null ? s.toString() : "";

                if (text.trim().length() > 0) {

                    // When the reply button is enabled, we color it with the
                    // same color as the file clip button.

                    final Resources resources = getResources();
                    final int color = resources.getColor(R.color.widget_green_01b17b);

                    // Stays disabled while the controls are blocked by a reply being sent.
                    mSend.setEnabled(mMessageText.isEnabled());
                    mSend.setColorFilter(color);
                }
                else {
                    mSend.setEnabled(false);
                    mSend.setColorFilter(0);
                }
            }
        });

        mAttach = (ImageButton) rootView.findViewById(R.id.attach);
        mAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Context context = getActivity();
                final Intent intent = Utils.getFilePickerIntent(context);
                startActivityForResult(intent, ACTIVITY_FILE_PICKER);
            }
        });

        mSend = (ImageButton) rootView.findViewById(R.id.send);
        // Disabled until non-blank text is typed.
        mSend.setEnabled(false);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Editable editable = mMessageText.getText();
                final String text = editable != null ? editable.toString() : "";

                // Whitespace-only text is never sent, and picked files alone don't enable sending.
                if (text.trim().length() > 0) {
                    replyToConversation();
                }
            }
        });
    }

    private void setupMessageListView(final View rootView, final MessagesAdapter adapter) {
        mGlobalProgress = rootView.findViewById(R.id.progress_spinner);

        mMessageListView = (HotFixRecyclerView) rootView.findViewById(R.id.messages);
        // reverseLayout is true, so position 0 is the newest message, drawn at the bottom.
        // Scrolling to 0 shows the latest activity, and reaching the last index means the user
        // reached the oldest loaded message.
        mMessageListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true));
        mMessageListView.setAdapter(adapter);
        mMessageListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final LinearLayoutManager layout = (LinearLayoutManager) mMessageListView.getLayoutManager();
                    final int lastIndex = layout.getItemCount() - 1;
                    final int lastVisibleIndex = layout.findLastVisibleItemPosition();

                    if (lastVisibleIndex == lastIndex) {

                        // If we've reached the end of the list we could
                        // potentially have to fetch more items. But first, let's
                        // verify that we've successfuly managed to fetch the
                        // user status before trying to paginate the list of
                        // available events.

                        if (mUserStatus == null) {
                            fetchUserStatus();
                        }
                        else {
                            // The offset is the number of messages held, not getItemCount(). With
                            // 40 messages loaded, the next request asks for 20 events starting at
                            // offset 40.
                            fetchMessages(mConversationId, BATCH_SIZE, adapter.getMessageCount());
                        }
                    }
                }
            }
        });
    }

    private void setupToolbar(final View rootView) {
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.messages);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mFragmentListener.navigateUp();
            }
        });
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                boolean handled = true;

                switch (item.getItemId()) {
                    case R.id.action_read_state: {
                        // Tapping the item while it is checked (unread) marks the conversation
                        // read, and the reverse.
                        if (item.isChecked()) {
                            markAsRead();
                        }
                        else {
                            markAsUnread();
                        }
                        break;
                    }
                    case R.id.action_details: {
                        mFragmentListener.showDetails(mConversationId);
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });
    }

    private void subscribeToPushNotifications(final Push push) {
        final Context context = getActivity();
        if (push != null && context != null) {

            if (mPushChannels == null) {
                mPushChannels = new HashMap<>();
            }

            final String channel = push.getChannel();
            final String signature = push.getSignature();
            final long timestamp = push.getTimestamp();

            // Both the user's channel and the conversation's channel end up here, keyed by channel
            // name. An existing entry keeps its receiver and only gets fresh credentials, and the
            // subscribe broadcast is sent every time.
            FayePushObject object = mPushChannels.get(channel);
            if (object == null) {
                object = new FayePushObject(channel, new ChannelAuthentication(timestamp, signature), new FayeResultReceiver() {
                    @Override
                    public void onNewEvents(final PushEvent[] events) {
                        parsePushEvents(events);
                    }
                });
                mPushChannels.put(channel, object);
            }
            else {
                object.mChannel = channel;
                object.mAuth = new ChannelAuthentication(timestamp, signature);
            }

            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            final Intent broadcast = FayeService.createSubscribeIntent(object.mChannel, object.mAuth.getTimestamp(), object.mAuth.getSignature(), object.mFayeResultReceiver);
            manager.sendBroadcast(broadcast);
        }
    }

    private void unsubscribeFromPushNotifications() {
        final Context context = getActivity();

        if (Utils.notEmpty(mPushChannels) && context != null) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

            final Set<String> channels = mPushChannels.keySet();
            // The map is kept after unsubscribing, so the next resume reuses the same receivers.
            for (final String channel : channels) {
                final Intent intent = new Intent(FayeService.ACTION_UNSUBSCRIBE_BROADCAST);

                intent.putExtra(FayeService.CHANNEL, channel);
                manager.sendBroadcast(intent);
            }
        }
    }

    private void unregisterDownloadListener() {
        if (mDownloadCompleteReceiver != null) {
            final Context context = getActivity().getApplicationContext();
            context.unregisterReceiver(mDownloadCompleteReceiver);
        }
    }

    private void unregisterReplyListener() {
        if (mReplyCompleteReceiver != null) {
            final Context context = getActivity().getApplicationContext();
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.unregisterReceiver(mReplyCompleteReceiver);
        }
    }

    private void updateMessageView(final int textResource) {
        // 0 or less hides the empty label. Any other value is a string resource to show.
        if (textResource <= 0) {
            mEmpty.setVisibility(View.GONE);
        }
        else {
            mEmpty.setText(textResource);
            mEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects this conversation's new events into validEvents and skips -1 ids and the last id
     * already seen.
     */
    private void validatePushNewEvents(final Conversation.PushNewEvent event, final ArrayList<Conversation.PushNewEvent> validEvents) {
        if (event != null) {
            final long eventId = event.eventId();

            // mLastSentMessageId is shared with the reply broadcast receiver. Whichever of the
            // push or the reply result sees a new id first records it, so the other skips it and
            // the message is inserted only once. Only the single latest id is remembered.
            if (eventId != -1 && eventId != mLastSentMessageId) {
                final long conversationId = event.conversationId();
                if (conversationId == mConversationId) {
                    // Only this conversation's events are remembered, so one pushed for
                    // another conversation can't let a repeat of the last one through.
                    mLastSentMessageId = eventId;
                    validEvents.add(event);
                }
                else {
                    // Events for other conversations are handed to the listener with their byline
                    // image and excerpt, and are never inserted here.
                    mFragmentListener.handleExternalMessage(conversationId, event.byline().getImageUrl(), event.excerpt());
                }
            }
        }
    }

    private void validatePushTypingEvents(final PushEventTyping typing, final ArrayList<Long> activeTyperIds) {
        if (typing != null) {
            final int size = typing.size();

            for (int i = 0; i < size; i++) {
                final long userId = typing.get(i);
                // Non-positive ids are dropped, and ids repeated across typing events in one batch
                // are kept only once.
                if (userId > 0 && activeTyperIds.contains(userId) == false) {
                    activeTyperIds.add(userId);
                }
            }
        }
    }

    /**
     * Returns true when offline, after clearing the list and showing the no-network label.
     */
    private boolean visualizeNetworkState() {
        boolean noNetwork;

        // If we're not connected to the Internet, make the user aware of
        // this fact as fast as possible and return.

        if (isNetworkAvailable() == false) {
            noNetwork = true;

            // Clearing the adapter hides stale messages behind the no-network label. Paging is
            // turned off by passing false.
            mMessageAdapter.setMessages(null, (Conversation.Event[]) null, false);
            mGlobalProgress.setVisibility(View.GONE);
            updateMessageView(R.string.no_network);
        }
        else {
            noNetwork = false;
        }

        return noNetwork;
    }
}
