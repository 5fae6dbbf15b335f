package com.jalsalio.chat;

import android.app.Activity;

/**
 * Provides access to the Google Cloud Messaging services.
 *
 */

public interface GcmManager {
    /**
     * Checks Google Play services against the given activity.
     */
    public boolean hasValidGooglePlayServices(Activity activity);

    public void registerForPushNotifications();

    public void unregisterForPushNotifications();

    public void notifyInstall();
}
