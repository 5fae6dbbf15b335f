/*
 * Forwards each incoming push intent to GcmService under a wake lock when
 * ChatApplication.shouldActOnGcmPush() allows it, and reports RESULT_OK to the broadcast in both
 * cases.
 */
package com.jalsalio.chat.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jalsalio.chat.ChatApplication;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ChatApplication.shouldActOnGcmPush()) {
			// The component is set on the received intent itself, so the service gets the same
			// extras and can later release the wake lock with that intent.
			ComponentName comp = new ComponentName(context.getPackageName(),
					GcmService.class.getName());
			// Start the service, keeping the device awake while it is launching
			startWakefulService(context, (intent.setComponent(comp)));
		}

		setResultCode(Activity.RESULT_OK);
	}

}
