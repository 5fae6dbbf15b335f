/*
 * Handles the about screen's navigateUp by popping the back stack with TAG_ABOUT and the true
 * flag, then calling DrawerManager.unlockDrawer. The unlock pairs with
 * DrawerFragmentListener.showAbout, which locks the drawer closed.
 */
package com.jalsalio.chat.drawer;

import android.app.FragmentManager;

import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentTools;

public class AboutFragmentListener extends FragmentTools implements AboutFragment.Listener {

	private final FragmentManager fragmentManager;
	private final DrawerManager drawerManager;

	@SuppressWarnings("WeakerAccess")
	public AboutFragmentListener(final DrawerManager drawerManager, final FragmentManager fragmentManager) {
		this.drawerManager = drawerManager;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void navigateUp() {
		popBackStack(fragmentManager, TAG_ABOUT, true);
		drawerManager.unlockDrawer();
	}
}
