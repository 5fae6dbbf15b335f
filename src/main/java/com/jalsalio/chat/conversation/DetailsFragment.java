/*
 * Shows the details of one conversation: a toolbar title, the user's own row, the other
 * participants and, for group chats, an add-more-people action. After the view is built, a network
 * check gates two chained requests. The user-status result stores myProfile and then starts the
 * conversation request, whose result fills the adapter and the title. The providers, navigation
 * and adding people all come from a listener that the host activity supplies in onAttach. Tapping
 * one's own row opens a confirm dialog, and accepting it leaves the conversation and navigates up.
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
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.HotFixRecyclerView;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.Profile;
import com.jalsalio.sdk.domain.UserStatus;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

import java.util.ArrayList;
import java.util.Arrays;

public class DetailsFragment extends Fragment {

	/**
	 * Bundle key under which newInstance stores the conversation id and onCreateView reads it
	 * back.
	 */
	private static final String KEY_CONVERSATION_ID = "com.jalsalio.chat.conversation.conversation_id";
	/**
	 * Callbacks supplied by the host; onAttach fails at once if the activity cannot provide a
	 * non-null instance.
	 */
	public interface Listener {
		UserProvider getUserProvider();
		ConversationProvider getConversationProvider();
		ImageLoader getImageLoader();
		void navigateUp();
		void addMorePeople(long conversationId);
	}

	private DetailsAdapter adapter;
	private View globalProgressIndicator;
	private TextView emptyView;
	private Toolbar toolbar;

	Listener fragmentListener;
	long conversationId;
	/**
	 * Set by the user-status result before the conversation is fetched; used to place the user's
	 * own row first and to recognise taps on that row.
	 */
	Profile myProfile;
	/**
	 * Last participants array from the conversation result, the user included; null until that
	 * result arrives.
	 */
	private Profile[] participants;

	/**
	 * Passes the id through the arguments bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static DetailsFragment newInstance(long conversationId) {
		Bundle arguments = new Bundle();
		arguments.putLong(KEY_CONVERSATION_ID, conversationId);
		DetailsFragment fragment = new DetailsFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// For a host that does not implement FragmentCallbackProvider the cast throws
		// ClassCastException, which is rethrown naming the required interface.
		try {
			fragmentListener = ((FragmentCallbackProvider) activity).getDetailsFragmentListener();
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(activity.getClass().getName() + " must implement: " + FragmentCallbackProvider.class.getName());
		}
		if (fragmentListener == null) {
			throw new NullPointerException("Fragment listener mustn't be null");
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// With no arguments the id stays 0; with arguments but no stored key it becomes -1.
		if (arguments != null) {
			conversationId = arguments.getLong(KEY_CONVERSATION_ID, -1);
		}

		View contentView = inflater.inflate(R.layout.fragment_details, container, false);
		emptyView = (TextView) contentView.findViewById(R.id.empty);

		// Order matters: setupAdapter must run before setupListView, which attaches the adapter
		// field and looks up the spinner. Both must precede fetchUserStatus, whose offline branch
		// touches the adapter and the spinner.
		setupToolbar(contentView);
		setupAdapter();
		setupListView(contentView, adapter);

		fetchUserStatus();

		return contentView;
	}

	private void fetchConversation(final long conversationId) {
		ConversationProvider conversationProvider = fragmentListener.getConversationProvider();
		conversationProvider
				.getConversation(conversationId)

				.withResultListener(new Request.ResultListener<Conversation>() {

					@Override
					public boolean onRequestPerformed(Conversation conversation) {
						// The result may arrive after the fragment is detached, and getString
						// needs it attached, so late results are dropped.
						if (isAdded()) {
							participants = conversation.getParticipants();
							String title = conversation.getSubject();

							if (Utils.notEmpty(participants)) {
								// An empty subject falls back to the participants' names, which
								// Utils builds with myProfile passed in.
								if (Utils.isEmpty(title)) {
									title = Utils.getProfilesNames(
											participants, myProfile, -1);
								}

								// Clearing first makes the rows below replace any earlier content
								// rather than add to it.
								adapter.clearContent();

								// The count includes the user: three participants give a header
								// built with 3, above one own row and two rows for the others.
								String header = getString(R.string.in_this_chat_n, participants.length);
								// Only group conversations offer leaving on the own row and the
								// add-people action.
								boolean leave = conversation.getType() == Conversation.Type.group;
								adapter.addContacts(header, new Profile[] { myProfile }, leave);

								ArrayList<Profile> othersList = new ArrayList<Profile>();
								othersList.addAll(Arrays.asList(participants));
								// remove matches by equals and drops only the first match; if
								// myProfile matches no element, every participant stays in the
								// list.
								othersList.remove(myProfile);
								// This local shadows the field and holds only the other people,
								// who are shown with no header and no leave option.
								Profile[] participants = new Profile[othersList.size()];
								othersList.toArray(participants);
								adapter.addContacts(null, participants, false);
								if (leave) {
									adapter.addAction(R.id.action_add_more_people, R.drawable.button_add, R.string.add_more_people);
								}
							} else {
								// With no participants the generic chat title is used and the
								// adapter is left as it was.
								title = getString(R.string.chat);
							}

							toolbar.setTitle(title);

							// Here participants is the field, not the filtered local copy, and may
							// be null.
							updateMessageView(Utils.notEmpty(participants) ? 0 : R.string.no_contacts);
							globalProgressIndicator.setVisibility(View.GONE);
						}

						return false;
					}
				}).withErrorListener(new Request.ErrorListener() {

					@Override
					public boolean onErrorOccured(Throwable throwable) {
						// A failed request only hides the spinner; the list and the message view
						// are not changed.
						globalProgressIndicator.setVisibility(View.GONE);
						return false;
					}
				});
	}

	private void fetchUserStatus() {
		// When offline, visualizeNetworkState has already shown the no-network state, and neither
		// request is sent.
		if (visualizeNetworkState() == false) {
			globalProgressIndicator.setVisibility(View.VISIBLE);
			UserProvider userProvider = fragmentListener.getUserProvider();
			userProvider
					.getUserStatus()

					.withResultListener(new Request.ResultListener<UserStatus>() {
						@Override
						public boolean onRequestPerformed(UserStatus data) {
							// The profile is stored before fetchConversation runs, because that
							// request's result uses it to split the user from the others.
							myProfile = data.getProfile();
							fetchConversation(conversationId);
							return false;
						}
					})
					.withErrorListener(new Request.ErrorListener() {
						@Override
						public boolean onErrorOccured(Throwable throwable) {
							globalProgressIndicator.setVisibility(View.GONE);
							return false;
						}
					});
		}
	}

	private boolean isNetworkAvailable() {
		// Reports false when the fragment is detached, when there is no active network, or when
		// that network is not connected.
		boolean available = false;
		Context context = getActivity();
		if (context != null) {

			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				available = true;
			}
		}
		return available;
	}

	/**
	 * Sends the leave request only when online, and on success the host navigates up; the method
	 * is package-private so the dialog callback below can call it.
	 */
	final void leaveConversation(long conversationId) {
		if (visualizeNetworkState() == false) {
			ConversationProvider conversationProvider = fragmentListener.getConversationProvider();
			conversationProvider.leaveConversation(conversationId).withResultListener(new Request.ResultListener<Void>() {
				@Override
				public boolean onRequestPerformed(Void data) {
					fragmentListener.navigateUp();
					return false;
				}
			});
		}
	}

	private void setupAdapter() {
		final Activity activity = getActivity();
		ImageLoader imageLoader = fragmentListener.getImageLoader();
		adapter = new DetailsAdapter(activity, imageLoader, new DetailsAdapter.OnDataSelectListener() {
			@Override
			public void onProfileDataSelected(Profile data) {
				// Only a tap on the user's own row reacts; rows of other participants do nothing
				// here.
				if (myProfile != null && myProfile.equals(data)) {
					defaultAction(data);
				}
			}

			@Override
			public void onActionDataSelected(int id) {
				if (id == R.id.action_add_more_people) {
					fragmentListener.addMorePeople(conversationId);
				}
			}

			// Shows the confirm dialog with no decline listener; accepting runs leaveConversation
			// with the fragment's current id.
			private void defaultAction(Profile participant) {
				LeaveDialogFragment.newInstance(new LeaveDialogFragment.OnAcceptListener() {
					@Override
					public void onAccept() {
						leaveConversation(conversationId);
					}
				}, null).show(activity.getFragmentManager(), "leave");
			}
		});
	}

	private void setupListView(View contentView, DetailsAdapter adapter) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		globalProgressIndicator = contentView.findViewById(R.id.progress_spinner);

		HotFixRecyclerView listView = (HotFixRecyclerView) contentView.findViewById(R.id.participants);
		listView.setLayoutManager(layoutManager);
		listView.setAdapter(adapter);
	}

	private void setupToolbar(View contentView) {
		toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragmentListener.navigateUp();
			}
		});
	}

	private void updateMessageView(int messageId) {
		// A non-positive id hides the empty view; resource ids are positive, so 0 serves as "no
		// message".
		if (messageId <= 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setText(messageId);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when offline, after clearing the list, hiding the spinner and showing the
	 * no-network message; callers go ahead only on false. When online it leaves the message view
	 * untouched.
	 */
	private boolean visualizeNetworkState() {
		boolean result;
		if (isNetworkAvailable()) {
			result = false;
		} else {
			adapter.clearContent();
			globalProgressIndicator.setVisibility(View.GONE);
			updateMessageView(R.string.no_network);
			result = true;
		}
		return result;
	}
}
