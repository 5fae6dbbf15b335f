/*
 * Implements the details-screen callbacks for a host. It hands out the providers and the image
 * loader given to its constructor. It turns navigation requests into back-stack work through
 * inherited FragmentTools helpers and unlocks the drawer when the screen is left.
 */
package com.jalsalio.chat.conversation;

import android.app.FragmentManager;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

public class DetailsFragmentListener extends FragmentTools implements DetailsFragment.Listener {

	private final UserProvider userProvider;
	private final DrawerManager drawerManager;
	private final ImageLoader imageLoader;
	private final ConversationProvider conversationProvider;
	private final FragmentManager fragmentManager;

	/**
	 * Each dependency is stored as given, and none is checked for null.
	 */
	public DetailsFragmentListener(DrawerManager drawerManager,
								   ImageLoader imageLoader,
								   FragmentManager fragmentManager,
								   ConversationProvider conversationProvider,
								   UserProvider userProvider) {
		this.drawerManager = drawerManager;
		this.imageLoader = imageLoader;
		this.conversationProvider = conversationProvider;
		this.userProvider = userProvider;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void navigateUp() {
		// The true flag pops back through the TAG_MESSAGES entry as well. The drawer
		// is then unlocked, since the details screen is left.
		popBackStack(fragmentManager, TAG_MESSAGES, true);
		drawerManager.unlockDrawer();
	}

	@Override
	public void addMorePeople(long conversationId) {
		// Opens the participants screen for this conversation through the inherited helper, using
		// the same fragment manager as navigateUp.
		showParticipantsView(fragmentManager, conversationId);
	}

	@Override
	public ConversationProvider getConversationProvider() {
		return conversationProvider;
	}

	@Override
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	@Override
	public UserProvider getUserProvider() {
		return userProvider;
	}
}
