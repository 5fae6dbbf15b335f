/*
 * Carries out the splash screen's callbacks by handing them to FragmentTools helpers, using the
 * FragmentManager supplied at construction. After a successful login it registers for push
 * notifications, loads the drawer content, shows the conversations view and then unlocks the
 * drawer. All collaborators are fixed in the constructor and never replaced.
 */
package com.jalsalio.chat.main;

import android.app.FragmentManager;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.chat.GcmManager;
import com.jalsalio.sdk.provider.ClientProvider;

public class SplashFragmentListener extends FragmentTools implements
		SplashFragment.Listener {

	private final GcmManager gcmManager;

	private final DrawerManager drawerManager;

	private final ClientProvider clientProvider;

	private final FragmentManager fragmentManager;

	/**
	 * Creates instance of the listener with all required objects
	 * 
	 * @param gcmManager
	 *            GCM manager
	 * @param drawerManager
	 *            drawer manager
	 * @param fragmentManager
	 *            fragment manager
	 * @param clientProvider
	 *            client provider
	 */
	public SplashFragmentListener(final GcmManager gcmManager,
			final DrawerManager drawerManager,
			final FragmentManager fragmentManager,
			final ClientProvider clientProvider) {
		// The parameter order is GCM manager, drawer manager, fragment manager, then client
		// provider, which differs from the order the fields are assigned in. Callers must pass the
		// FragmentManager third.
		this.gcmManager = gcmManager;
		this.drawerManager = drawerManager;
		this.clientProvider = clientProvider;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public ClientProvider getClientProvider() {
		return clientProvider;
	}

	@Override
	public void loginPerformed() {
		gcmManager.registerForPushNotifications();

		loadDrawerContent(fragmentManager);
		showConversationsView(fragmentManager);

		drawerManager.unlockDrawer();
	}

	@Override
	public void showLoginView() {
		showLoginView(fragmentManager);
	}

}
