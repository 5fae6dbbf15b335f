/*
 * Exercises back-stack navigation in a signed-in app run under Robolectric. It first drives
 * FragmentTools' pop methods directly on the activity's FragmentManager, then presses Back with
 * the drawer. Fragment changes are committed asynchronously, so every step waits with AppRun.idle
 * or run.until before the stack count or top tag is checked.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back stack handling: FragmentTools' pops and the Back key. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void popBackStackPopsTheTopOrEverythingAndSaysWhenThereWasNothing() {
        AppRun run = AppRun.signedIn("anna@example.com", "anna-secret");
        FragmentManager fragments = run.activity.getFragmentManager();
        FragmentTools tools = new FragmentTools();
        // With nothing pushed yet, popBackStack returns false rather than popping anything.
        assertFalse(tools.popBackStack(fragments, false));

        tools.showAboutView(fragments);
        tools.showSettingsView(fragments);
        tools.showCreateView(fragments);
        AppRun.idle(100);
        // After About, Settings and Create are pushed, one pop with false removes only Create,
        // which leaves Settings on top.
        assertTrue(tools.popBackStack(fragments, false));
        AppRun.idle(100);
        assertEquals(FragmentTools.TAG_SETTINGS, run.top());
        // Passing true pops every remaining entry, so the count goes from two to zero.
        assertTrue(tools.popBackStack(fragments, true));
        AppRun.idle(100);
        assertEquals(0, fragments.getBackStackEntryCount());

        tools.showAboutView(fragments);
        tools.showCreateView(fragments);
        AppRun.idle(100);
        // Popping back to the About tag with false keeps About itself as the top entry.
        tools.popBackStack(fragments, FragmentTools.TAG_ABOUT, false);
        AppRun.idle(100);
        assertEquals(FragmentTools.TAG_ABOUT, run.top());

        // The list is shown with no back stack entry, so there is no commit to go back to.
        tools.showConversationsView(fragments);
        FragmentTools.restoreLastCommit(fragments);
        AppRun.idle(100);
        assertEquals(FragmentTools.TAG_ABOUT, run.top());
    }

    @Test
    public void backClosesTheDrawerThenPopsThenUnlocksTheDrawerOnTheList() {
        AppRun run = AppRun.signedIn("bruno@example.com", "bruno-secret");
        DrawerLayout drawer = run.view(R.id.drawer_layout);
        run.activity.openDrawer();
        // Back first closes the open drawer instead of leaving the screen.
        run.activity.onBackPressed();
        AppRun.idle(100);
        assertFalse(run.activity.isDrawerOpen());

        run.click(run.view(R.id.add));
        run.until(() -> FragmentTools.TAG_CREATE.equals(run.top()));
        // While Create is shown the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        run.activity.onBackPressed();
        run.until(() -> run.top() == null);
        // Back pops to the list, where no tag is on top, and that unlocks the drawer again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        run.activity.onBackPressed();
        // On the list with an empty stack, Back finishes the activity.
        assertTrue(run.activity.isFinishing());
    }
}
