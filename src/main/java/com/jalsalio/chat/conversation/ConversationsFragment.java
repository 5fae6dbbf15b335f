package com.jalsalio.chat.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.jalsalio.chat.faye.ChannelAuthentication;
import com.jalsalio.chat.faye.FayePushObject;
import com.jalsalio.chat.faye.FayeResultReceiver;
import com.jalsalio.chat.faye.FayeService;
import com.jalsalio.chat.widget.HotFixRecyclerView;
import com.jalsalio.chat.widget.SearchEditText;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.Profile;
import com.jalsalio.sdk.domain.Push;
import com.jalsalio.sdk.domain.PushEvent;
import com.jalsalio.sdk.domain.UserStatus;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

public class ConversationsFragment extends Fragment {

	public interface Listener {

		void createNewConversation();

		ConversationProvider getConversationProvider();

		ImageLoader getImageLoader();

		UserProvider getUserProvider();

		void openConversation(long conversationId);

		void toggleDrawer();
	}

	private static final String KEY_SEARCH_TEXT = "com.jalsalio.chat.conversation.search_text";
	private static final String KEY_SEARCH_VISIBLE = "com.jalsalio.chat.conversation.search_state";

	private static final int BATCH_SIZE = 20;

	private ConversationsAdapter adapter;
	private TextView emptyView;
	private Listener fragmentListener;
	private View globalProgressIndicator;

	private boolean isSearchVisible;
	private String lastSearchQuery;
	private Profile me;

	private SwipeRefreshLayout pullToRefreshView;
	private boolean safeToFetchMore;
	private SearchEditText searchEditText;

	private Toolbar toolbar;

	private String userPushChannel;

