/*
 * Shows a greeting screen that either offers to sign in with a transfer token passed in its
 * arguments, or sends the user to the login screen. newInstance puts the real name and token into
 * the arguments only as a pair, and onCreateView reads those keys to choose which buttons and
 * greeting to show. The accept button runs performLogin, which authenticates through the host's
 * ClientProvider and reports the outcome through the Listener. The Listener comes from the host
 * activity in onAttach, so every button handler relies on onAttach having run first.
 */
package com.jalsalio.chat.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.DecoratedTextView;
import com.jalsalio.sdk.ApiError;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.provider.ClientProvider;

public class SplashFragment extends Fragment {

	private static final String ARGUMENT_TRANSFER_TOKEN = "com.jalsalio.chat.TRANSFER_TOKEN";

	private static final String ARGUMENT_REAL_NAME = "com.jalsalio.chat.REAL_NAME";

	/**
	 * Callback interface provided to this fragment by its host through
	 * FragmentCallbackProvider
	 */
	public interface Listener {

		/**
		 * Callback providing provider of user connection
		 * 
		 * @return client provider
		 */
		ClientProvider getClientProvider();

		/**
		 * Notify fragment listener that the login has been performed
		 */
		void loginPerformed();

		/**
		 * Ask listener to show the login screen
		 */
		void showLoginView();
	}

	/**
	 * Creates new fragment instance
	 * 
	 * @param userRealName
	 *            user real name
	 * @param transferToken
	 *            transfer token
	 * @return new instance of SplashFragment
	 */
	public static SplashFragment newInstance(final String userRealName,
			final String transferToken) {
		final Bundle arguments = new Bundle();

		// Both values are stored or neither is, so onCreateView only has to check that the keys
		// exist. For example, a name with an empty token gives an empty bundle and the stranger
		// greeting.
		if (Utils.notAnyEmpty(userRealName, transferToken)) {
			arguments.putString(ARGUMENT_REAL_NAME, userRealName);
			arguments.putString(ARGUMENT_TRANSFER_TOKEN, transferToken);
		}

		final SplashFragment fragment = new SplashFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	private View globalProgressIndicator;

	private Listener fragmentListener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// A host that is not a FragmentCallbackProvider makes the cast fail; that failure is
		// rethrown as IllegalArgumentException naming the host class and the required interface.
		try {
			this.fragmentListener = ((FragmentCallbackProvider) activity)
					.getSplashFragmentListener();
		} catch (final ClassCastException e) {
			final String parent = activity.getClass().getName();
			final String provider = FragmentCallbackProvider.class.getName();

			throw new IllegalArgumentException(parent + " must implement: "
					+ provider);
		}

		// A host that implements the interface but returns null fails here at attach time, not
		// later at the first button click.
		if (this.fragmentListener == null) {
			throw new NullPointerException("Fragment listener mustn't be null");
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.fragment_splash,
				container, false);

		globalProgressIndicator = contentView
				.findViewById(R.id.progress_spinner);
		// The spinner stays hidden until performLogin shows it, and both request callbacks hide it
		// again.
		globalProgressIndicator.setVisibility(View.GONE);

		final DecoratedTextView textView = (DecoratedTextView) contentView
				.findViewById(R.id.hello);

		final View acceptButton = setupAcceptButton(contentView);
		final View swapButton = setupSwapButton(contentView);
		final View loginButton = setupSignInButton(contentView);

		final Bundle arguments = getArguments();

		// Without both keys there is no token to log in with, so only the sign-in button is shown.
		// With both keys, accept and swap are shown and the greeting uses the real name.
		if (arguments == null
				|| !arguments.containsKey(ARGUMENT_REAL_NAME)
				|| !arguments.containsKey(ARGUMENT_TRANSFER_TOKEN)) {
			acceptButton.setVisibility(View.GONE);
			swapButton.setVisibility(View.GONE);

			loginButton.setVisibility(View.VISIBLE);

			textView.setText(R.string.hello_stranger);
		} else {
			acceptButton.setVisibility(View.VISIBLE);
			swapButton.setVisibility(View.VISIBLE);

			loginButton.setVisibility(View.GONE);

			final String message = getString(R.string.hello_you,
					arguments.getString(ARGUMENT_REAL_NAME));

			textView.setText(message);
		}

		return contentView;
	}

	private void performLogin() {
		globalProgressIndicator.setVisibility(View.VISIBLE);

		// The accept button that leads here is only visible when both argument keys exist, so the
		// token is present.
		final String transferToken = getArguments().getString(
				ARGUMENT_TRANSFER_TOKEN);

		final ClientProvider clientProvider = fragmentListener
				.getClientProvider();

		// Either callback hides the spinner. On success the host moves on through loginPerformed.
		// On failure, only an ApiError flagged as an auth error redirects to login; any other
		// error leaves the user on this screen.
		clientProvider.authenticateWithTransferToken(transferToken)
				.withResultListener(new Request.ResultListener() {

					@Override
					public boolean onRequestPerformed(final Object result) {
						globalProgressIndicator.setVisibility(View.GONE);

						fragmentListener.loginPerformed();

						return false;
					}

				}).withErrorListener(new Request.ErrorListener() {

					@Override
					public boolean onErrorOccured(final Throwable error) {
						globalProgressIndicator.setVisibility(View.GONE);

						if (error instanceof ApiError) {
							if (((ApiError) error).isAuthError()) {
								fragmentListener.showLoginView();
							}
						}

						return false;
					}

				});
	}

	private View setupAcceptButton(final View contentView) {
		final View accept = contentView.findViewById(R.id.accept);
		accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				performLogin();
			}

		});

		return accept;
	}

	private View setupSignInButton(final View contentView) {
		final View login = contentView.findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				fragmentListener.showLoginView();
			}

		});

		return login;
	}

	/**
	 * The swap button goes to the same login screen as the sign-in button; it just appears in the
	 * token mode instead.
	 */
	private View setupSwapButton(final View contentView) {
		final View swap = contentView.findViewById(R.id.swap);
		swap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				fragmentListener.showLoginView();
			}

		});

		return swap;
	}

}
