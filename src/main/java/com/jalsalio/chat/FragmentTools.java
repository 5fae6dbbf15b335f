/*
 * Swaps fragments in the activity's containers and starts outside activities through intents.
 * Full-screen views replace the fragment in R.id.container, and most of them are added to the back
 * stack under a TAG_ constant. Every such swap stores its commit id in the static lastCommitId, so
 * restoreLastCommit can later pop back to it. The drawer and the notification slot use their own
 * containers and leave lastCommitId as it is. The remaining methods open another app, a store page
 * or the privacy page in a browser.
 */
package com.jalsalio.chat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jalsalio.chat.conversation.ConversationsFragment;
import com.jalsalio.chat.conversation.CreateFragment;
import com.jalsalio.chat.conversation.DetailsFragment;
import com.jalsalio.chat.conversation.MessagesFragment;
import com.jalsalio.chat.conversation.NotificationFragment;
import com.jalsalio.chat.conversation.ParticipantsFragment;
import com.jalsalio.chat.drawer.AboutFragment;
import com.jalsalio.chat.drawer.DrawerFragment;
import com.jalsalio.chat.drawer.SettingsFragment;
import com.jalsalio.chat.main.LoginFragment;
import com.jalsalio.chat.main.SplashFragment;

import java.util.List;

public class FragmentTools {

    //
    // FIELDS [STATIC]
    //

    public static final String TAG_ABOUT = "com.jalsalio.chat.about";
    /**
     * Names passed to addToBackStack by the matching show methods, so
     * popBackStack(fragmentManager, tag, inclusive) can return to a named view.
     */
    public static final String TAG_CREATE = "com.jalsalio.chat.create";
    public static final String TAG_DETAILS = "com.jalsalio.chat.details";
    public static final String TAG_MESSAGES = "com.jalsalio.chat.messages";
    public static final String TAG_PARTICIPANTS = "com.jalsalio.chat.participants";
    public static final String TAG_SETTINGS = "com.jalsalio.chat.settings";

    /**
     * Id returned by the latest commit that replaced R.id.container. FragmentTransaction.commit()
     * returns a back stack id only after addToBackStack, and a negative value otherwise, which is
     * what restoreLastCommit tests for.
     */
    private static int lastCommitId;

    //
    // PUBLIC [STATIC]
    //

    public static int getLastCommitId() {
        return lastCommitId;
    }

    /**
     * Pops back to the remembered commit, leaving that commit's own state on the stack; a null
     * manager, or a commit that was not put on the back stack (a negative id), is ignored.
     */
    public static void restoreLastCommit(FragmentManager fragmentManager) {
        if (fragmentManager != null && lastCommitId >= 0) {
            fragmentManager.popBackStack(lastCommitId, 0);
        }
    }

    public static void setLastCommitId(int lastCommitId) {
        FragmentTools.lastCommitId = lastCommitId;
    }

    //
    // HIDE
    //

