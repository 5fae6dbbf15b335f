/*
 * Shows a searchable, paged list of user contacts so the person can pick some and add them to an
 * existing conversation. Loading runs as a chain. The user's own status is fetched first, then the
 * conversation, whose other participants become fixed rows in the adapter, then the first page of
 * contacts. Later pages load when the list is scrolled to its end. Selections are mirrored both
 * ways between the adapter and the contact search field, and the Done action sends the selected
 * ids to the conversation provider; the current query, the user's profile and the paging flag are
 * fields shared by these callbacks.
 */
package com.jalsalio.chat.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.ContactSearchEditText;
import com.jalsalio.chat.widget.HotFixRecyclerView;
import com.jalsalio.chat.widget.SearchEditText;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.Profile;
import com.jalsalio.sdk.domain.UserStatus;
import com.jalsalio.sdk.provider.ContactProvider;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

import java.util.ArrayList;
import java.util.Arrays;

public class ParticipantsFragment extends Fragment {

	/**
	 * Keys for the fragment arguments and saved state: the conversation id travels in the
	 * arguments set by newInstance, and the query travels in the saved instance state.
	 */
	private static final String KEY_CONVERSATION_ID = "com.jalsalio.chat.participant.conversation_id";
	private static final String KEY_SEARCH_TEXT = "com.jalsalio.chat.participant.search_text";

	/**
	 * Page size for contact requests; a reply holding exactly this many profiles is taken to mean
	 * another page may exist.
	 */
	private static final int BATCH_SIZE = 20;

	private TextView emptyView;

	/**
	 * Read from the arguments with -1 as the default when absent; updateConversation sends nothing
	 * unless this is positive.
	 */
	private long conversationId;

	/**
	 * Null until the user status request succeeds, and set back to null when it fails;
	 * fetchContacts treats null here as the sign that the load chain must restart from
	 * fetchUserStatus.
	 */
	private Profile myProfile;

	private ContactsAdapter contactAdapter;
	private ContactSearchEditText searchEditText;
	/**
	 * Query most recently reported by the search field; it is reused for every page request, saved
	 * across recreation and used to choose between the two empty-list messages.
	 */
	private String lastSearchQuery;

	private View globalProgressIndicator;
	private Listener fragmentListener;

	/**
	 * Guards scroll-triggered paging so only one later page is in flight and none is asked for
	 * after a short page.
	 */
	private boolean safeToFetchMore;

	private View clearQueryButton;
	private Toolbar toolbar;

	/**
	 * Services supplied by the host activity; onAttach obtains this through
	 * FragmentCallbackProvider.
	 */
	public interface Listener {

		ImageLoader getImageLoader();

		ConversationProvider getConversationProvider();

		UserProvider getUserProvider();

		ContactProvider getContactProvider();

		void contactsAdded();

		void navigateUp();

	}

