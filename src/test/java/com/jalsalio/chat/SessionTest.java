/*
 * Drives the app's sign-in flows end to end under Robolectric. It covers the splash shown without
 * a session, password sign-in and the session it stores, and restarting into that stored session.
 * It also covers form errors, continuing as an account found on the device, and signing out from
 * the drawer. Each test reads the outcome from texts on screen, the fragment in the container, the
 * drawer lock and ChatApplication.hasSession.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.jalsalio.chat.conversation.ConversationsFragment;
import com.jalsalio.chat.main.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, sign in (password and transfer token), the stored session and sign out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Any lock mode other than unlocked counts as locked, so both locked-closed and locked-open
     * match.
     */
    private static boolean drawerLocked(AppRun run) {
        return ((DrawerLayout) run.view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Test
    public void startWithoutSessionShowsTheSplashWithSignIn() {
        AppRun run = AppRun.start();
        assertNotNull(run.text("Welcome to Jalsalio Chat"));
        assertNotNull(run.text("Sign in"));
        assertNull(run.text("Continue"));
        // Without a session the drawer is locked.
        assertTrue(drawerLocked(run));
    }

    @Test
    public void passwordSignInOpensTheListAndTheStoredSessionOpensItAfterARestart() {
        AppRun run = AppRun.signedIn("anna@example.com", "anna-secret");
        assertFalse(drawerLocked(run));
        assertTrue(((ChatApplication) RuntimeEnvironment.getApplication()).hasSession());
        // Destroys the first activity. The next start must find the stored session and show the
        // Chats list, not the splash.
        run.controller.pause().stop().destroy();

        AppRun restarted = AppRun.start();
        restarted.until(() -> restarted.text("Chats") != null);
        assertNull(restarted.text("Welcome to Jalsalio Chat"));
    }

    @Test
    public void wrongPasswordIsRefusedOnTheFormAndEmptyFieldsAreNotSent() {
        AppRun run = AppRun.start();
        run.click(run.view(R.id.login));
        run.type(R.id.email, "anna@example.com");
        // With only the email typed, login is refused on the form with the fill-in message, and no
        // session is stored.
        run.click(run.view(R.id.login));
        assertEquals("Fill in your email and password", ((TextView) run.view(R.id.error)).getText().toString());
        assertFalse(((ChatApplication) RuntimeEnvironment.getApplication()).hasSession());

        // A wrong password comes back as an error on the form, the login fragment stays in the
        // container, and no session is stored.
        run.type(R.id.password, "wrong");
        run.click(run.view(R.id.login));
        run.until(() -> "Wrong email or password".contentEquals(((TextView) run.view(R.id.error)).getText()));
        assertTrue(run.activity.getFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertFalse(((ChatApplication) RuntimeEnvironment.getApplication()).hasSession());
    }

    @Test
    public void continueAsTheAccountOnTheDeviceSignsInWithItsTransferToken() {
        // Registers a device account with its transfer token before start, so the splash greets it
        // by name and offers accept.
        AppRun.deviceAccount("Chen Li", "transfer-chen-5d81");

        AppRun run = AppRun.start();
        assertNotNull(run.text("Hi Chen Li!"));
        run.click(run.view(R.id.accept));
        run.until(() -> run.activity.getFragmentManager().findFragmentById(R.id.container) instanceof ConversationsFragment);
        assertTrue(((ChatApplication) RuntimeEnvironment.getApplication()).hasSession());
        assertFalse(drawerLocked(run));
    }

    @Test
    public void signOutFromTheDrawerReturnsToTheSplash() {
        AppRun run = AppRun.signedIn("dana@example.com", "dana-secret");
        // Signing out clears the session and returns to the splash with the drawer locked again.
        run.click(run.view(R.id.logout));
        run.until(() -> run.text("Welcome to Jalsalio Chat") != null);
        assertFalse(((ChatApplication) RuntimeEnvironment.getApplication()).hasSession());
        assertTrue(drawerLocked(run));
    }
}