	public static ConversationsFragment newInstance() {
		return new ConversationsFragment();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must provide the listener. A missing interface or a null listener
		// fails at attach time rather than on first use.
		try {
			this.fragmentListener = ((FragmentCallbackProvider) activity).getConversationsFragmentListener();
		} catch (final ClassCastException e) {
			final String impl = activity.getClass().getName();
			final String iface = FragmentCallbackProvider.class.getName();
			throw new IllegalArgumentException(impl + " must implement: " + iface);
		}

		if (this.fragmentListener == null) {
			throw new NullPointerException("Fragment listener mustn't be null");
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Reset on every new view so paging is allowed until the first response says otherwise.
		this.safeToFetchMore = true;

		if (savedInstanceState != null) {
			this.lastSearchQuery = savedInstanceState.getString(KEY_SEARCH_TEXT, null);
			this.isSearchVisible = savedInstanceState.getBoolean(KEY_SEARCH_VISIBLE, false);
		}

		final View contentView = inflater.inflate(R.layout.fragment_conversations, container, false);

		this.emptyView = (TextView) contentView.findViewById(R.id.empty);

		setupToolbar(contentView);
		setupCreateButton(contentView);

		setupAdapter();
		setupListView(contentView, this.adapter);

		return contentView;
	}

	@Override
	public void onPause() {
		// The push channel is dropped on every pause. onResume re-fetches the user status, which
		// subscribes again with fresh push credentials.
		unsubscribeFromPushNotifications();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchUserStatus();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString(KEY_SEARCH_TEXT, this.lastSearchQuery);
		outState.putBoolean(KEY_SEARCH_VISIBLE, this.isSearchVisible);
		super.onSaveInstanceState(outState);
	}

	private void fetchConversations(final String query, final int limit, final int offset) {
		// The network check only runs while the list is empty. With rows on screen, an offline
		// fetch just fails in the error listener and the existing rows stay visible.
		if (this.adapter.getItemCount() == 0) {
			// If there's no data to visualize, let's check if we have network
			if (visualizeNetworkState()) {
				// We don't have any items to visualize the state on and we have no
				// network connection, so we stop fetching now and return.
				return;
			} else {
				// We have network, let's visualize that we're working on it
				this.globalProgressIndicator.setVisibility(View.VISIBLE);
			}
		}

		// One page at a time: the answer decides whether another may follow.
		if (offset > 0) {
			this.safeToFetchMore = false;
		}

		// Fetch conversations (with search filter if one is defined)
		final ConversationProvider conversationProvider = this.fragmentListener.getConversationProvider();
		(Utils.isEmpty(query) ? conversationProvider.getConversations(limit, offset) : conversationProvider.searchConversations(query, limit, offset, true))
				.withResultListener(new Request.ResultListener<Conversation[]>() {
					@Override
					public boolean onRequestPerformed(Conversation[] conversations) {
						// Check if we potentially have more items to fetch (based on batch size)
						safeToFetchMore = conversations.length == limit;
						// Visualize what we got from the server
						if (offset == 0) {
							// First page is set (overwriting what's already there)
							adapter.setConversations(conversations, safeToFetchMore);
						} else if (offset > 0) {
							// Subsequent pages are appended
							adapter.appendConversations(conversations, safeToFetchMore);
						}
						// Update the message view if needed
						updateMessageView(adapter.getItemCount() > 0 ? 0 : Utils.isEmpty(lastSearchQuery) ? R.string.no_conversations : R.string.no_matching_conversations);
						// Hide any "loading" indicators
						pullToRefreshView.setRefreshing(false);
						globalProgressIndicator.setVisibility(View.GONE);
						return false;
					}
				})
				.withErrorListener(new Request.ErrorListener() {
					@Override
					public boolean onErrorOccured(final Throwable throwable) {
						// A page that failed may be asked for again.
						if (offset > 0) {
							safeToFetchMore = true;
						}
						// Hide any "loading" indicators
						pullToRefreshView.setRefreshing(false);
						globalProgressIndicator.setVisibility(View.GONE);
						return false;
					}
				});
	}

	private void fetchUserStatus() {
		// visualizeNetworkState returns true when there is no network. Status is only requested
		// when online, so offline shows the message instead of a spinner.
		if (!visualizeNetworkState()) {
			this.globalProgressIndicator.setVisibility(View.VISIBLE);

			final UserProvider userProvider = this.fragmentListener.getUserProvider();
			userProvider.getUserStatus()
					.withResultListener(new Request.ResultListener<UserStatus>() {
						@Override
						public boolean onRequestPerformed(UserStatus userStatus) {
							// The response can arrive after the fragment has been detached.
							// getString and the views are only touched while it is still added.
							if (isAdded()) {
								// Fetch information about the logged in user and show conversations
								subscribeToPushNotifications(userStatus.getPush());

								final int unreadCount = userStatus.getUnreadMessagesCount();
								final String title = unreadCount > 0 ? getString(R.string.chats_n, unreadCount) : getString(R.string.chats);
								toolbar.setTitle(title);

								me = userStatus.getProfile();
								adapter.setUserProfile(me);

								// Always starts from the first page with the remembered search
								// query, which may be null for the unfiltered list.
								fetchConversations(lastSearchQuery, BATCH_SIZE, 0);
							}
							return false;
						}
					})
					.withErrorListener(new Request.ErrorListener() {
						@Override
						public boolean onErrorOccured(Throwable throwable) {
							// Forget the current user and hide any "loading" indicators
							me = null;
							pullToRefreshView.setRefreshing(false);
							globalProgressIndicator.setVisibility(View.GONE);
							return false;
						}
					});
		}
	}

	private void hideSearch() {
		this.isSearchVisible = false;
		this.searchEditText.setVisibility(View.GONE);
		Utils.hideSoftKeyboard(getActivity(), this.searchEditText);
	}

	private boolean isNetworkAvailable() {
		// A detached fragment has no context and is treated as offline.
		final Context context = getActivity();
		if (context != null) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}

		return false;
	}

