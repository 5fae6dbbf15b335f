/*
 * Acts as the single host activity. On a fresh start it shows the conversation list with the
 * drawer unlocked when a session exists, and otherwise the splash screen with the drawer locked
 * shut. It follows deep links from the launching intent and from later ones. While resumed it
 * listens for global request errors and keeps pushes out of the status bar; on pause it undoes
 * both, and turns status bar pushes back on only when the push setting is non-zero. Each fragment
 * listener is built anew from the application's providers whenever a fragment asks.
 */
package com.jalsalio.chat.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.jalsalio.chat.BuildConfig;
import com.jalsalio.chat.ChatApplication;
import com.jalsalio.chat.DrawerManager;
import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.FragmentTools;
import com.jalsalio.chat.R;
import com.jalsalio.chat.conversation.ConversationsFragment;
import com.jalsalio.chat.conversation.ConversationsFragmentListener;
import com.jalsalio.chat.conversation.CreateFragment;
import com.jalsalio.chat.conversation.CreateFragmentListener;
import com.jalsalio.chat.conversation.DetailsFragment;
import com.jalsalio.chat.conversation.DetailsFragmentListener;
import com.jalsalio.chat.conversation.MessagesFragment;
import com.jalsalio.chat.conversation.MessagesFragmentListener;
import com.jalsalio.chat.conversation.NotificationFragment;
import com.jalsalio.chat.conversation.NotificationFragmentListener;
import com.jalsalio.chat.conversation.ParticipantsFragment;
import com.jalsalio.chat.conversation.ParticipantsFragmentListener;
import com.jalsalio.chat.conversation.PodioDownDialogFragment;
import com.jalsalio.chat.drawer.AboutFragment;
import com.jalsalio.chat.drawer.AboutFragmentListener;
import com.jalsalio.chat.drawer.DrawerFragment;
import com.jalsalio.chat.drawer.DrawerFragmentListener;
import com.jalsalio.chat.drawer.SettingsFragment;
import com.jalsalio.chat.drawer.SettingsFragmentListener;
import com.jalsalio.chat.faye.FayeService;
import com.jalsalio.sdk.NoResponseError;
import com.jalsalio.sdk.Request;

import net.hockeyapp.android.CrashManager;

import java.util.List;

/**
 * The only activity: hosts the screens in its container, the drawer and the in-app notification
 * slot, and hands each fragment its listener. Listeners are built per call, as fragments can
 * attach while the activity is still being created.
 */
public class MainActivity extends Activity implements FragmentCallbackProvider, DrawerManager, Request.ErrorListener {

	private DrawerLayout drawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The push service is started on every creation, signed in or not, including re-creation
		// from saved state.
		startService(new Intent(this, FayeService.class));

		// Crash reporting is registered only when the stored setting is non-zero.
		if (getApp().readCrashReportingSetting() != 0) {
			try {
				CrashManager.register(this, BuildConfig.HOCKEY_APP_ID);
			} catch (IllegalArgumentException e) {
				// A build without its HockeyApp id (the placeholder) sends no crash reports.
			}
		}

