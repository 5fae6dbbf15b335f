/*
 * Checks, without driving any screen, the Utils helpers that build names, avatar lists and date
 * labels. It also checks ChatApplication's stored settings, push token and session, read straight
 * from the application that Robolectric provides.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalsalio.sdk.domain.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** The rules that the screens rest on: names and dates shown, stored settings and the session. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static ChatApplication app() {
        return (ChatApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Moves today's date back by whole days on the default calendar, so daysAgo(1) is yesterday at
     * the same clock time.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }

    @Test
    public void namesAndAvatarsLeaveOutMeAndStopAtTheLimit() {
        Profile me = new Profile(1, "Me", null, null);
        Profile[] people = {
                new Profile(2, "Bruno", new com.jalsalio.sdk.domain.File(9, "b.png", "image/png", "http://h/b.png", null), null),
                me, new Profile(1, "Me again", null, null), new Profile(3, "", null, null), new Profile(4, "Dana", null, null), new Profile(5, "Emil", null, null) };
        // With limit 0 every other name is joined. Both profiles with id 1 are left out, the one
        // passed as me and a second one named Me again, and so is the empty name.
        assertEquals("Bruno, Dana, Emil", Utils.getProfilesNames(people, me, 0));
        // Limit 2 stops after the first two names kept, Bruno and Dana.
        assertEquals("Bruno, Dana", Utils.getProfilesNames(people, me, 2));
        // When only me is in the list there are no names, and the result is null rather than an
        // empty string.
        assertNull(Utils.getProfilesNames(new Profile[] { me }, me, 3));
        // Only Bruno has a picture, so his URL is the only one returned.
        assertEquals(Arrays.asList("http://h/b.png"), Utils.getProfilesAvatarUrls(people, me, 3));
        // forceCast clamps to the given range: Long.MAX_VALUE becomes Integer.MAX_VALUE, while
        // 1003 fits and is kept.
        assertEquals(Integer.MAX_VALUE, Utils.forceCast(Long.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE));
        assertEquals(1003, Utils.forceCast(1003L, Integer.MIN_VALUE, Integer.MAX_VALUE));
    }

    @Test
    public void datesShowATimeTodayAWeekdayThisWeekAndADayBefore() {
        AppRun.realClock();
        Date now = new Date();
        assertTrue(Utils.isDateToday(now));
        assertTrue(Utils.isDateYesterday(daysAgo(1)));
        assertFalse(Utils.isDateYesterday(now));
        assertTrue(Utils.isSameDay(now, new Date(now.getTime())));
        assertFalse(Utils.isSameDay(now, daysAgo(365)));
        // A date today is labelled with a clock time such as 9:05.
        assertTrue(Utils.getDateOrTime(now).matches(".*\\d+:\\d\\d.*"));
        Date older = daysAgo(40);
        // A date 40 days back is outside the current week, and its label has no colon.
        assertFalse(Utils.isDateInCurrentWeek(older));
        assertFalse(Utils.getDateOrTime(older).contains(":"));
        // A null date gives a null label.
        assertNull(Utils.getDateOrTime(null));
    }

    @Test
    public void settingsStartOnAndKeepWhatIsStored() {
        ChatApplication app = app();
        // Before anything is stored, each of the three settings reads as 1.
        assertEquals(1, app.readPushNotificationSetting());
        assertEquals(1, app.readAudibleAlertSetting());
        assertEquals(1, app.readCrashReportingSetting());
        // Storing one setting changes only that one.
        app.storeAudibleAlertSetting(0);
        assertEquals(0, app.readAudibleAlertSetting());
        assertEquals(1, app.readPushNotificationSetting());
    }

    @Test
    public void aPushTokenOfAnotherVersionIsDroppedAndTheSettingsStay() {
        ChatApplication app = app();
        app.storeGcmToken("token-1");
        assertEquals("token-1", app.readGcmToken());
        app.storePushNotificationSetting(0);
        // Writes a different token version straight into the shared preferences. The stored token
        // is then dropped, but the push setting kept beside it stays 0.
        app.getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE).edit().putInt("com.jalsalio.chat.gcm_token_version", 74).commit();
        assertNull(app.readGcmToken());
        assertEquals(0, app.readPushNotificationSetting());
    }

    @Test
    public void aSessionNeedsBothTokensAndAnExpiry() {
        ChatApplication app = app();
        assertFalse(app.hasSession());
        // A missing refresh token, or an expiry of 0, leaves hasSession false even though the
        // other values are stored.
        app.storeSdkSession("access", null, "transfer", 100L);
        assertFalse(app.hasSession());
        app.storeSdkSession("access", "refresh", "transfer", 0L);
        assertFalse(app.hasSession());
        app.storeSdkSession("access", "refresh", "transfer", 100L);
        assertTrue(app.hasSession());
        // clearSession removes the stored session and also clears the SDK's access token.
        app.clearSession();
        assertFalse(app.hasSession());
        assertNull(com.jalsalio.sdk.Session.accessToken());
    }
}
