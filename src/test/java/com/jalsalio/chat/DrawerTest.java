/*
 * Opens the navigation drawer as a signed-in user and checks what it shows and where its entries
 * lead. It checks the profile header's avatar and badge, the store and policy intents, the About
 * credits with links, and settings toggles that persist in the application. openDrawer is the
 * shared first step; each test then clicks drawer rows and waits for the expected fragment tag on
 * top.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsalio.chat.widget.CheckableRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer: profile, notifications app, privacy, About and Settings. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * run.navigate() on the list screen opens the drawer. The poll draws the whole window into a
     * bitmap on each check, so the views are laid out and drawn while it waits for the drawer to
     * be open.
     */
    private static AppRun openDrawer(String email, String password) {
        AppRun run = AppRun.signedIn(email, password);
        run.navigate();
        DrawerLayout drawer = run.view(R.id.drawer_layout);
        run.until(() -> {
            View window = run.activity.getWindow().getDecorView();
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            return drawer.isDrawerOpen(Gravity.START);
        });
        return run;
    }

    /**
     * The width of the bitmap behind the avatar is how these tests tell a loaded image (64) from
     * the fallback (36).
     */
    private static int avatarWidth(ImageView avatar) {
        return ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theDrawerShowsTheProfileWithItsAvatarAndTheNotificationsBadge() {
        AppRun run = openDrawer("chen@example.com", "chen-secret");
        // Waits for both the name and the loaded avatar, since they fill in after the drawer
        // opens.
        run.until(() -> "Chen Li".contentEquals(((TextView) run.view(R.id.name)).getText()) && avatarWidth(run.view(R.id.avatar)) == 64);
        assertEquals("chen@example.com", ((TextView) run.view(R.id.email)).getText().toString());
        assertEquals("99+", ((TextView) run.view(R.id.count)).getText().toString());
    }

    @Test
    public void aUserWithoutAnImageGetsTheFallbackAvatar() {
        AppRun run = openDrawer("dana@example.com", "dana-secret");
        run.until(() -> "Dana Novak".contentEquals(((TextView) run.view(R.id.name)).getText()));
        assertEquals(36, avatarWidth(run.view(R.id.avatar)));
        // This user has no badge at all: the count view is GONE, not just empty.
        assertEquals(View.GONE, run.view(R.id.count).getVisibility());
    }

    @Test
    public void notificationsAndPrivacyOpenTheStorePageAndThePolicy() {
        AppRun run = openDrawer("anna@example.com", "anna-secret");
        run.click(run.view(R.id.notifications));
        // The notifications entry starts a market: uri intent from the activity.
        assertEquals("market://details?id=com.jalsalio", shadowOf(run.activity).getNextStartedActivity().getDataString());
        // Opened from a context that is not an activity, the store page gets a task of its own.
        new FragmentTools().showPodioNotifications(run.activity.getApplication());
        // The flag is tested bitwise because the intent may carry other flags as well.
        assertTrue((shadowOf(run.activity.getApplication()).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        run.click(run.view(R.id.privacy));
        Intent privacy = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://jalsalio.com/site/privacy-policy", privacy.getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndTheCreditsWithLinks() {
        AppRun run = openDrawer("anna@example.com", "anna-secret");
        run.click(run.view(R.id.about));
        // The About screen is ready once its version line appears.
        run.until(() -> FragmentTools.TAG_ABOUT.equals(run.top()) && run.text("Version 1.0.1 (75)") != null);
        Spanned credits = (Spanned) ((TextView) run.view(R.id.open_source_attribution)).getText();
        // The credits text is turned into spans: the first link must cover exactly the first
        // library name, and no link syntax "](" may be left in the plain text.
        URLSpan first = credits.getSpans(0, credits.length(), URLSpan.class)[0];
        assertEquals("CometD", credits.subSequence(credits.getSpanStart(first), credits.getSpanEnd(first)).toString());
        assertFalse(credits.toString().contains("]("));

        run.navigate();
        run.until(() -> run.top() == null);
        // Going back from About leaves the drawer unlocked, so it can be opened again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) run.view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
    }

    @Test
    public void settingsRowsToggleAndKeepTheirValues() {
        AppRun run = openDrawer("bruno@example.com", "bruno-secret");
        run.click(run.view(R.id.settings));
        run.until(() -> FragmentTools.TAG_SETTINGS.equals(run.top()) && run.text("Version 1.0.1 (75)") != null);
        // All three settings start checked.
        for (int id : new int[] { R.id.setting_notification, R.id.setting_sound, R.id.setting_crash }) {
            assertTrue(((CheckableRelativeLayout) run.view(id)).isChecked());
        }
        run.click(run.view(R.id.setting_sound));
        run.click(run.view(R.id.setting_crash));
        ChatApplication app = (ChatApplication) run.activity.getApplication();
        // Settings are stored as ints, 1 for on and 0 for off: sound and crash reporting were
        // toggled off, and notifications were left on.
        assertEquals(1, app.readPushNotificationSetting());
        assertEquals(0, app.readAudibleAlertSetting());
        assertEquals(0, app.readCrashReportingSetting());

        run.navigate();
        run.until(() -> run.top() == null);
        // Going back from Settings returns to the list with the drawer still open.
        assertTrue(((DrawerLayout) run.view(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        run.click(run.view(R.id.settings));
        run.until(() -> FragmentTools.TAG_SETTINGS.equals(run.top()) && run.text("Version 1.0.1 (75)") != null);
        // Reopening Settings shows the stored values, so the toggled rows stay unchecked.
        assertTrue(((CheckableRelativeLayout) run.view(R.id.setting_notification)).isChecked());
        assertFalse(((CheckableRelativeLayout) run.view(R.id.setting_sound)).isChecked());
        assertFalse(((CheckableRelativeLayout) run.view(R.id.setting_crash)).isChecked());
    }
}
