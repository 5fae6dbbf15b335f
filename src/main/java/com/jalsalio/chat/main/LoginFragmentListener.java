package com.jalsalio.chat.main;

import android.app.FragmentManager;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.GcmManager;
import com.jalsalio.sdk.provider.ClientProvider;

/**
 * Host-side listener for the sign-in form; a signed-in user goes on exactly as from the splash
 * screen.
 */
public class LoginFragmentListener extends SplashFragmentListener implements LoginFragment.Listener {

	/**
	 * Adds nothing of its own: loginPerformed is inherited from SplashFragmentListener, so a
	 * sign-in from the form ends exactly like one from the splash.
	 */
	public LoginFragmentListener(final GcmManager gcmManager, final DrawerManager drawerManager, final FragmentManager fragmentManager, final ClientProvider clientProvider) {
		super(gcmManager, drawerManager, fragmentManager, clientProvider);
	}
}
