/*
 * Declares the stored preferences: SDK session tokens and expiry, account info and a GCM token,
 * plus three int settings that each have a read and a store method. hasSession, clearSession and
 * signOut act on the stored session.
 */
package com.jalsalio.chat;

import android.os.Bundle;

/**
 * Provides access to the preferences.
 *
 */

public interface SettingsManager {

    //
    // FINALIZE SESSION
    //

    public void clearSession();

    //
    // GET
    //

    public String readSdkAccessToken();

    public String readSdkRefreshToken();

    public long readSdkTokenExpires();

    public Bundle readPodioAccountInfo();

    public int readAudibleAlertSetting();

    public int readCrashReportingSetting();

    public String readGcmToken();

    public int readPushNotificationSetting();

    //
    // HAS
    //

    public boolean hasSession();

    //
    // SIGN OUT
    //

    public void signOut();

    //
    // STORE
    //

    public void storeAudibleAlertSetting(int setting);

    public void storeCrashReportingSetting(int setting);

    public void storeGcmToken(String value);

    public void storePushNotificationSetting(int setting);

    /**
     * Writes the session in one call; clientId has no matching read method here.
     */
    public void storeSdkSession(String accessToken, String refreshToken, String clientId, long expiresAt);
}
