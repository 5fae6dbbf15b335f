/*
 * Maps the notification fragment's Listener onto FragmentTools helpers, all acting on the fragment
 * manager passed at construction; the image loader is handed back unchanged.
 */
package com.jalsalio.chat.conversation;

import android.app.FragmentManager;

import com.jalsalio.chat.FragmentTools;
import com.jalsalio.sdk.ImageLoader;

/**
 * Callback provider for the notification fragment.
 */
public class NotificationFragmentListener extends FragmentTools implements NotificationFragment.Listener {

    private final ImageLoader imageLoader;
    private final FragmentManager fragmentManager;

    public NotificationFragmentListener(ImageLoader imageLoader, FragmentManager fragmentManager) {
        this.imageLoader = imageLoader;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void dismiss() {
        hideNotificationView(fragmentManager);
    }

    @Override
    public void showConversation(long conversationId) {
        // Opens the messages view for the id the banner carried, which is -1 if its arguments were
        // missing.
        showMessagesView(fragmentManager, conversationId);
    }
}
