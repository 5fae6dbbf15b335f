/*
 * Connects the conversation list fragment to shared services and navigation. It hands out the
 * image loader and the conversation and user providers given at construction. It turns the
 * fragment's requests into FragmentTools navigation calls on one FragmentManager, plus drawer
 * changes. Opening a conversation or starting a new one shows the target view and then locks the
 * drawer closed, and toggleDrawer forwards to the DrawerManager.
 */
package com.jalsalio.chat.conversation;

import android.app.FragmentManager;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

public class ConversationsFragmentListener extends FragmentTools implements ConversationsFragment.Listener {

    private final DrawerManager drawerManager;
    private final ImageLoader imageLoader;
    private final ConversationProvider conversationProvider;
    private final UserProvider userProvider;
    private final FragmentManager fragmentManager;

    public ConversationsFragmentListener(DrawerManager drawerManager, ImageLoader imageLoader, FragmentManager fragmentManager, ConversationProvider conversationProvider, UserProvider userProvider) {
        this.drawerManager = drawerManager;
        this.imageLoader = imageLoader;
        this.conversationProvider = conversationProvider;
        this.userProvider = userProvider;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void createNewConversation() {
        showCreateView(fragmentManager);
        // The matching unlock for the create view happens in
        // CreateFragmentListener.conversationCancelled.
        drawerManager.lockDrawerClosed();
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

    @Override
    public void openConversation(long id) {
        showMessagesView(fragmentManager, id);
        // Unlike the create path, no unlock for this lock is shown in these files.
        drawerManager.lockDrawerClosed();
    }

    @Override
    public void toggleDrawer() {
        drawerManager.toggleDrawer();
    }
}