	private void parsePushEvents(final PushEvent[] events) {
		if (Utils.notEmpty(events)) {
			for (final PushEvent event : events) {
				final PushEvent.Type eventType = event.event();
				if (eventType == PushEvent.Type.conversation_event) {
					// Reload from offset 0 with the current item count (at least one batch) as the
					// limit, so every row already paged in is replaced by one request instead of
					// dropping back to the first page. The loop breaks because that single reload
					// covers any remaining events in the batch.
					fetchConversations(this.lastSearchQuery, Math.max(BATCH_SIZE, this.adapter.getItemCount()), 0);
					break;
				}

				if (eventType == PushEvent.Type.conversation_unread_count) {
					// This cast relies on unread-count events being delivered as
					// Conversation.PushUnreadCount.
					final Conversation.PushUnreadCount unreadMessagesEvent = (Conversation.PushUnreadCount) event;
					final int unreadCount = unreadMessagesEvent.count();
					final String title = unreadCount > 0 ? getString(R.string.chats_n, unreadCount) : getString(R.string.chats);
					this.toolbar.setTitle(title);
				}
			}
		}
	}

	private void setupAdapter() {
		final ImageLoader imageLoader = this.fragmentListener.getImageLoader();
		final Activity activity = getActivity();
		final Listener listener = this.fragmentListener;
		final ConversationsAdapter.ConversationClickListener clickListener = new ConversationsAdapter.ConversationClickListener() {
			@Override
			public void onConversationClicked(long conversationId) {
				listener.openConversation(conversationId);
			}
		};
		this.adapter = new ConversationsAdapter(activity, imageLoader, clickListener);
	}

