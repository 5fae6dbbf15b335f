/*
 * Serves the participants fragment by returning the conversation, contact and user providers and
 * the image loader given to its constructor. Both exit paths, adding contacts and navigating up,
 * go through the same FragmentTools back-stack pop that removes the details entry and everything
 * above it.
 */
package com.jalsalio.chat.conversation;

import android.app.FragmentManager;

import com.jalsalio.chat.FragmentTools;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.provider.ContactProvider;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

/**
 * Callback provider for the participants fragment.
 */
public class ParticipantsFragmentListener extends FragmentTools implements ParticipantsFragment.Listener {

    private final ConversationProvider conversationProvider;
    private final ContactProvider contactProvider;
    private final ImageLoader imageLoader;
    private final UserProvider userProvider;
    private final FragmentManager fragmentManager;

    /**
     * Parameter order differs from field order, so callers must pass the image loader, fragment
     * manager, then the conversation, contact and user providers.
     */
    public ParticipantsFragmentListener(ImageLoader imageLoader, FragmentManager fragmentManager,
            ConversationProvider conversationProvider, ContactProvider contactProvider,
            UserProvider userProvider) {
        this.imageLoader = imageLoader;
        this.conversationProvider = conversationProvider;
        this.contactProvider = contactProvider;
        this.userProvider = userProvider;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void contactsAdded() {
        // Pops back to and including the TAG_DETAILS entry, leaving the details flow
        // once contacts are added.
        popBackStack(fragmentManager, TAG_DETAILS, true);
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

    @Override
    public UserProvider getUserProvider() {
        return userProvider;
    }

    @Override
    public void navigateUp() {
        // Same inclusive pop as contactsAdded, so up navigation and a finished add land on the
        // same screen.
        popBackStack(fragmentManager, TAG_DETAILS, true);
    }
}