	/**
	 * Stores the id in the arguments bundle rather than a field so the framework can restore it
	 * when it recreates the fragment.
	 */
	public static ParticipantsFragment newInstance(long conversationId) {
		Bundle args = new Bundle();
		args.putLong(KEY_CONVERSATION_ID, conversationId);

		ParticipantsFragment fragment = new ParticipantsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not a FragmentCallbackProvider fails here with IllegalArgumentException,
		// and one that returns null fails with NullPointerException, so the rest of the fragment
		// uses fragmentListener without null checks.
		try {
			fragmentListener = ((FragmentCallbackProvider) activity)
					.getParticipantsFragmentListener();
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(activity.getClass().getName() + " must implement: "
					+ FragmentCallbackProvider.class.getName());
		}

		if (fragmentListener == null) {
			throw new NullPointerException("Fragment listener mustn't be null");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on each view creation so a recreated view can page again.
		safeToFetchMore = true;

		Bundle args = getArguments();
		if (args != null) {
			conversationId = args.getLong(KEY_CONVERSATION_ID, -1);
		}
		// Only the query is restored; the contact list itself is fetched anew by the chain started
		// below.
		if (savedInstanceState != null) {
			lastSearchQuery = savedInstanceState.getString(KEY_SEARCH_TEXT, null);
		}

		View fragmentView = inflater.inflate(R.layout.fragment_participants,
				container, false);

		emptyView = (TextView) fragmentView.findViewById(R.id.empty);
		SearchEditText searchTextBox = (SearchEditText) fragmentView.findViewById(R.id.search);
		searchTextBox.setOnSearchQueryChangedListener(new SearchEditText.OnSearchQueryChangeListener() {
			@Override
			public void onSearchQueryChanged(String query) {
				lastSearchQuery = query;
				fetchContacts(lastSearchQuery, BATCH_SIZE, 0);
			}
		});

		// Order matters: setupToolbar assigns the toolbar and searchEditText used by the adapter's
		// selection listener, and setupContactListView assigns globalProgressIndicator, which
		// fetchUserStatus and visualizeNetworkState need, so the fetch must come last.
		setupToolbar(fragmentView);
		setupContactAdapter();
		setupContactListView(fragmentView, contactAdapter);

		fetchUserStatus();

		return fragmentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_SEARCH_TEXT, lastSearchQuery);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Requests one page of user contacts, excluding the user and ordered by message, with an
	 * optional name filter. Offset 0 replaces the adapter's contacts and any other offset appends
	 * to them.
	 */
	private void fetchContacts(String query, final int limit, final int offset) {
		final int dataItemsCount = contactAdapter.getItemCount();
		// The profile and network checks run only while the list is empty, so a first load waits
		// for myProfile, while paging an existing list skips them.
		if (dataItemsCount == 0) {
			// Without the profile the whole chain restarts, and fetchUserStatus leads back here
			// with the stored query.
			if (myProfile == null) {
				fetchUserStatus();
				return;
			}

			if (visualizeNetworkState()) {
				return;
			}

			globalProgressIndicator.setVisibility(View.VISIBLE);
		}

		ContactProvider.ContactFilterProvider filter = fragmentListener.getContactProvider().filter();
		filter.withContactType(ContactProvider.ContactType.user)
				.withMyselfExcluded(true)
				.withOrder(ContactProvider.Order.message)
				.withResultType(ContactProvider.ResultType.mini)
				.withSpan(limit, offset);

		if (Utils.notEmpty(query)) {
			filter.withField("name", query);
		}
		// One page at a time: the answer decides whether another may follow.
		if (offset > 0) {
			safeToFetchMore = false;
		}

		filter.get().withResultListener(new Request.ResultListener<Profile[]>() {
			@Override
			public boolean onRequestPerformed(Profile[] profiles) {
				final int fetchedItemsCount = profiles.length;
				// With limit 20, a reply of 20 profiles leaves paging open and a reply of 13 marks
				// the list complete.
				safeToFetchMore = fetchedItemsCount == limit;

				if (offset == 0) {
					contactAdapter.setContacts(profiles, safeToFetchMore);
				} else {
					contactAdapter.appendContacts(profiles, safeToFetchMore);
				}

				// A count of 0 shows no_contacts when there is no query and no_matching_contacts
				// when one is set; any rows pass 0, which hides the message.
				final int count = contactAdapter.getItemCount();
				updateMessageView(count > 0
						? 0
						: (Utils.isEmpty(lastSearchQuery)
						? R.string.no_contacts
						: R.string.no_matching_contacts));

				globalProgressIndicator.setVisibility(View.GONE);

				return false;
			}
		}).withErrorListener(new Request.ErrorListener() {
			@Override
			public boolean onErrorOccured(Throwable cause) {
				// A page that failed may be asked for again.
				if (offset > 0) {
					safeToFetchMore = true;
				}
				// On failure the list and message are left as they were.
				globalProgressIndicator.setVisibility(View.GONE);
				return false;
			}
		});
	}

	/**
	 * Loads the conversation to set the toolbar subtitle and the fixed participant rows, then
	 * starts the first contact page.
	 */
	private void fetchConversation(long conversationId) {
		ConversationProvider provider = fragmentListener.getConversationProvider();
		provider.getConversation(conversationId)
				.withResultListener(new Request.ResultListener<Conversation>() {

					@Override
					public boolean onRequestPerformed(Conversation conversation) {
						// When the subject is empty, falls back to a label built from the
						// participant names.
						String subTitle = conversation.getSubject();
						if (Utils.isEmpty(subTitle)) {
							subTitle = Utils.getProfilesNames(conversation.getParticipants(),
									myProfile, -1);
						}

						toolbar.setSubtitle(subTitle);
						// set static data

						// We'll create a list of all profiles and remove user's profile.
						ArrayList<Profile> contacts = new ArrayList<>();
						contacts.addAll(Arrays.asList(conversation.getParticipants()));
						// ArrayList.remove drops only the first element equal to myProfile by
						// equals; if none matches, every participant stays in the list.
						contacts.remove(myProfile);

						// convert array list back to Array
						Profile[] arr = new Profile[contacts.size()];
						contacts.toArray(arr);
						contactAdapter.setStaticContacts(arr);

						// The first page is requested only after the static rows are set, so a
						// failed conversation request stops the chain here.
						fetchContacts(lastSearchQuery, BATCH_SIZE, 0);
						return false;
					}
				}).withErrorListener(new Request.ErrorListener() {
					@Override
					public boolean onErrorOccured(Throwable cause) {
						globalProgressIndicator.setVisibility(View.GONE);
						return false;
					}
		});
	}

	/**
	 * First step of the load chain; when offline it only shows the no-network state.
	 */
	private void fetchUserStatus() {

		if (visualizeNetworkState()) {
			return;
		}

		globalProgressIndicator.setVisibility(View.VISIBLE);

		UserProvider provider = fragmentListener.getUserProvider();
		provider.getUserStatus().withResultListener(new Request.ResultListener<UserStatus>() {
			@Override
			public boolean onRequestPerformed(UserStatus userStatus) {
				// On success the chain moves on to fetchConversation, and the spinner stays
				// visible until the contact page or an error hides it.
				myProfile = userStatus.getProfile();
				fetchConversation(conversationId);
				return false;
			}
		}).withErrorListener(new Request.ErrorListener() {
			@Override
			public boolean onErrorOccured(Throwable cause) {
				myProfile = null;
				globalProgressIndicator.setVisibility(View.GONE);

				return false;
			}
		});
	}

	/**
	 * Returns false both when the fragment has no activity and when there is no connected active
	 * network.
	 */
	private boolean isNetworkAvailable() {

		boolean isConnected = false;
		Context context = getActivity();
		if (context != null) {
			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			isConnected = activeNetwork != null
					&& activeNetwork.isConnected();
		}


		return isConnected;
	}

	/**
	 * The selection listener mirrors each selection change into the search field. It puts the
	 * selection count in the toolbar title, for example three picks give the add_people_n title
	 * with 3, and at zero it restores the plain title.
	 */
	private void setupContactAdapter() {
		ImageLoader imageLoader = fragmentListener.getImageLoader();
		contactAdapter = new ContactsAdapter(getActivity(), imageLoader,
				new ContactsAdapter.SelectedContactsChangeListener() {
					@Override
					public void onContactSelectedStateChanged(Profile profile, boolean selected, int selectionCount) {
						if (selected) {
							searchEditText.addSelectedContact(profile);
						} else {
							searchEditText.removeSelectedContact(profile);
						}

						if (selectionCount > 0) {
							toolbar.setTitle(getString(R.string.add_people_n, selectionCount));
						} else {
							toolbar.setTitle(R.string.add_people);
						}
					}
				});
	}

	private void setupContactListView(View fragmentView, final ContactsAdapter contactAdapter) {
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		globalProgressIndicator = fragmentView.findViewById(R.id.progress_spinner);
		HotFixRecyclerView contactListView = (HotFixRecyclerView) fragmentView.findViewById(R.id.contacts);
		contactListView.setLayoutManager(layoutManager);
		contactListView.setAdapter(contactAdapter);
		// More rows are requested only when scrolling stops with the final row visible and no page
		// is pending.
		contactListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int count = layoutManager.getItemCount();
					int itemPosition = count - 1;
					int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
					// With 21 rows, 20 contacts plus the progress row, the next request starts at
					// offset 20.
					if ((lastVisibleItemPosition == itemPosition) && safeToFetchMore) {
						// The contacts shown (the rows less the progress row) are the next
						// offset, so rows already shown are not requested again.
						fetchContacts(lastSearchQuery, BATCH_SIZE, contactAdapter.getItemCount() - 1);
					}
				}
			}
		});
	}

	/**
	 * Wires the toolbar navigation, the Done action, the clear button and the search field, and
	 * assigns toolbar and searchEditText, which later callbacks rely on.
	 */
	private void setupToolbar(View fragmentView) {
		toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.participants);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragmentListener.navigateUp();
			}
		});

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the Done item is handled; any other item returns false.
				boolean handled = false;
				if (item.getItemId() == R.id.action_done) {
					updateConversation();

					handled = true;
				}
				return handled;
			}
		});

		clearQueryButton = fragmentView.findViewById(R.id.clear);
		clearQueryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchEditText.clearUnspannedContent();
			}
		});

		searchEditText = (ContactSearchEditText) fragmentView.findViewById(R.id.search);
		searchEditText.setOnTextChangedListener(new SearchEditText.OnTextChangeListener() {
			@Override
			public void onTextChanged(String text) {
				// The clear button is shown only while the field holds text.
				clearQueryButton.setVisibility(Utils.isEmpty(text) ? View.GONE : View.VISIBLE);
			}
		});
		// A new query restarts paging from offset 0, replacing the list.
		searchEditText.setOnSearchQueryChangedListener(new SearchEditText.OnSearchQueryChangeListener() {
			@Override
			public void onSearchQueryChanged(String query) {
				lastSearchQuery = query;
				fetchContacts(lastSearchQuery, BATCH_SIZE, 0);
			}
		});
		searchEditText.setOnSelectedContactListener(new ContactSearchEditText.OnSelectedContactListener() {
			@Override
			public void onContactDeleted(Profile profile) {
				// Removing a contact from the field unselects it in the adapter, the reverse of
				// the adapter's selection listener.
				contactAdapter.unselectContact(profile);
			}

		});
	}

	/**
	 * Adds the selected contacts to the conversation, and does nothing when the id is not positive
	 * or nothing is selected. The host is told through contactsAdded only on success; an error
	 * just hides the spinner.
	 */
	private void updateConversation() {
		final long[] ids = contactAdapter.getSelectedContactIds();
		if (conversationId > 0 && Utils.notEmpty(ids)) {

			globalProgressIndicator.setVisibility(View.VISIBLE);

			fragmentListener.getConversationProvider()
					.addParticipants(conversationId, ids)
					.withResultListener(new Request.ResultListener<Void>() {
						@Override
						public boolean onRequestPerformed(Void aVoid) {
							globalProgressIndicator.setVisibility(View.GONE);
							fragmentListener.contactsAdded();

							return false;
						}
					})
					.withErrorListener(new Request.ErrorListener() {
						@Override
						public boolean onErrorOccured(Throwable cause) {
							globalProgressIndicator.setVisibility(View.GONE);

							return false;
						}
					});
		}
	}

	/**
	 * A resId of zero or below hides the message view, and a positive one shows that string.
	 */
	private void updateMessageView(int resId) {
		if (resId <= 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setText(resId);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when offline, after emptying the list, hiding the spinner and showing
	 * no_network, so callers stop before sending a request.
	 */
	private boolean visualizeNetworkState() {
		boolean isNetworkError = false;
		if (!isNetworkAvailable()) {
			contactAdapter.setContacts(null, false);
			globalProgressIndicator.setVisibility(View.GONE);
			updateMessageView(R.string.no_network);

			isNetworkError = true;
		}
		return isNetworkError;
	}
}
