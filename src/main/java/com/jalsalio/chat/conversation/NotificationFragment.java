/*
 * Shows a tappable banner for one conversation from a conversation id, avatar url and text kept as
 * fragment arguments. The host activity supplies a Listener in onAttach, which view setup, clicks
 * and timers all depend on, so onAttach must run before onCreateView. onStart schedules an
 * automatic dismiss on a shared main-thread handler, and onStop and onSaveInstanceState cancel it
 * and dismiss at once.
 */
package com.jalsalio.chat.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.widget.DecoratedTextView;
import com.jalsalio.chat.widget.RoundImageView;
import com.jalsalio.sdk.ImageLoader;

/**
 * The fragment that displays a summary of a new incoming event.
 */
public class NotificationFragment extends Fragment {

    /**
     * Argument keys; newInstance writes them and onCreateView reads them back, so both sides must
     * use the same constants.
     */
    private static final String KEY_CONVERSATION_ID = "com.jalsalio.chat.notification.conversation_id";
    private static final String KEY_IMAGE = "com.jalsalio.chat.notification.image";
    private static final String KEY_TEXT = "com.jalsalio.chat.notification.text";

    /**
     * Static and created lazily, so every instance shares one handler; removing its callbacks in
     * one instance also cancels a hide scheduled by another.
     */
    private static Handler hideHandler;

    private long conversationId = -1L;
    private String imageUrl = null;
    private String text = null;
    private Listener fragmentListener;

    /**
     * Creates a new instance of the class.
     */
    public static NotificationFragment newInstance(long conversationId, String imageUrl,
            String text) {
        Bundle arguments = new Bundle();
        arguments.putLong(KEY_CONVERSATION_ID, conversationId);
        arguments.putString(KEY_IMAGE, imageUrl);
        arguments.putString(KEY_TEXT, text);

        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity must implement FragmentCallbackProvider; a failed cast is reported as
            // IllegalArgumentException naming both classes.
            fragmentListener = ((FragmentCallbackProvider) activity)
                    .getNotificationFragmentListener();
        } catch (ClassCastException e) {
            String parent = activity.getClass().getName();
            String provider = FragmentCallbackProvider.class.getName();
            throw new IllegalArgumentException(parent + " must implement: " + provider);
        }

        // A provider returning null is rejected here, since later callbacks dereference the
        // listener without a check.
        if (fragmentListener == null) {
            throw new NullPointerException("Fragment listener mustn't be null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            conversationId = arguments.getLong(KEY_CONVERSATION_ID, -1L);
            imageUrl = arguments.getString(KEY_IMAGE);
            text = arguments.getString(KEY_TEXT);
        }

        View contentView = inflater.inflate(R.layout.fragment_notification, container, false);

        // The whole banner is the click target: it dismisses first and then asks the listener to
        // show the stored conversation.
        contentView.setOnClickListener(view -> {
            fragmentListener.dismiss();
            fragmentListener.showConversation(conversationId);
        });

        setupAvatarView(contentView, imageUrl);
        setupTextView(contentView, text);
        setupDismissButton(contentView);

        return contentView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Cancels the pending auto-hide and dismisses now, so the banner is not kept across a
        // state save.
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        if (fragmentListener != null) {
            fragmentListener.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        if (hideHandler == null) {
            hideHandler = new Handler(Looper.getMainLooper());
        }

        // Clearing first means each start resets the 6000 ms countdown instead of queuing a second
        // dismiss.
        hideHandler.removeCallbacksAndMessages(null);
        hideHandler.postDelayed(() -> {
            if (fragmentListener != null) {
                fragmentListener.dismiss();
            }
        }, 6000L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();

        // Same cleanup as on state save: stopping cancels the timer and hides the banner right
        // away.
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        if (fragmentListener != null) {
            fragmentListener.dismiss();
        }
    }

    /**
     * Sets the avatar image url.
     */
    private void setupAvatarView(View contentView, String imageUrl) {
        ((RoundImageView) contentView.findViewById(R.id.avatar)).loadImage(
                fragmentListener.getImageLoader(), ImageLoader.Size.AVATAR_LARGE, imageUrl);
    }

    /**
     * Sets up the dismiss button.
     */
    private void setupDismissButton(View contentView) {
        // Only dismisses; unlike a tap on the banner, it does not open the conversation.
        contentView.findViewById(R.id.dismiss).setOnClickListener(
                view -> fragmentListener.dismiss());
    }

    /**
     * Sets the text of the notification.
     */
    private void setupTextView(View contentView, String text) {
        DecoratedTextView textView = (DecoratedTextView) contentView.findViewById(R.id.text);
        textView.setText(text);
    }

    /**
     * Defines the interaction between this class and its container.
     */
    public interface Listener {

        /**
         * Called from the timer, lifecycle callbacks and both click handlers, so it may run more
         * than once for one banner.
         */
        void dismiss();

        ImageLoader getImageLoader();

        /**
         * Receives the id from the arguments, or -1 when none were set.
         */
        void showConversation(long conversationId);

    }
}
