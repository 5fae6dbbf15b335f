/*
 * Shows the about screen: a toolbar whose navigation button calls back into a Listener, two
 * attribution texts with tappable links, and a version line. onAttach takes the Listener from the
 * host Activity through FragmentCallbackProvider, so it must run before onCreateView, whose
 * toolbar handler uses it. navigateUp is the only callback this fragment makes.
 */
package com.jalsalio.chat.drawer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalio.chat.BuildConfig;
import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.widget.DecoratedTextView;

/**
 * This Fragment displays information about the application.
 * <p>
 * Version string and attributions.
 */
public class AboutFragment extends Fragment {

	private Listener fragmentListener;

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentListener = ((FragmentCallbackProvider) activity).getAboutFragmentListener();
		} catch (ClassCastException e) {
			String parent = activity.getClass().getName();
			String provider = FragmentCallbackProvider.class.getName();
			throw new IllegalArgumentException(parent + " must implement: " + provider);
		}
		if (fragmentListener == null) {
			throw new NullPointerException("Fragment listener mustn't be null");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_about, container, false);

		((Toolbar) rootView.findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> fragmentListener.navigateUp());

		final DecoratedTextView graphical = (DecoratedTextView) rootView.findViewById(R.id.graphical_attribution);
		graphical.decorateText(R.string.graphical_attribution);
		// LinkMovementMethod makes the link spans in the decorated text respond to taps; without
		// it the links would show but not react.
		graphical.setMovementMethod(LinkMovementMethod.getInstance());

		final DecoratedTextView openSource = (DecoratedTextView) rootView.findViewById(R.id.open_source_attribution);
		openSource.decorateText(R.string.open_source_attribution);
		openSource.setMovementMethod(LinkMovementMethod.getInstance());

		String releaseName = BuildConfig.VERSION_NAME;
		// Passed as a string, unlike SettingsFragment, which passes an Integer.
		String versionCode = Integer.toString(BuildConfig.VERSION_CODE, 10);
		// Fills the version_string resource with the release name, then the code in base 10, e.g.
		// VERSION_CODE 42 becomes "42".
		String aboutVersionString = getString(R.string.version_string, releaseName, versionCode);
		DecoratedTextView versionNameTextView = (DecoratedTextView) rootView.findViewById(R.id.version_string);
		versionNameTextView.setText(aboutVersionString);

		return rootView;
	}

	public interface Listener {
		void navigateUp();
	}
}
