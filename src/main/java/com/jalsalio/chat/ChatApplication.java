/*
 * Acts as the Android Application object and as the one implementation of the app's settings,
 * session, push and SDK interfaces. It keeps its state in two private SharedPreferences files, the
 * account manager and the static SuperPodio SDK. onCreate must run first: it sets the static
 * instance that resetPodioSdk and getContext depend on, builds the shared ImageLoader and
 * configures the SDK with the stored tokens. Token changes from the SDK come back through
 * onSessionChanged and are saved, and auth errors seen by the global error listener lead to
 * signOut, which wipes the stored session and reconfigures the SDK. The GCM token is stored tagged
 * with VERSION_CODE, so a new build registers again.
 */
package com.jalsalio.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalsalio.chat.gcm.GcmService;
import com.jalsalio.sdk.ApiError;
import com.jalsalio.sdk.ConnectionError;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.NoResponseError;
import com.jalsalio.sdk.PodioTrustManager;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.Request.ErrorListener;
import com.jalsalio.sdk.Request.SessionListener;
import com.jalsalio.sdk.SuperPodio;
import com.jalsalio.sdk.provider.ClientProvider;
import com.jalsalio.sdk.provider.ContactProvider;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

import java.io.IOException;

import javax.net.ssl.TrustManager;

import net.hockeyapp.android.ExceptionHandler;

public class ChatApplication extends Application implements Request.SessionListener, Request.ErrorListener, SettingsManager, GcmManager, SdkManager {

	/**
	 * Request code passed to GooglePlayServicesUtil.getErrorDialog in hasValidGooglePlayServices.
	 */
	private static final int GOOGLE_PLAY_VALIDATION = 21347;

	/**
	 * Set only in onCreate and null until then, so getContext returns null, and resetPodioSdk
	 * would throw a NullPointerException if it ran earlier.
	 */
	private static ChatApplication instance;
	/**
	 * Created in onCreate and shared through getImageLoader; it is null before onCreate.
	 */
	private static ImageLoader imageLoader;
	/**
	 * Defaults to false, so pushes are not acted on until enablePushToStatusBar is called; read
	 * through shouldActOnGcmPush.
	 */
	private static boolean actOnGcmPush;
	
	/**
	 * Limits the Play Services error dialog to one showing per process: hasValidGooglePlayServices
	 * sets it, and only onCreate resets it.
	 */
	private static boolean gcmErrorDialogShown;

	public static void disablePushToStatusBar() {
		actOnGcmPush = false;
	}

	public static void enablePushToStatusBar() {
		actOnGcmPush = true;
	}

