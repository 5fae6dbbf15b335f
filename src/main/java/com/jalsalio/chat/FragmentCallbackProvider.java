/*
 * Declares one getter per fragment type, each returning that fragment's nested Listener interface,
 * so that one implementer supplies the callbacks for the about, conversation list, create,
 * details, drawer, login, messages, notification, participants, settings and splash fragments.
 */
package com.jalsalio.chat;

import com.jalsalio.chat.conversation.ConversationsFragment;
import com.jalsalio.chat.conversation.CreateFragment;
import com.jalsalio.chat.conversation.DetailsFragment;
import com.jalsalio.chat.conversation.MessagesFragment;
import com.jalsalio.chat.conversation.NotificationFragment;
import com.jalsalio.chat.conversation.ParticipantsFragment;
import com.jalsalio.chat.drawer.AboutFragment;
import com.jalsalio.chat.drawer.DrawerFragment;
import com.jalsalio.chat.drawer.SettingsFragment;
import com.jalsalio.chat.main.LoginFragment;
import com.jalsalio.chat.main.SplashFragment;

/**
 * Serves fragments from the conversation, drawer and main packages, so adding a fragment with a
 * Listener means adding a getter here and in every implementer.
 */
public interface FragmentCallbackProvider {
	public AboutFragment.Listener getAboutFragmentListener();
	public ConversationsFragment.Listener getConversationsFragmentListener();
	public CreateFragment.Listener getCreateFragmentListener();
	public DetailsFragment.Listener getDetailsFragmentListener();
	public DrawerFragment.Listener getDrawerFragmentListener();
	public LoginFragment.Listener getLoginFragmentListener();
	public MessagesFragment.Listener getMessagesFragmentListener();
	public NotificationFragment.Listener getNotificationFragmentListener();
	public ParticipantsFragment.Listener getParticipantsFragmentListener();
	public SettingsFragment.Listener getSettingsFragmentListener();
	public SplashFragment.Listener getSplashFragmentListener();
}
