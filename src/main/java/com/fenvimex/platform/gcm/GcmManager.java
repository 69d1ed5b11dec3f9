package com.fenvimex.platform.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.R;
import com.fenvimex.platform.data.NBConfig;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.data.NBDeviceAuth;

/**
 * Push messages: registers with the push service by its intent, hands the registration id to the
 * platform server and shows each message as a notification. GcmBroadcastReceiver calls it.
 */
public final class GcmManager {
	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	private static final int NOTIFICATION_ID = 0;

	private static GcmManager s_cInstance = null;

	private Context m_cContext;
	private String m_strSenderId;

	private GcmManager(Context context, String szSenderId) {
		m_cContext = context;
		m_strSenderId = szSenderId;
	}

	/** Null until Initialize, and again after Terminate. */
	public static GcmManager GetInstance() {
		return s_cInstance;
	}

	public static void Initialize(Context context, String szSenderId) {
		s_cInstance = new GcmManager(context, szSenderId);
		s_cInstance.register();
	}

	public static void Terminate() {
		s_cInstance = null;
	}

	/** Asks the push service for a registration id; it answers with a REGISTRATION broadcast. */
	private void register() {
		Intent cIntent = new Intent(ACTION_REGISTER);
		cIntent.setPackage(PUSH_SERVICE_PACKAGE);
		cIntent.putExtra("app", PendingIntent.getBroadcast(m_cContext, 0, new Intent(), 0));
		cIntent.putExtra("sender", m_strSenderId);
		m_cContext.startService(cIntent);
	}

	/** Sends the registration id to the platform server in the background. */
	static void onRegistered(Context context, final String szRegistrationId) {
		final NBDeviceAuth cDeviceAuth = NBDeviceAuth.GetInstance(context);
		new Thread(new Runnable() {
			public void run() {
				boolean bSent = NBContextManager.getInstance().getMainActivity() != null
						&& cDeviceAuth.registerPushId(szRegistrationId);
				JLogger.d("Platform", "GcmManager: registration id sent: " + bSent);
			}
		}).start();
	}

	/** Shows the message as a notification that opens the game, and broadcasts it to the app. */
	static void onMessage(Context context, String szMessage) {
		Intent cOpen = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent cContentIntent = PendingIntent.getActivity(context, 0, cOpen, 0);
		Notification cNotification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.gcm_ic_stat_gcm)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(szMessage)
				.setContentIntent(cContentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager cManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		cManager.notify(NOTIFICATION_ID, cNotification);

		Intent cDisplay = new Intent(NBConfig.GcmDisplayMessageAction);
		cDisplay.putExtra(NBConfig.GcmExtraMessage, szMessage);
		context.sendBroadcast(cDisplay);
	}
}
