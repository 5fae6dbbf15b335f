/*
 * Builds the navigation drawer's view and fills it with the signed-in user's avatar, name, first
 * email address and unread notification badge. onAttach takes a Listener from the host Activity.
 * onCreateView inflates the layout, stores the four views and routes five rows' clicks to onClick.
 * onResume then fetches the user status through the Listener's UserProvider and updates the stored
 * views in callbacks. Every menu action is delegated to the Listener, which also supplies the
 * ImageLoader.
 */
package com.jalsalio.chat.drawer;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.RoundImageView;
import com.jalsalio.sdk.ApiError;
import com.jalsalio.sdk.ConnectionError;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.NoResponseError;
import com.jalsalio.sdk.domain.Profile;
import com.jalsalio.sdk.provider.UserProvider;

/**
 * This Fragment controls the navigational drawer.
 * <p>
 * Navigational options, such as notifications, privacy, about and sign out, are accessible from here.
 */
public class DrawerFragment extends Fragment implements View.OnClickListener {

	private RoundImageView avatar;
	private TextView notificationCount;
	private TextView userName;
	private TextView emailAddress;
	private Listener fragmentListener;

	public static DrawerFragment newInstance() {
		return new DrawerFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentListener = ((FragmentCallbackProvider) activity).getDrawerFragmentListener();
		} catch (ClassCastException e) {
			String parent = activity.getClass().getName();
			String provider = FragmentCallbackProvider.class.getName();
			throw new IllegalArgumentException(parent + " must implement: " + provider);
		}
		if (fragmentListener == null) {
			throw new NullPointerException("Fragment listener mustn't be null");
		}
	}

	@Override
	public void onClick(View v) {

		if (v != null && fragmentListener != null) {

			switch (v.getId()) {

				case R.id.notifications:
					fragmentListener.showPodioNotifications();
					break;

				case R.id.privacy:
					fragmentListener.showPrivacy();
					break;

				case R.id.about:
					fragmentListener.showAbout();
					break;
				case R.id.settings:
					fragmentListener.showSettings();
					break;

				case R.id.logout:
					fragmentListener.signOut();
					break;
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

		final Resources resources = getResources();
		// getIdentifier returns 0 when the platform dimen is missing, so statusBarHeight then
		// stays 0 and the full visible frame height is used.
		int statusBarHeight = 0;
		final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = resources.getDimensionPixelSize(resourceId);
		}

		Rect rectangle = new Rect();
		final Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

		final View scrollViewChild = rootView.findViewById(R.id.scrollview_child);
		// Makes the scroll content at least as tall as the visible window minus the status bar,
		// e.g. a 1920 px frame with a 72 px status bar gives 1848 px.
		scrollViewChild.setMinimumHeight(rectangle.height() - statusBarHeight);

		avatar = (RoundImageView) rootView.findViewById(R.id.avatar);
		userName = (TextView) rootView.findViewById(R.id.name);
		emailAddress = (TextView) rootView.findViewById(R.id.email);
		notificationCount = (TextView) rootView.findViewById(R.id.count);

		rootView.findViewById(R.id.notifications).setOnClickListener(this);
		rootView.findViewById(R.id.privacy).setOnClickListener(this);
		rootView.findViewById(R.id.about).setOnClickListener(this);
		rootView.findViewById(R.id.settings).setOnClickListener(this);
		rootView.findViewById(R.id.logout).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchUserStatus();
	}

	/**
	 * Relies on onCreateView having stored avatar, userName, emailAddress and notificationCount,
	 * because both callbacks write into them.
	 */
	private void fetchUserStatus() {

		final UserProvider userProvider = fragmentListener.getUserProvider();

		userProvider.getUserStatus().withResultListener(userStatus -> {
			final Profile me = userStatus.getProfile();
			final ImageLoader imageLoader = fragmentListener.getImageLoader();

			avatar.loadImage(imageLoader, ImageLoader.Size.AVATAR_LARGE, me.getImageUrl());
			userName.setText(me.getName());

			final String[] emailAddresses = me.getEmailAddresses();
			// Only the first address is shown; the email view is hidden when Utils.notEmpty
			// rejects the array.
			if (Utils.notEmpty(emailAddresses)) {
				emailAddress.setVisibility(View.VISIBLE);
				emailAddress.setText(emailAddresses[0]);
			} else {
				emailAddress.setVisibility(View.GONE);
			}

			final int count = userStatus.getUnreadNotificationsCount();
			if (count > 0) {
				// Caps the badge text: 150 shows "99+", 99 shows "99" and 7 shows "7"; zero or a
				// negative count hides the badge.
				final String notificationString = count > 99 ? "99+" : Integer.toString(count, 10);
				notificationCount.setVisibility(View.VISIBLE);
				notificationCount.setText(notificationString);
			} else {
				notificationCount.setVisibility(View.GONE);
			}

			return false;
		}).withErrorListener(reason -> {
			// On any failure only the badge is hidden; the previously shown name, avatar and email
			// stay as they were.
			notificationCount.setVisibility(View.GONE);

			// The result is true for these connection, no-response and non-propagating API errors,
			// and also for any other non-null reason; only a null reason yields false.
			if (reason instanceof ConnectionError || reason instanceof NoResponseError || (reason instanceof ApiError && !((ApiError) reason).doPropagate())) {
				return true;
			}

			return reason != null;
		});
	}

	public interface Listener {
		ImageLoader getImageLoader();

		UserProvider getUserProvider();

		void showAbout();

		void showPodioNotifications();

		void showPrivacy();

		void showSettings();

		void signOut();
	}
}
