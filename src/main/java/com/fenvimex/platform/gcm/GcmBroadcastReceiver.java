/*
 * Routes the push service's broadcasts to GcmManager. A registration reply with an id goes to
 * onRegistered, and one without an id is logged with its error extra. A message's text goes to
 * onMessage, and other actions are ignored.
 */
package com.fenvimex.platform.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.data.NBConfig;

/**
 * Receives the push service's registration and message broadcasts (declared in the manifest).
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String szAction = intent.getAction();
		if (GcmManager.ACTION_REGISTRATION.equals(szAction)) {
			String szRegistrationId = intent.getStringExtra("registration_id");
			// A missing id means the registration failed.
			if (szRegistrationId != null) {
				GcmManager.onRegistered(context, szRegistrationId);
			} else {
				JLogger.e("Platform", "GcmBroadcastReceiver: registration error " + intent.getStringExtra("error"));
			}
		} else if (GcmManager.ACTION_RECEIVE.equals(szAction)) {
			GcmManager.onMessage(context, intent.getStringExtra(NBConfig.GcmExtraMessage));
		}
	}
}
