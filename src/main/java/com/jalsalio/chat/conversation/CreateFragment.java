/*
 * Lets the user pick contacts, write a message and attach files, then hands them to a background
 * service to create a conversation and reports the outcome to the host activity. onAttach gets a
 * Listener from the host through FragmentCallbackProvider. onCreateView builds the toolbar search,
 * contact list, message bar and file strip, restores saved text and files, registers a local
 * broadcast receiver and loads the first contact page. Contacts arrive in pages of BATCH_SIZE: a
 * new search query replaces the list from offset 0, and stopping a scroll on the last row appends
 * the next page. The create button blocks the controls until a CREATE_DONE broadcast releases
 * them.
 */
package com.jalsalio.chat.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.file.PickedFileAdapter;
import com.jalsalio.chat.widget.ContactSearchEditText;
import com.jalsalio.chat.widget.DecoratedEditText;
import com.jalsalio.chat.widget.HotFixRecyclerView;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.provider.ContactProvider;
import com.jalsalio.sdk.provider.ConversationProvider;

import java.util.ArrayList;

public class CreateFragment extends Fragment {

    private static final String ACTION_UPLOADED
            = "com.jalsalio.chat.intent.action.FILE_UPLOADED";

    /**
     * Action of the local broadcast the receiver listens for; onReceive reads EXTRA_STATUS and
     * EXTRA_CONVERSATION_ID from it.
     */
    private static final String ACTION_DONE
            = "com.jalsalio.chat.intent.action.CREATE_DONE";

    private static final String EXTRA_STATUS
            = "com.jalsalio.chat.upload.status";

    private static final String EXTRA_FILE
            = "com.jalsalio.chat.upload.file";

    private static final String EXTRA_CONVERSATION_ID
            = "com.jalsalio.chat.create.conversation";

    /**
     * Bundle keys used by onSaveInstanceState; each is written only when its value is non-empty,
     * so the restore in onCreateView must cope with either key being absent.
     */
    private static final String KEY_TEXT = "com.jalsalio.chat.create.text";
    private static final String KEY_FILES = "com.jalsalio.chat.create.files";

    /**
     * A missing status extra is read as STATUS_FAILURE, so only an explicit 0 counts as success.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAILURE = 1;

    /**
     * Page size for contact fetches; a reply with exactly this many contacts is taken to mean
     * another page may exist.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Request code that onActivityResult matches to recognise the attach button's picker result.
     */
    private static final int ACTIVITY_FILE_PICKER = 1000;

    private ContactsAdapter contactAdapter;
    private PickedFileAdapter fileAdapter;

    private Listener fragmentListener;

    private ImageButton attachButton;
    private ImageButton createButton;
    private HotFixRecyclerView fileListView;
    private ContactSearchEditText searchEditText;
    private DecoratedEditText messageTextBox;
    private View globalProgressIndicator;
    private View clearQueryButton;
    private TextView emptyView;

    private String lastSearchQuery;
    private Toolbar toolbar;
    /**
     * True when scrolling may request another contact page; fetchContacts sets it from whether the
     * last reply filled its page.
     */
    private boolean safeToFetchMore;
    private BroadcastReceiver createCompletedListener;

    /**
     * Callbacks the host must supply; the providers and image loader are asked for on each use
     * rather than stored by this fragment.
     */
    public interface Listener {
        void conversationCreated(long conversationId);

        void conversationCancelled();

        ImageLoader getImageLoader();

        ContactProvider getContactProvider();

        ConversationProvider getConversationProvider();
    }