    public void hideNotificationView(FragmentManager fragmentManager) {
        // The slot holds what showNotification last put there; when it is empty there is nothing
        // to remove.
        Fragment fragment = fragmentManager.findFragmentById(R.id.notification);
        if (fragment != null) {
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, where commit() would throw IllegalStateException.
            fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_top_down, R.animator.slide_top_up).remove(fragment).commitAllowingStateLoss();
        }
    }

    //
    // LOAD
    //

    public void loadDrawerContent(FragmentManager fragmentManager) {
        // Not added to the back stack and not stored in lastCommitId, so Back never undoes the
        // drawer content.
        fragmentManager.beginTransaction().replace(R.id.drawer, DrawerFragment.newInstance()).commit();
    }

    //
    // POP
    //

    /**
     * Pops either the topmost or all transactions from the back stack.
     *
     * @param fragmentManager Current fragment manager.
     * @param allTransactions Pop all transactions?
     * @return True if there was anything to pop, false if the back stack was empty.
     */

    public boolean popBackStack(FragmentManager fragmentManager, boolean allTransactions) {
        // Cleared only when the stack is empty, so it reports whether pops were requested;
        // FragmentManager.popBackStack() queues each pop and runs it later.
        boolean wasPopped = true;

        int transactionCount = fragmentManager.getBackStackEntryCount();

        if (transactionCount > 0) {
            if (allTransactions) {
                transactionCount = fragmentManager.getBackStackEntryCount();
            } else {
                // Example: with 3 entries, allTransactions true pops 3 times and false pops once;
                // with 0 entries nothing is popped and false is returned.
                transactionCount = 1;
            }

            for (int i = 0; i < transactionCount; i++) {
                fragmentManager.popBackStack();
            }
        } else {
            wasPopped = false;
        }

        return wasPopped;
    }

    public void popBackStack(FragmentManager fragmentManager, String tag, boolean inclusive) {
        // Pops every entry above the one named tag, and with inclusive the named entry too. After
        // showMessagesView then showDetailsView, TAG_MESSAGES with inclusive false returns to the
        // messages view, and with true to the view before it.
        fragmentManager.popBackStack(tag, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
    }

    //
    // SHOW
    //

    public void showAboutView(FragmentManager fragmentManager) {
        // The four animations are enter, exit, pop enter and pop exit, so Back plays the reverse
        // pair.
        int lastCommitId = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_left_in, R.animator.slide_right_out, R.animator.slide_right_in, R.animator.slide_left_out)
                .replace(R.id.container, AboutFragment.newInstance())
                .addToBackStack(TAG_ABOUT).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showConversationsView(FragmentManager fragmentManager) {
        int lastCommitId = fragmentManager
                .beginTransaction()
                .replace(R.id.container, ConversationsFragment.newInstance())
                .commit();
        // Stores that negative id, which restoreLastCommit then ignores.
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showCreateView(FragmentManager fragmentManager) {
        int lastCommitId = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_left_in, R.animator.slide_right_out, R.animator.slide_right_in, R.animator.slide_left_out)
                .replace(R.id.container, CreateFragment.newInstance())
                .addToBackStack(TAG_CREATE).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showDetailsView(FragmentManager fragmentManager, long conversationId) {
        // Details, messages and participants use the mirror image of the about, create and
        // settings animations, and pass the conversation id to the new fragment.
        int lastCommitId = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_right_in, R.animator.slide_left_out, R.animator.slide_left_in, R.animator.slide_right_out)
                .replace(R.id.container, DetailsFragment.newInstance(conversationId))
                .addToBackStack(TAG_DETAILS).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showLoginView(FragmentManager fragmentManager) {
        // Only enter and exit animations are set, and the view is not on the back stack, so the
        // stored id is negative and restoreLastCommit will not pop to it.
        int lastCommitId = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_right_in, R.animator.slide_left_out)
                .replace(R.id.container, LoginFragment.newInstance()).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showMessagesView(FragmentManager fragmentManager, long conversationId) {
        int lastCommitId = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_right_in, R.animator.slide_left_out, R.animator.slide_left_in, R.animator.slide_right_out)
                .replace(R.id.container, MessagesFragment.newInstance(conversationId))
                .addToBackStack(TAG_MESSAGES).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showNotification(FragmentManager fragmentManager, long conversationId, String imageUrl, String text) {
        // Replaces whatever notification is showing and stays off the back stack, so it remains
        // until hideNotificationView removes it or a later call replaces it.
        fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_top_down, R.animator.slide_top_up).replace(R.id.notification, NotificationFragment.newInstance(conversationId, imageUrl, text)).commit();
    }

    public void showParticipantsView(FragmentManager fragmentManager, long conversationId) {
        int lastCommitId = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_right_in, R.animator.slide_left_out, R.animator.slide_left_in, R.animator.slide_right_out)
                .replace(R.id.container, ParticipantsFragment.newInstance(conversationId))
                .addToBackStack(TAG_PARTICIPANTS).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showPodioNotifications(Context context) {
        Intent intent = null;

        // When the package is present, an activity for the notification inbox MIME type is tried
        // first; if none resolves, the package's launch intent is used instead.
        if (Utils.isPodioAppInstalled(context)) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android.cursor.dir/vnd.com.podio.notification_inbox");

            List<ResolveInfo> appIntentActivities = context.getPackageManager().queryIntentActivities(intent, 0);

            if (appIntentActivities.size() > 0) {
                // FLAG_ACTIVITY_NEW_TASK is required because the context need not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage("com.jalsalio");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }

        // intent is null here when the package is missing or has no launch intent, and then the
        // store page opens instead.
        if (intent == null) {
            showPodioInGooglePlay(context);
        }
    }

    public void showPodioInGooglePlay(Context context) {
        // The market scheme passes the package id to an installed app store.
        Uri uri = Uri.parse("market://details?id=com.jalsalio");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void showPrivacyOnlinePage(Context context) {
        // The encoded setters take their text as already encoded, so the fixed host and path enter
        // the https URI unchanged.
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("jalsalio.com")
                .encodedPath("site/privacy-policy").build();

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(browserIntent);
    }

    /**
     * Same animations and back stack handling as the about view.
     */
    public void showSettingsView(FragmentManager fragmentManager) {
        int lastCommitId = fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_left_in, R.animator.slide_right_out, R.animator.slide_right_in, R.animator.slide_left_out)
                .replace(R.id.container, SettingsFragment.newInstance())
                .addToBackStack(TAG_SETTINGS).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }

    public void showSplashView(String realName, String transferToken, FragmentManager fragmentManager) {
        // Not on the back stack, so the stored id is negative; the name and transfer token go to
        // the splash fragment.
        int lastCommitId = fragmentManager.beginTransaction().replace(R.id.container, SplashFragment.newInstance(realName, transferToken)).commit();
        FragmentTools.setLastCommitId(lastCommitId);
    }
}
