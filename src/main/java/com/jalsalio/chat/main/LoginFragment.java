/*
 * Shows the sign-in form and runs one login attempt at a time. The host activity supplies the
 * Listener when the fragment attaches. The click handler checks both fields, shows the spinner,
 * disables the button and calls ChatApplication.logIn. On success the spinner goes away and
 * control passes to the listener. On an error the form is usable again, and only an auth error is
 * shown as wrong credentials.
 */
package com.jalsalio.chat.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsalio.chat.ChatApplication;
import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.sdk.ApiError;

/**
 * Sign-in with email and password. Refused credentials are said on the form, which stays.
 */
public class LoginFragment extends Fragment {

	public interface Listener {

		void loginPerformed();
	}

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	private Listener fragmentListener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			// A host that is not a FragmentCallbackProvider is reported as an
			// IllegalArgumentException naming both classes, so a wrongly wired activity fails at
			// attach time, not on the first click.
			this.fragmentListener = ((FragmentCallbackProvider) activity).getLoginFragmentListener();
		} catch (final ClassCastException e) {
			final String parent = activity.getClass().getName();
			final String provider = FragmentCallbackProvider.class.getName();

			throw new IllegalArgumentException(parent + " must implement: " + provider);
		}

		// A provider that returns null fails here too, because the click handler later calls this
		// listener without checking it.
		if (this.fragmentListener == null) {
			throw new NullPointerException("Fragment listener mustn't be null");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.fragment_login, container, false);

		final EditText email = (EditText) contentView.findViewById(R.id.email);
		final EditText password = (EditText) contentView.findViewById(R.id.password);
		final TextView error = (TextView) contentView.findViewById(R.id.error);
		final View progress = contentView.findViewById(R.id.progress_spinner);
		final View login = contentView.findViewById(R.id.login);

		login.setOnClickListener(v -> {
			// Only the email is trimmed; the password is sent exactly as typed, so leading or
			// trailing spaces in it count.
			final String address = email.getText().toString().trim();
			final String secret = password.getText().toString();

			if (Utils.isEmpty(address) || Utils.isEmpty(secret)) {
				error.setText(R.string.fill_in_email_and_password);
				error.setVisibility(View.VISIBLE);
				return;
			}

			error.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			// The disabled button keeps a second click from starting a parallel login while this
			// one is pending.
			login.setEnabled(false);

			ChatApplication.logIn(address, secret).withResultListener(nothing -> {
				progress.setVisibility(View.GONE);
				// The button stays disabled on success, since the listener moves the user on from
				// this form.
				fragmentListener.loginPerformed();
				return false;
			}).withErrorListener(cause -> {
				progress.setVisibility(View.GONE);
				login.setEnabled(true);

				// Only an ApiError that reports an auth failure gets the wrong-credentials text
				// and a true result; any other failure returns false, with the form re-enabled but
				// no message shown.
				if (cause instanceof ApiError && ((ApiError) cause).isAuthError()) {
					error.setText(R.string.wrong_credentials);
					error.setVisibility(View.VISIBLE);
					return true;
				}

				return false;
			});
		});

		return contentView;
	}
}