		// With saved state the fragment manager restores the screens itself, so adding them here
		// again would put a second copy on top.
		if (savedInstanceState == null) {
			final FragmentTools fragmentTools = new FragmentTools();
			if (getApp().hasSession()) {
				fragmentTools.loadDrawerContent(getFragmentManager());
				fragmentTools.showConversationsView(getFragmentManager());
				unlockDrawer();
				// The launching intent may be a notification's deep link; it is followed only
				// after the list and drawer are in place, so the linked screen opens above them.
				openDeepLink(getIntent());
			} else {
				final Bundle account = getApp().readPodioAccountInfo();
				// The splash receives the name and transfer token from the stored account bundle;
				// either may be absent from the bundle and is then passed as null.
				fragmentTools.showSplashView(account.getString("com.jalsalio.chat.REAL_NAME"), account.getString("com.jalsalio.chat.TRANSFER_TOKEN"), getFragmentManager());
				lockDrawerClosed();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() pointing at the newest intent; a deep link that arrives
		// while signed out is not followed.
		setIntent(intent);
		if (getApp().hasSession()) {
			openDeepLink(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChatApplication.disablePushToStatusBar();
		// Registration here and unregistration in onPause form a pair, so only a resumed activity
		// reacts to errors, such as by showing the status dialog.
		getApp().registerGlobalErrorListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getApp().unregisterGlobalErrorListener(this);
		if (getApp().readPushNotificationSetting() != 0) {
			ChatApplication.enablePushToStatusBar();
		}
	}

	@Override
	public void onBackPressed() {
		final FragmentManager fragmentManager = getFragmentManager();
		// The count is read before popping: a count of exactly one means the pop empties the back
		// stack and returns to the bottom screen, where the drawer is unlocked again.
		final boolean lastEntry = fragmentManager.getBackStackEntryCount() == 1;
		// An open drawer takes the back press first, then the back stack; only when nothing can be
		// popped does the default handling run.
		if (isDrawerOpen()) {
			closeDrawer();
		} else if (new FragmentTools().popBackStack(fragmentManager, false)) {
			// Back on the conversation list, where the drawer is usable again.
			if (lastEntry) {
				unlockDrawer();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The server did not answer: offer its status page. Other errors are left to the application.
	 */
	@Override
	public boolean onErrorOccured(Throwable cause) {
		// The tag lookup keeps repeated failures from stacking several dialogs; every error still
		// returns false.
		if (cause instanceof NoResponseError && getFragmentManager().findFragmentByTag("podio_down") == null) {
			PodioDownDialogFragment.newInstance().show(getFragmentManager(), "podio_down");
		}
		return false;
	}

	/**
	 * Opens what a notification points at: content://com.jalsalio.chat/conversation/ID, the list
	 * (.../conversation/) or the create screen (.../create).
	 */
	private void openDeepLink(Intent intent) {
		final Uri uri = intent.getData();
		// Only VIEW intents with data whose authority is this application id are followed;
		// anything else leaves screens and drawer as they are.
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null || !BuildConfig.APPLICATION_ID.equals(uri.getAuthority())) {
			return;
		}
		final FragmentManager fragmentManager = getFragmentManager();
		final FragmentTools fragmentTools = new FragmentTools();
		final List<String> path = uri.getPathSegments();
		// The pop runs before the path is checked, so an unmatched path still pops and then falls
		// through to unlocking the drawer, as the list does.
		fragmentTools.popBackStack(fragmentManager, true);
		// The segments [conversation, 42] open conversation 42, and [create] opens the create
		// screen. A path of .../conversation/ yields only [conversation] and takes the list
		// branch.
		if (path.size() == 2 && "conversation".equals(path.get(0))) {
			fragmentTools.showMessagesView(fragmentManager, Long.parseLong(path.get(1)));
			lockDrawerClosed();
		} else if (path.size() == 1 && "create".equals(path.get(0))) {
			fragmentTools.showCreateView(fragmentManager);
			lockDrawerClosed();
		} else {
			unlockDrawer();
		}
	}

	private ChatApplication getApp() {
		return (ChatApplication) getApplication();
	}

	// DRAWER MANAGER

	@Override
	public boolean isDrawerLocked() {
		// A drawer locked either open or closed counts as locked.
		return drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED;
	}

	@Override
	public boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	@Override
	public void closeDrawer() {
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	@Override
	public void lockDrawerClosed() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void lockDrawerOpened() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
	}

	@Override
	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	@Override
	public void toggleDrawer() {
		// Toggling follows the drawer's current visible state and ignores the lock mode.
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}

	@Override
	public void unlockDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	// FRAGMENT CALLBACK PROVIDER

	@Override
	public AboutFragment.Listener getAboutFragmentListener() {
		// Each getter builds a new listener from the current providers and fragment manager; the
		// activity keeps none of them.
		return new AboutFragmentListener(this, getFragmentManager());
	}

	@Override
	public ConversationsFragment.Listener getConversationsFragmentListener() {
		return new ConversationsFragmentListener(this, ChatApplication.getImageLoader(), getFragmentManager(), getApp().getConversationProvider(), getApp().getUserProvider());
	}

	@Override
	public CreateFragment.Listener getCreateFragmentListener() {
		return new CreateFragmentListener(this, ChatApplication.getImageLoader(), getFragmentManager(), getApp().getConversationProvider(), getApp().getContactProvider());
	}

	@Override
	public DetailsFragment.Listener getDetailsFragmentListener() {
		return new DetailsFragmentListener(this, ChatApplication.getImageLoader(), getFragmentManager(), getApp().getConversationProvider(), getApp().getUserProvider());
	}

	@Override
	public DrawerFragment.Listener getDrawerFragmentListener() {
		return new DrawerFragmentListener(this, getApp(), this, ChatApplication.getImageLoader(), getFragmentManager(), getApp().getUserProvider());
	}

	@Override
	public LoginFragment.Listener getLoginFragmentListener() {
		// The application serves as the GcmManager and the activity as the DrawerManager, the same
		// arguments the splash listener gets, because a signed-in user goes on exactly as from the
		// splash.
		return new LoginFragmentListener(getApp(), this, getFragmentManager(), getApp().getClientProvider());
	}

	@Override
	public MessagesFragment.Listener getMessagesFragmentListener() {
		return new MessagesFragmentListener(this, ChatApplication.getImageLoader(), getFragmentManager(), getApp().getConversationProvider(), getApp().getUserProvider());
	}

	@Override
	public NotificationFragment.Listener getNotificationFragmentListener() {
		return new NotificationFragmentListener(ChatApplication.getImageLoader(), getFragmentManager());
	}

	@Override
	public ParticipantsFragment.Listener getParticipantsFragmentListener() {
		return new ParticipantsFragmentListener(ChatApplication.getImageLoader(), getFragmentManager(), getApp().getConversationProvider(), getApp().getContactProvider(), getApp().getUserProvider());
	}

	@Override
	public SettingsFragment.Listener getSettingsFragmentListener() {
		return new SettingsFragmentListener(this, getApp(), this, getFragmentManager());
	}

	@Override
	public SplashFragment.Listener getSplashFragmentListener() {
		return new SplashFragmentListener(getApp(), this, getFragmentManager(), getApp().getClientProvider());
	}
}
