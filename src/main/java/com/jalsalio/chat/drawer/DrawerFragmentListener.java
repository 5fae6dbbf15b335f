/*
 * Carries out the drawer's menu actions for DrawerFragment, using inherited FragmentTools helpers
 * and a DrawerManager. It also hands the fragment the ImageLoader and UserProvider given at
 * construction. The actions that show another fragment view (about, settings, and the splash after
 * sign out) also lock the drawer closed. The two actions that take a Context only call their
 * helper.
 */
package com.jalsalio.chat.drawer;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.chat.SettingsManager;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.provider.UserProvider;

public class DrawerFragmentListener extends FragmentTools implements DrawerFragment.Listener {

	private final Context context;
	private final FragmentManager fragmentManager;
	private final DrawerManager drawerManager;
	private final SettingsManager settingsManager;
	private final ImageLoader imageLoader;
	private final UserProvider userProvider;

	@SuppressWarnings("WeakerAccess")
	public DrawerFragmentListener(Context context, final SettingsManager settingsManager, final DrawerManager drawerManager, final ImageLoader imageLoader, final FragmentManager fragmentManager, UserProvider userProvider) {
		this.context = context;
		this.settingsManager = settingsManager;
		this.drawerManager = drawerManager;
		this.imageLoader = imageLoader;
		this.userProvider = userProvider;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void showAbout() {
		showAboutView(fragmentManager);
		drawerManager.lockDrawerClosed();
	}

	@Override
	public void showPodioNotifications() {
		showPodioNotifications(context);
	}

	@Override
	public void showPrivacy() {
		showPrivacyOnlinePage(context);
	}

	@Override
	public void showSettings() {
		showSettingsView(fragmentManager);
		drawerManager.lockDrawerClosed();
	}

	@Override
	public void signOut() {
		settingsManager.signOut();

		popBackStack(fragmentManager, true);

		final Bundle accountDetails = settingsManager.readPodioAccountInfo();
		final String realName = accountDetails.getString("com.jalsalio.chat.REAL_NAME");
		final String transferToken = accountDetails.getString("com.jalsalio.chat.TRANSFER_TOKEN");

		showSplashView(realName, transferToken, fragmentManager);
		drawerManager.lockDrawerClosed();
	}

	@Override
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	@Override
	public UserProvider getUserProvider() {
		return userProvider;
	}
}
