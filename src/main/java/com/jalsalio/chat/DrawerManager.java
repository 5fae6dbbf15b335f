/*
 * Declares operations for opening, closing, toggling and locking a drawer, plus state queries.
 */
package com.jalsalio.chat;

public interface DrawerManager {
	public boolean isDrawerLocked();
	public boolean isDrawerOpen();
	public void closeDrawer();
	public void lockDrawerClosed();
	public void lockDrawerOpened();
	public void openDrawer();
	public void toggleDrawer();
	public void unlockDrawer();
}