	private void setupCreateButton(final View contentView) {
		final View button = contentView.findViewById(R.id.add);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ConversationsFragment.this.fragmentListener != null) {
					ConversationsFragment.this.fragmentListener.createNewConversation();
				}
			}
		});
	}

	private void setupListView(final View contentView, final ConversationsAdapter adapter) {
		this.globalProgressIndicator = contentView.findViewById(R.id.progress_spinner);
		this.pullToRefreshView = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh);
		this.pullToRefreshView.setColorSchemeResources(R.color.widget_green_01b17b);
		this.pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A null profile means the user status never loaded. That path fetches it first,
				// and its success handler loads the first page of conversations.
				if (ConversationsFragment.this.me == null) {
					fetchUserStatus();
				} else {
					final int itemCount = adapter.getItemCount();
					// Keep the loaded depth on refresh. With 45 rows loaded this asks for 45 from
					// offset 0; with 5 it still asks for a full batch of 20.
					final int limit = Math.max(BATCH_SIZE, itemCount);
					fetchConversations(ConversationsFragment.this.lastSearchQuery, limit, 0);
				}
			}
		});

		final Context context = getActivity();
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context);

		final HotFixRecyclerView recyclerView = (HotFixRecyclerView) contentView.findViewById(R.id.conversations);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					final int itemCount = layoutManager.getItemCount();
					final int position = itemCount - 1;
					final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
					// Page only when scrolling has settled with the last row visible, and the
					// previous page came back full.
					if (lastVisibleItem == position && safeToFetchMore) {
						// Same rule as pull-to-refresh: without a profile, load the status (which
						// loads page one) rather than paging.
						if (ConversationsFragment.this.me == null) {
							fetchUserStatus();
						} else {
							// The offset is the number of conversations already shown (the rows
							// less the loading row), so the next batch appends right after them.
							fetchConversations(ConversationsFragment.this.lastSearchQuery, BATCH_SIZE, adapter.getItemCount() - 1);
						}
					}
				}
			}
		});
	}

	private void setupToolbar(final View contentView) {
		this.toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
		this.toolbar.inflateMenu(R.menu.conversations);
		this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Utils.hideSoftKeyboard(getActivity(), searchEditText);
				ConversationsFragment.this.fragmentListener.toggleDrawer();
			}
		});
		this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				boolean consume = false;
				switch (item.getItemId()) {
					case R.id.action_search:
						if (searchEditText.getVisibility() == View.GONE) {
							showSearch();
						} else {
							// Get the current text from the component
							final int numberOfCharacters = searchEditText.length();
							// The search action works as a two-step toggle: the first tap clears
							// the text, and a tap on an empty field hides it.
							if (numberOfCharacters > 0) {
								// There are characters in the search text - clear it out
								searchEditText.setText(null);
							} else {
								// The search text is empty - hide the search field
								hideSearch();
							}
						}
						consume = true;
						break;
				}
				return consume;
			}
		});

		this.searchEditText = (SearchEditText) contentView.findViewById(R.id.search);
		this.searchEditText.setOnTextChangedListener(new SearchEditText.OnTextChangeListener() {
			@Override
			public void onTextChanged(final String text) {
				final MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_search);
				if (Utils.isEmpty(text)) {
					// There are no characters in the search text - use the search icon
					menuItem.setIcon(R.drawable.ic_search_white_24dp);
					menuItem.setTitle(R.string.search_conversations);
				} else {
					// We have characters in the search text - use the clear icon
					menuItem.setIcon(R.drawable.ic_clear_white_24dp);
					menuItem.setTitle(R.string.clear_search_query);
				}
			}
		});
		this.searchEditText.setOnSearchQueryChangedListener(new SearchEditText.OnSearchQueryChangeListener() {
			@Override
			public void onSearchQueryChanged(final String searchText) {
				// Keep the search text around so it can be used during pagination
				ConversationsFragment.this.lastSearchQuery = searchText;

				if (me == null) {
					fetchUserStatus();
				} else {
					fetchConversations(ConversationsFragment.this.lastSearchQuery, BATCH_SIZE, 0);
				}
			}
		});
		this.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					Utils.hideSoftKeyboard(getActivity(), searchEditText);
				}
			}
		});

		// Check if we should reveal the search field
		if (this.isSearchVisible) {
			showSearch();
		}
	}

	private void showSearch() {
		this.isSearchVisible = true;
		this.searchEditText.setVisibility(View.VISIBLE);
		Utils.showSoftKeyboard(getActivity(), this.searchEditText);
	}

	private void subscribeToPushNotifications(final Push push) {
		final Context context = getActivity();
		// Let's subscribe to our channel on the Faye service
		if (push != null && context != null) {
			// Store the channel so we can unsubscribe later
			this.userPushChannel = push.getChannel();

			// Construct an "object" that includes everything needed to
			// subscribe to and listen for faye push notifications.
			final FayePushObject pushObject = new FayePushObject(push.getChannel(), new ChannelAuthentication(push.getTimestamp(), push.getSignature()), new FayeResultReceiver() {
				@Override
				public void onNewEvents(PushEvent[] events) {
					parsePushEvents(events);
				}
			});

			// Send the subscribe event to the faye service
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					FayeService.createSubscribeIntent(pushObject.mChannel,
							pushObject.mAuth.getTimestamp(), pushObject.mAuth.getSignature(),
							pushObject.mFayeResultReceiver));
		}
	}

	private void unsubscribeFromPushNotifications() {
		final Context context = getActivity();
		// Check if we have a subscribed channel and a context
		// we can use in the unsubscribe process.
		if (Utils.notEmpty(this.userPushChannel) && context != null) {
			final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			// Ask the faye service to unsubscribe from the channel
			final Intent intent = new Intent(FayeService.ACTION_UNSUBSCRIBE_BROADCAST);
			intent.putExtra(FayeService.CHANNEL, this.userPushChannel);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Any id of zero or below hides the message view; positive ids are shown as text.
	 */
	private void updateMessageView(final int resId) {
		if (resId <= 0) {
			// There's no message or message id to show
			this.emptyView.setVisibility(View.GONE);
		} else {
			// Set the current message to show
			this.emptyView.setText(resId);
			// Make sure the view containing the message is shown
			this.emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when offline. In that case it also empties the list, stops both loading
	 * indicators and shows the no-network message.
	 */
	private boolean visualizeNetworkState() {
		final boolean noNetwork = !isNetworkAvailable();
		if (noNetwork) {
			// Clear the list and stop showing any "loading" indicators.
			this.adapter.setConversations(null, false);
			this.pullToRefreshView.setRefreshing(false);
			this.globalProgressIndicator.setVisibility(View.GONE);
			// Update the message view to show a "no network" error.
			updateMessageView(R.string.no_network);
		}
		return noNetwork;
	}
}
