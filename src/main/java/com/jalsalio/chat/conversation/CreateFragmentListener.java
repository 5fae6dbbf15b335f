package com.jalsalio.chat.conversation;

import android.app.FragmentManager;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.provider.ContactProvider;
import com.jalsalio.sdk.provider.ConversationProvider;

/**
 * Serves the conversation-creation fragment: it exposes the contact and conversation providers and
 * the image loader given at construction. It handles the fragment's two outcomes through
 * FragmentTools back-stack and navigation calls on one FragmentManager. Cancelling pops through
 * the TAG_CREATE entry and unlocks the drawer. Creating pops the same entry, shows the new
 * conversation's messages view, and keeps the drawer locked closed.
 */
public class CreateFragmentListener extends FragmentTools implements CreateFragment.Listener {

    private final DrawerManager drawerManager;
    private final ImageLoader imageLoader;
    private final ConversationProvider conversationProvider;
    private final ContactProvider contactProvider;
    private final FragmentManager fragmentManager;

    public CreateFragmentListener(DrawerManager drawerManager, ImageLoader imageLoader, FragmentManager fragmentManager, ConversationProvider conversationProvider, ContactProvider contactProvider) {
        this.drawerManager = drawerManager;
        this.imageLoader = imageLoader;
        this.conversationProvider = conversationProvider;
        this.contactProvider = contactProvider;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void conversationCancelled() {
        // Pops back through the entry tagged TAG_CREATE, then unlocks the drawer that
        // was locked when the create view opened.
        popBackStack(fragmentManager, TAG_CREATE, true);
        drawerManager.unlockDrawer();
    }

    @Override
    public void conversationCreated(long id) {
        // Pops the create entry before showing the messages view for the new conversation id; the
        // drawer stays locked here, unlike on cancel.
        popBackStack(fragmentManager, TAG_CREATE, true);
        showMessagesView(fragmentManager, id);
        drawerManager.lockDrawerClosed();
    }

    @Override
    public ContactProvider getContactProvider() {
        return contactProvider;
    }

    @Override
    public ConversationProvider getConversationProvider() {
        return conversationProvider;
    }

    @Override
    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
