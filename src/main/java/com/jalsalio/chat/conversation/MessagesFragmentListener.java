/*
 * Connects MessagesFragment to its host. It hands out the conversation and user providers and the
 * image loader it was built with, and turns the fragment's navigation requests into FragmentTools
 * calls on the given FragmentManager. Going up unlocks the drawer, while opening details locks it
 * closed.
 */
package com.jalsalio.chat.conversation;

import android.app.FragmentManager;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

public class MessagesFragmentListener extends FragmentTools implements MessagesFragment.Listener {

	private final DrawerManager drawerManager;
	private final ImageLoader imageLoader;
	private final ConversationProvider conversationProvider;
	private final UserProvider userProvider;
	private final FragmentManager fragmentManager;

	public MessagesFragmentListener(DrawerManager drawerManager, ImageLoader imageLoader, FragmentManager fragmentManager, ConversationProvider conversationProvider,
			UserProvider userProvider) {
		this.drawerManager = drawerManager;
		this.imageLoader = imageLoader;
		this.conversationProvider = conversationProvider;
		this.userProvider = userProvider;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void navigateUp() {
		// The back stack is popped using the messages fragment tag before the drawer is unlocked.
		popBackStack(fragmentManager, TAG_MESSAGES, true);
		drawerManager.unlockDrawer();
	}

	@Override
	public void showDetails(long conversationId) {
		showDetailsView(fragmentManager, conversationId);
		drawerManager.lockDrawerClosed();
	}

	@Override
	public void handleExternalMessage(long conversationId, String imageUrl, String text) {
		// An external message only produces a notification and leaves the drawer state unchanged.
		showNotification(fragmentManager, conversationId, imageUrl, text);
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
