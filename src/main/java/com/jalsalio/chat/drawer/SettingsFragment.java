/*
 * Shows the settings screen: three switch rows for push notifications, audible alerts and crash
 * reporting, links to privacy and about, and a version line. Each row is seeded from the
 * Listener's getter when the view is built. Each change writes back through the matching setter,
 * so the fragment keeps no setting state of its own. The Listener comes from the host Activity in
 * onAttach, which must precede onCreateView.
 */
package com.jalsalio.chat.drawer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalio.chat.BuildConfig;
import com.jalsalio.chat.FragmentCallbackProvider;
import com.jalsalio.chat.R;
import com.jalsalio.chat.widget.CheckableRelativeLayout;

/**
 * This Fragment controls the application settings.
 * <p>
 * From here the user toggles push notifications, audible alerts and crash reporting.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Stored form of a setting; this fragment only ever writes these two values, but any nonzero
	 * stored value reads as on.
	 */
	private static final int OFF = 0;
	private static final int ON = 1;

	private Listener fragmentListener;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentListener = ((FragmentCallbackProvider) activity).getSettingsFragmentListener();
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

		final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		((Toolbar) rootView.findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> fragmentListener.closeSettings());

		final CheckableRelativeLayout pushNotificationsSetting = (CheckableRelativeLayout) rootView.findViewById(R.id.setting_notification);
		// Checked when the stored value is not OFF, e.g. a stored 2 shows as checked; toggling it
		// off then stores 0, and toggling it on stores 1.
		pushNotificationsSetting.setChecked(fragmentListener.getPushNotificationSetting() != OFF);
		pushNotificationsSetting.setOnCheckedChangeListener((checkableView, isChecked) -> fragmentListener.setPushNotificationSetting(isChecked ? ON : OFF));

		final CheckableRelativeLayout audibleAlertSetting = (CheckableRelativeLayout) rootView.findViewById(R.id.setting_sound);
		audibleAlertSetting.setChecked(fragmentListener.getAudibleAlertSetting() != OFF);
		audibleAlertSetting.setOnCheckedChangeListener((checkableView, isChecked) -> fragmentListener.setAudibleAlertSetting(isChecked ? ON : OFF));

		final CheckableRelativeLayout crashReportingSetting = (CheckableRelativeLayout) rootView.findViewById(R.id.setting_crash);
		crashReportingSetting.setChecked(fragmentListener.getCrashReportingSetting() != OFF);
		crashReportingSetting.setOnCheckedChangeListener((checkableView, isChecked) -> fragmentListener.setCrashReportingSetting(isChecked ? ON : OFF));

		rootView.findViewById(R.id.privacy).setOnClickListener(v -> fragmentListener.showPrivacy());

		rootView.findViewById(R.id.about).setOnClickListener(v -> fragmentListener.showAbout());

		final String aboutVersionString = getString(R.string.version_string, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
		((TextView) rootView.findViewById(R.id.version)).setText(aboutVersionString);

		return rootView;
	}

	/**
	 * Setting values cross this interface as ints, and this fragment passes only OFF or ON to the
	 * setters.
	 */
	public interface Listener {

		void closeSettings();

		int getAudibleAlertSetting();

		int getCrashReportingSetting();

		int getPushNotificationSetting();

		void setAudibleAlertSetting(int value);

		void setCrashReportingSetting(int value);

		void setPushNotificationSetting(int value);

		void showAbout();

		void showPrivacy();
	}
}