	public static Context getContext() {
		return instance == null ? null : instance.getApplicationContext();
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	public static Request<Void> logIn(String email, String password) {
		// Returns the SDK request without attaching any listener, so the caller must handle its
		// result.
		return SuperPodio.client.authenticateWithUserCredentials(email, password);
	}

	// SETTINGS STORAGE (Standard SharedPreferences)

	@Override
	public int readAudibleAlertSetting() {
		// Settings live in the "com.jalsalio.chat" file, apart from the SDK tokens in
		// "com.jalsalio.sdk", so clearSession can wipe the session without touching them; the
		// integer resource supplies the value when nothing is stored.
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		int defaultValue = getResources().getInteger(R.integer.default_setting_audible_alert);
		return prefs.getInt("com.jalsalio.chat.audible_alert", defaultValue);
	}

	@Override
	public int readCrashReportingSetting() {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		int defaultValue = getResources().getInteger(R.integer.default_setting_crash_reporting);
		return prefs.getInt("com.jalsalio.chat.report_crashes", defaultValue);
	}

	@Override
	public String readGcmToken() {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		String gcmToken = prefs.getString("com.jalsalio.chat.gcm_token", null);
		// The Integer.MIN_VALUE default means a token with no stored version never matches, and a
		// token stored by build 74 gives 74 != 75, so both are discarded.
		int version = prefs.getInt("com.jalsalio.chat.gcm_token_version", Integer.MIN_VALUE);

		// SharedPreferences is versioned. Old tokens are invalid! Only the token is dropped; the
		// settings stored beside it stay.
		if (version != BuildConfig.VERSION_CODE) {
			gcmToken = null;
			prefs.edit().remove("com.jalsalio.chat.gcm_token").apply();
		}

		return gcmToken;
	}

	@Override
	public Bundle readPodioAccountInfo() {
		AccountManager manager = AccountManager.get(this);
		Bundle data = new Bundle();

		try {
			// Only the first "com.jalsalio" account is used. On any exception the bundle is returned
			// empty instead of partly filled.
			Account[] accounts = manager.getAccountsByType("com.jalsalio");
			if (accounts.length > 0) {
				Account podio = accounts[0];

				String name = manager.getUserData(podio, "real_name");
				String token = manager.getUserData(podio, "transfer_token");

				data.putString("com.jalsalio.chat.REAL_NAME", name);
				data.putString("com.jalsalio.chat.TRANSFER_TOKEN", token);
			}

		} catch (Exception e) {
			data.clear();
		}

		return data;
	}

	@Override
	public int readPushNotificationSetting() {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		int defaultValue = getResources().getInteger(R.integer.default_setting_notification);
		return prefs.getInt("com.jalsalio.chat.push_notifications", defaultValue);
	}

	public static boolean shouldActOnGcmPush() {
		return actOnGcmPush;
	}

	@Override
	public void storeAudibleAlertSetting(int setting) {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		// apply writes to disk asynchronously, but the read methods see the new value at once.
		prefs.edit().putInt("com.jalsalio.chat.audible_alert", setting).apply();
	}

	@Override
	public void storeCrashReportingSetting(int setting) {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		prefs.edit().putInt("com.jalsalio.chat.report_crashes", setting).apply();
	}

	@Override
	public void storeGcmToken(String gcmToken) {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		// Token and VERSION_CODE go in one edit, so readGcmToken accepts the token until the next
		// build; storing null still stamps the version.
		prefs.edit().putString("com.jalsalio.chat.gcm_token", gcmToken).putInt("com.jalsalio.chat.gcm_token_version", BuildConfig.VERSION_CODE).apply();
	}

	@Override
	public void storePushNotificationSetting(int setting) {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.chat", Context.MODE_PRIVATE);
		prefs.edit().putInt("com.jalsalio.chat.push_notifications", setting).apply();
	}

	// SDK STORAGE (SharedPreferences)

	@Override
	public void clearSession() {
		// Empties the SDK's in-memory session, with expiry 0, before wiping the stored copy, which
		// includes the transfer token written by storeSdkSession.
		SuperPodio.restoreSession(null, null, 0L);
		getSharedPreferences("com.jalsalio.sdk", Context.MODE_PRIVATE).edit().clear().apply();
	}

	@Override
	public boolean hasSession() {
		String accessToken = readSdkAccessToken();
		String refreshToken = readSdkRefreshToken();
		long expires = readSdkTokenExpires();

		// Needs both tokens non-empty and a positive expiry; a missing expiry reads as -1, so
		// after clearSession this returns false.
		return Utils.notAnyEmpty(accessToken, refreshToken) && expires > 0L;
	}

	@Override
	public String readSdkAccessToken() {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.sdk", Context.MODE_PRIVATE);
		return prefs.getString("com.jalsalio.sdk.access_token", null);
	}

	@Override
	public String readSdkRefreshToken() {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.sdk", Context.MODE_PRIVATE);
		return prefs.getString("com.jalsalio.sdk.refresh_token", null);
	}

	@Override
	public long readSdkTokenExpires() {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.sdk", Context.MODE_PRIVATE);
		return prefs.getLong("com.jalsalio.sdk.expires", -1L);
	}

	private static void resetPodioSdk(Context context, SessionListener globalSessionListener, ErrorListener globalErrorListener) {
		String accessToken = instance.readSdkAccessToken();
		String refreshToken = instance.readSdkRefreshToken();
		long expires = instance.readSdkTokenExpires();

		// Socket factory with a 20000 ms handshake timeout and no session cache, whose trust
		// decisions come from a PodioTrustManager built from the R.raw.podio resource.
		SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(20000, null);
		factory.setTrustManagers(new TrustManager[] { new PodioTrustManager(context, R.raw.podio) });
		
		SuperPodio.setup(context, BuildConfig.SCHEMA, BuildConfig.AUTHORITY_API, BuildConfig.CLIENT_ID, BuildConfig.CLIENT_SECRET, factory);
		// Restores whatever tokens are stored; after clearSession these read as null, null and -1.
		SuperPodio.restoreSession(accessToken, refreshToken, expires);

		// Removing each listener before adding it keeps repeated calls, such as the ones from
		// signOut, from registering the application twice.
		SuperPodio.removeGlobalSessionListener(globalSessionListener);
		SuperPodio.removeGlobalErrorListener(globalErrorListener);
		SuperPodio.addGlobalSessionListener(globalSessionListener);
		SuperPodio.addGlobalErrorListener(globalErrorListener);
	}

	private static void showToast(Context context, int messageId) {
		showToast(context, context.getString(messageId));
	}

	private static void showToast(Context context, String message) {
		// A null context or an empty message shows nothing, so an ApiError with no description
		// produces no toast.
		if (context != null && Utils.notEmpty(message)) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	// STANDARD APPLICATION CALLBACKS

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		gcmErrorDialogShown = false;

		imageLoader = new ImageLoader();
		imageLoader.setup(instance, null);

		// Runs after instance is set, because resetPodioSdk reads the stored tokens through it.
		resetPodioSdk(getApplicationContext(), this, this);
	}

	// ERROR LISTENER

	@Override
	public boolean onErrorOccured(Throwable throwable) {
		// Connection and no-response errors share the no-network toast. A propagated ApiError
		// shows its own description, and a non-propagated auth error triggers signOut. Any other
		// non-null throwable is toasted, printed and saved through ExceptionHandler, and null does
		// nothing. Every branch returns false.
		if (throwable instanceof ConnectionError) {
			showToast(this, R.string.no_network);
			
		} else if (throwable instanceof NoResponseError) {
			showToast(this, R.string.no_network);

		} else if (throwable instanceof ApiError) {
			ApiError error = (ApiError) throwable;

			if (error.doPropagate()) {
				showToast(this, error.getErrorDescription());
			} else if (error.isAuthError()) {
				signOut();
			}

		} else if (throwable != null) {
			showToast(this, R.string.something_went_wrong);

			throwable.printStackTrace();
			ExceptionHandler.saveException(throwable, null);
		}

		return false;
	}

	// SESSION LISTENER

	@Override
	public boolean onSessionChanged(String accessToken, String refreshToken, String transferToken, long expires) {
		// Saves every token change the SDK reports, including the transfer token that hasSession
		// does not check.
		storeSdkSession(accessToken, refreshToken, transferToken, expires);

		return true;
	}

	@Override
	public void signOut() {
		// Cancels the push notification, then asks the server to unregister the stored GCM token.
		// The result path and the error path both clear the session and reconfigure the SDK, so
		// sign-out finishes locally even when the call fails; the error path returns true and the
		// result path false.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(GcmService.NOTIFICATION_ID);

		SuperPodio.gcm.unregister(readGcmToken())
			.withResultListener(new Request.ResultListener<Void>() {
				@Override
				public boolean onRequestPerformed(Void nothing) {
					clearSession();
					resetPodioSdk(ChatApplication.this, ChatApplication.this, ChatApplication.this);
					return false;
				}
			})
			.withErrorListener(new ErrorListener() {
				@Override
				public boolean onErrorOccured(Throwable exception) {
					clearSession();
					resetPodioSdk(ChatApplication.this, ChatApplication.this, ChatApplication.this);
					return true;
				}
			});
	}

	@Override
	public void storeSdkSession(String accessToken, String refreshToken, String transferToken, long expires) {
		SharedPreferences prefs = getSharedPreferences("com.jalsalio.sdk", Context.MODE_PRIVATE);
		prefs.edit()
			.putString("com.jalsalio.sdk.access_token", accessToken)
			.putString("com.jalsalio.sdk.refresh_token", refreshToken)
			.putString("com.jalsalio.sdk.transfer_token", transferToken)
			.putLong("com.jalsalio.sdk.expires", expires).apply();
	}

	// GCM PROVIDER
	
	@Override
	public boolean hasValidGooglePlayServices(Activity activity) {
		// Checks through this application context but shows a recoverable error dialog on the
		// given activity, at most once per process; errors that cannot be recovered just return
		// false.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		boolean googlePlayServicesAvailable = errorCode == ConnectionResult.SUCCESS;
		if (!googlePlayServicesAvailable) {
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode) && !gcmErrorDialogShown) {
				gcmErrorDialogShown = true;

				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, ChatApplication.GOOGLE_PLAY_VALIDATION);
				dialog.show();
			}
		}

		return googlePlayServicesAvailable;
	}

	@Override
	public void notifyInstall() {
		SuperPodio.gcm.notifyInstall();
	}

	@Override
	public void registerForPushNotifications() {
		// Runs in the background because gcm.register blocks on the network; a stored token is
		// reused while readGcmToken still accepts it.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String gcmToken = readGcmToken();

				if (Utils.isEmpty(gcmToken)) {
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
						gcmToken = gcm.register(BuildConfig.GCM_SENDER_ID);

					} catch (IOException ioe) {
						// Clears the stored token and cancels the task, so onPostExecute is not
						// called and nothing is sent to the server.
						storeGcmToken(null);
						cancel(true);
					}
				}

				return gcmToken;
			}

			@Override
			protected void onPostExecute(final String gcmToken) {
				if (Utils.notEmpty(gcmToken)) {
					// The token is stored only after the server accepts it, so a token from GCM
					// that fails here is not kept and the next call asks GCM again.
					SuperPodio.gcm.register(gcmToken).withResultListener(new Request.ResultListener<Void>() {
						@Override
						public boolean onRequestPerformed(Void nothing) {
							storeGcmToken(gcmToken);
							return true;
						}
					}).withErrorListener(new ErrorListener() {
						@Override
						public boolean onErrorOccured(Throwable throwable) {
							// Returns true for every non-null throwable and false only for null;
							// the separate branches all give the same result.
							if (throwable instanceof ConnectionError || throwable instanceof NoResponseError)
								return true;

							else if (throwable instanceof ApiError && !((ApiError) throwable).doPropagate())
								return true;

							return (throwable != null);
						}
					});
				}
			}
		}.execute();
	}

	@Override
	public void unregisterForPushNotifications() {
		// Does nothing when no token survives readGcmToken, for example right after a build
		// change.
		String gcmToken = readGcmToken();

		if (Utils.notEmpty(gcmToken)) {
			// readGcmToken runs a second time here, and a version mismatch would drop the token
			// again.
			SuperPodio.gcm.unregister(readGcmToken()).withErrorListener(new ErrorListener() {
				@Override
				public boolean onErrorOccured(Throwable throwable) {
					if (throwable instanceof ConnectionError || throwable instanceof NoResponseError)
						return true;

					else if (throwable instanceof ApiError && !((ApiError) throwable).doPropagate())
						return true;

					return (throwable != null);
				}
			});
		}
	}

	@Override
	public ContactProvider getContactProvider() {
		// Each getter returns the SDK's static provider field as it stands at the time of the
		// call.
		return SuperPodio.contact;
	}

	@Override
	public ClientProvider getClientProvider() {
		return SuperPodio.client;
	}

	@Override
	public ConversationProvider getConversationProvider() {
		return SuperPodio.conversation;
	}

	@Override
	public UserProvider getUserProvider() {
		return SuperPodio.user;
	}

	@Override
	public void registerGlobalErrorListener(ErrorListener listener) {
		// Adds the listener beside the application's own listener, which resetPodioSdk registers;
		// pass the same object to unregisterGlobalErrorListener to remove it.
		SuperPodio.addGlobalErrorListener(listener);
	}

	@Override
	public void unregisterGlobalErrorListener(ErrorListener listener) {
		SuperPodio.removeGlobalErrorListener(listener);
	}
	
}
