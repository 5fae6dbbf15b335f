/*
 * Backs SettingsFragment by passing each setting read and write straight to SettingsManager.
 * Navigation goes through FragmentTools helpers and a DrawerManager. No value is cached or
 * converted here, so a rebuilt settings view shows whatever SettingsManager returns.
 */
package com.jalsalio.chat.drawer;

import android.app.FragmentManager;
import android.content.Context;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.chat.SettingsManager;

public class SettingsFragmentListener extends FragmentTools implements SettingsFragment.Listener {

	private final Context context;
	private final SettingsManager settingsManager;
	private final DrawerManager drawerManager;
	private final FragmentManager fragmentManager;

	@SuppressWarnings("WeakerAccess")
	public SettingsFragmentListener(Context context, final SettingsManager settingsManager, final DrawerManager drawerManager, final FragmentManager fragmentManager) {
		this.context = context;
		this.settingsManager = settingsManager;
		this.drawerManager = drawerManager;
		this.fragmentManager = fragmentManager;
	}


	@Override
	public void closeSettings() {
		drawerManager.unlockDrawer();
		drawerManager.openDrawer();

		popBackStack(fragmentManager, TAG_SETTINGS, true);
	}

	@Override
	public int getAudibleAlertSetting() {
		return settingsManager.readAudibleAlertSetting();
	}

	@Override
	public int getCrashReportingSetting() {
		return settingsManager.readCrashReportingSetting();
	}

	@Override
	public int getPushNotificationSetting() {
		return settingsManager.readPushNotificationSetting();
	}

	@Override
	public void setAudibleAlertSetting(int value) {
		settingsManager.storeAudibleAlertSetting(value);
	}

	@Override
	public void setCrashReportingSetting(int value) {
		settingsManager.storeCrashReportingSetting(value);
	}

	@Override
	public void setPushNotificationSetting(int value) {
		settingsManager.storePushNotificationSetting(value);
	}

	@Override
	public void showAbout() {
		showAboutView(fragmentManager);
	}

	@Override
	public void showPrivacy() {
		showPrivacyOnlinePage(context);
	}
}