    public static CreateFragment newInstance() {
        return new CreateFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick started by the attach button is handled; other request codes and
        // cancelled picks are ignored.
        if (requestCode == ACTIVITY_FILE_PICKER && resultCode == Activity.RESULT_OK) {
            try {
                Uri added = data.getData();
                // When addFile returns false, the file's position is looked up and the strip
                // scrolls to it if found (position >= 0); an IllegalArgumentException from either
                // call shows the invalid-file dialog instead.
                boolean fileWasAdded = fileAdapter.addFile(added);

                if (!fileWasAdded) {
                    int filePosition = fileAdapter.getFilePosition(added);
                    if (filePosition >= 0) {
                        fileListView.smoothScrollToPosition(filePosition);
                    }
                }
            } catch (IllegalArgumentException e) {
                InvalidFileDialogFragment.newInstance().show(getActivity().getFragmentManager(), null);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement FragmentCallbackProvider fails the cast, which is
        // rethrown as IllegalArgumentException naming the host class; a host that returns a null
        // listener fails with NullPointerException, so later code can use fragmentListener without
        // checks.
        try {
            fragmentListener = ((FragmentCallbackProvider) activity)
                    .getCreateFragmentListener();
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException(activity.getClass().getName()
                    + " must implement: " + FragmentCallbackProvider.class.getName());
        }

        if (fragmentListener == null) {
            throw new NullPointerException("Fragment listener mustn't be null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Reset on every view creation so a rebuilt view can page again whatever state a previous
        // view left behind.
        safeToFetchMore = true;
        View root = inflater.inflate(R.layout.fragment_create, container, false);

        emptyView = (TextView) root.findViewById(R.id.empty);

        // Order matters: setupToolbar assigns toolbar and searchEditText used by the contact
        // adapter's callback, setupContactListView assigns globalProgressIndicator before
        // fetchContacts uses it, and setupMessageBar assigns attachButton before the file observer
        // tints it.
        setupToolbar(root);
        setupContactAdapter();
        setupContactListView(root, contactAdapter);
        setupMessageBar(root);
        setupFileAdapter();
        setupFileListView(root, fileAdapter);

        // Restored files go through addFile, so the file adapter's observer shows the strip and
        // tints the attach button just as a fresh pick would.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            CharSequence text = savedInstanceState.getCharSequence(KEY_TEXT);
            messageTextBox.setText(text);

            ArrayList<Uri> files = savedInstanceState.getParcelableArrayList(KEY_FILES);
            if (Utils.notEmpty(files)) {
                for (Uri uri : files) {
                    fileAdapter.addFile(uri);
                }
            }
        }

        // Registered here and removed in onDestroyView, so the receiver lives only as long as the
        // view whose widgets it touches.
        registerReplyListener();

        // The first page has no name filter and offset 0, so it replaces whatever the adapter
        // held.
        fetchContacts(null, BATCH_SIZE, 0);

        return root;
    }

    @Override
    public void onDestroyView() {
        unregisterReplyListener();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Empty text and an empty file list are not stored, which is why the restore checks for
        // missing values.
        CharSequence text = messageTextBox.getText();
        if (text != null && text.length() > 0) {
            state.putCharSequence(KEY_TEXT, text);
        }
        ArrayList<Uri> files = fileAdapter.getPickedFileUris();
        if (Utils.notEmpty(files)) {
            state.putParcelableArrayList(KEY_FILES, files);
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Locks input while a create request is in flight; releaseControls reverses it when the done
     * broadcast arrives.
     */
    private void blockControls() {
        globalProgressIndicator.setVisibility(View.VISIBLE);
        messageTextBox.setEnabled(false);
        attachButton.setEnabled(false);
        createButton.setEnabled(false);
    }

    /**
     * Sends the selected contact IDs, the message text and the picked file URIs to CreateService
     * with an intent limited to this app's package; the result comes back later as the ACTION_DONE
     * broadcast handled in registerReplyListener.
     */
    private void createConversation() {
        blockControls();
        Context context = getActivity();
        String message = messageTextBox.getText().toString();
        ArrayList<Uri> files = fileAdapter.getPickedFileUris();
        long[] participants = contactAdapter.getSelectedContactIds();

        Intent createIntent = new Intent(CreateService.ACTION_CREATE)
                .setPackage("com.jalsalio.chat")
                .putExtra(CreateService.EXTRA_PARTICIPANTS, participants)
                .putExtra(CreateService.EXTRA_MESSAGE, message)
                .putExtra(CreateService.EXTRA_FILES, files);

        context.startService(createIntent);
    }

    /**
     * Clears the tint as well as disabling, so the button looks inactive; enableCreate applies the
     * green tint again.
     */
    private void disableCreate() {
        createButton.setEnabled(false);
        createButton.setColorFilter(0);
    }

    private void enableCreate() {
        int green = getResources().getColor(R.color.widget_green_01b17b);
        createButton.setEnabled(true);
        createButton.setColorFilter(green);
    }

    /**
     * Queries one page of user contacts with the current user excluded, using message order and
     * mini results, starting at offset. When offline nothing is queried, because
     * visualizeNetworkState has already cleared the list and shown the no-network message.
     */
    private void fetchContacts(String name, int limit, int offset) {
        boolean active = !visualizeNetworkState();

        if (active) {
            ContactProvider.ContactFilterProvider filter =
                    fragmentListener.getContactProvider().filter();

            filter.withContactType(ContactProvider.ContactType.user)
                    .withMyselfExcluded(true)
                    .withOrder(ContactProvider.Order.message)
                    .withResultType(ContactProvider.ResultType.mini)
                    .withSpan(limit, offset);

            // A null or empty name leaves the query unfiltered, so the initial load and a cleared
            // search both list all contacts.
            if (Utils.notEmpty(name)) {
                filter.withField("name", name);
            }

            // The full-screen spinner appears only over an empty list; paging into a list that has
            // rows leaves it hidden.
            if (contactAdapter.getItemCount() == 0) {
                globalProgressIndicator.setVisibility(View.VISIBLE);
            }
            // One page at a time: the answer decides whether another may follow.
            if (offset > 0) {
                safeToFetchMore = false;
            }

            filter.get()
                    .withResultListener(contacts -> {
                        // A full page allows another fetch: 20 contacts for a limit of 20 sets the
                        // flag, while a short page such as 7 clears it. Offset 0 replaces the list
                        // and any other offset appends, and the flag is passed to the adapter in
                        // both cases.
                        safeToFetchMore = contacts.length == limit;
                        if (offset == 0) {
                            contactAdapter.setContacts(contacts, safeToFetchMore);
                        } else {
                            contactAdapter.appendContacts(contacts, safeToFetchMore);
                        }

                        // With rows present the empty view is hidden by passing 0; otherwise the
                        // text depends on whether a search query is active.
                        updateMessageView(contactAdapter.getItemCount() > 0 ? 0
                                : Utils.isEmpty(lastSearchQuery)
                                ? R.string.no_contacts : R.string.no_matching_contacts
                        );

                        globalProgressIndicator.setVisibility(View.GONE);

                        return false;
                    })
                    .withErrorListener(cause -> {
                        // A page that failed may be asked for again.
                        if (offset > 0) {
                            safeToFetchMore = true;
                        }
                        globalProgressIndicator.setVisibility(View.GONE);
                        return false;
                    });
        }
    }

    /**
     * Returns false when the fragment has no activity, when there is no active network, or when
     * the active network is not connected.
     */
    private boolean isNetworkAvailable() {
        Context context = getActivity();
        boolean networkAvailable = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return networkAvailable;
    }

    /**
     * The receiver handles only ACTION_DONE. On success it clears the message and picked files and
     * reports the conversation ID, or -1 if that extra is missing. On failure it only re-enables
     * the controls, so the draft stays in place.
     */
    private void registerReplyListener() {
        createCompletedListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                long conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);

                if (ACTION_DONE.equals(action)) {
                    releaseControls();
                    globalProgressIndicator.setVisibility(View.GONE);

                    int result = intent.getIntExtra(EXTRA_STATUS, STATUS_FAILURE);
                    if (result == STATUS_SUCCESS) {
                        messageTextBox.setText(null);
                        fileAdapter.removeAllFiles();

                        fragmentListener.conversationCreated(conversationId);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DONE);

        // The same application context is used in unregisterReplyListener, so both calls reach the
        // same LocalBroadcastManager instance.
        Context context = getActivity().getApplicationContext();
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        broadcaster.registerReceiver(createCompletedListener, filter);
    }

    /**
     * Re-enables all three controls without checking the selection or text; the next text or
     * selection change re-evaluates the create button.
     */
    private void releaseControls() {
        messageTextBox.setEnabled(true);
        attachButton.setEnabled(true);
        createButton.setEnabled(true);
        globalProgressIndicator.setVisibility(View.GONE);
    }

    /**
     * The adapter's check callback keeps three things in step: the contact chips in the search
     * field, the toolbar title (3 selected gives the new_conversation_n title with 3), and the
     * create button, which is enabled only with at least one contact and non-empty text.
     */
    private void setupContactAdapter() {
        ImageLoader imageLoader = fragmentListener.getImageLoader();
        contactAdapter = new ContactsAdapter(getActivity(), imageLoader,
                (listItem, checked, totalChecked) -> {

                    if (checked) {
                        searchEditText.addSelectedContact(listItem);
                    } else {
                        searchEditText.removeSelectedContact(listItem);
                    }

                    if (totalChecked > 0) {
                        toolbar.setTitle(getString(R.string.new_conversation_n, totalChecked));
                    } else {
                        toolbar.setTitle(R.string.new_conversation);
                    }

                    if (totalChecked > 0 && messageTextBox.length() > 0) {
                        enableCreate();
                    } else {
                        disableCreate();
                    }
                });
    }

    private void setupContactListView(View root, ContactsAdapter contactAdapter) {
        LinearLayoutManager listManager = new LinearLayoutManager(getActivity());

        // The progress spinner is looked up here, so this method must run before the first
        // fetchContacts.
        globalProgressIndicator = root.findViewById(R.id.progress_spinner);

        HotFixRecyclerView contactListView = (HotFixRecyclerView)
                root.findViewById(R.id.contacts);
        contactListView.setLayoutManager(listManager);
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int itemCount = listManager.getItemCount();
                    int lastVisibleItemPosition = listManager.findLastVisibleItemPosition();
                    // Paging triggers only when scrolling stops on the last row and the previous
                    // batch was full. The next offset is the number of contacts already in the
                    // adapter, less its progress row.
                    if (lastVisibleItemPosition == (itemCount - 1) && safeToFetchMore) {
                        fetchContacts(lastSearchQuery, BATCH_SIZE, contactAdapter.getItemCount() - 1);
                    }
                }
            }
        });
    }

    private void setupFileAdapter() {
        Context context = getActivity();

        fileAdapter = new PickedFileAdapter(context, fragmentListener.getImageLoader());
        // Clicking a picked file removes it from the list.
        fileAdapter.setOnFileClickListener(fileAdapter::removeFile);

        // Shows the file strip and tints the attach button green when files appear, and hides the
        // strip and clears the tint once the last file is removed; the visibility checks stop
        // repeated inserts or removals from redoing that work.
        fileAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                if (fileAdapter.getItemCount() > 0 && fileListView.getVisibility() != View.VISIBLE) {
                    fileListView.setVisibility(View.VISIBLE);
                    int green = getResources().getColor(R.color.widget_green_01b17b);
                    attachButton.setColorFilter(green);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                if (fileAdapter.getItemCount() == 0 && fileListView.getVisibility() != View.GONE) {
                    fileListView.setVisibility(View.GONE);
                    attachButton.setColorFilter(0);
                }
            }
        });
    }

    /**
     * Picked files are laid out as one horizontal strip.
     */
    private void setupFileListView(View root, PickedFileAdapter fileAdapter) {
        Context context = getActivity();
        LinearLayoutManager fileLayoutManager = new LinearLayoutManager(context);
        fileLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        fileListView = (HotFixRecyclerView) root.findViewById(R.id.files);
        fileListView.setLayoutManager(fileLayoutManager);
        fileListView.setAdapter(fileAdapter);
    }

    private void setupMessageBar(View root) {
        messageTextBox = (DecoratedEditText) root.findViewById(R.id.message_text);
        messageTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentional
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Intentional
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same rule as the contact callback, so selecting and typing in either
                // order lead to the same button state.
                if (s.length() > 0 && (contactAdapter.getSelectedCount() > 0)) {
                    enableCreate();
                } else {
                    disableCreate();
                }
            }
        });

        attachButton = (ImageButton) root.findViewById(R.id.attach);
        // The picker's result comes back to onActivityResult under ACTIVITY_FILE_PICKER.
        attachButton.setOnClickListener(v -> {
            Context context = getActivity();
            Intent attachIntent = Utils.getFilePickerIntent(context);
            startActivityForResult(attachIntent, ACTIVITY_FILE_PICKER);
        });

        createButton = (ImageButton) root.findViewById(R.id.send);
        // Starts disabled until both a contact and some text are present.
        createButton.setEnabled(false);
        createButton.setOnClickListener(v -> createConversation());

    }

    private void setupToolbar(View root) {
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // The navigation icon cancels creation through the host listener.
        toolbar.setNavigationOnClickListener(view -> fragmentListener.conversationCancelled());

        clearQueryButton = root.findViewById(R.id.clear);
        clearQueryButton.setOnClickListener(v -> searchEditText.clearUnspannedContent());

        searchEditText = (ContactSearchEditText) root.findViewById(R.id.search);
        // The clear button is shown only while the search field has text.
        searchEditText.setOnTextChangedListener(text ->
                clearQueryButton.setVisibility(Utils.isEmpty(text) ? View.GONE : View.VISIBLE));
        // Each query change reloads from offset 0 and stores the query, which scroll paging and
        // the empty-list message both read.
        searchEditText.setOnSearchQueryChangedListener(query -> {
            lastSearchQuery = query;
            fetchContacts(lastSearchQuery, BATCH_SIZE, 0);
        });
        // Removing a contact chip from the search field unselects that contact in the list.
        searchEditText.setOnSelectedContactListener(contact ->
                contactAdapter.unselectContact(contact));
    }

    private void unregisterReplyListener() {
        // Checked because the receiver is set only once registerReplyListener has run.
        if (createCompletedListener != null) {
            Context context = getActivity().getApplicationContext();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.unregisterReceiver(createCompletedListener);
        }
    }

    /**
     * Any id of 0 or below hides the empty view; callers pass 0 when there is nothing to show.
     */
    private void updateMessageView(int stringId) {
        if (stringId <= 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(stringId);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when offline, after clearing the contact list with its paging flag set to
     * false, hiding the spinner and showing the no-network message; fetchContacts skips its query
     * in that case.
     */
    private boolean visualizeNetworkState() {
        boolean offline = !isNetworkAvailable();
        if (offline) {
            contactAdapter.setContacts(null, false);
            globalProgressIndicator.setVisibility(View.GONE);
            updateMessageView(R.string.no_network);
        }

        return offline;
    }
}
